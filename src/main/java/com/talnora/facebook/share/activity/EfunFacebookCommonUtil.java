/*
 * Static entry points that start EfunFBFunctionActivity for a result, packing the chosen action
 * flag and its inputs into intent extras. The request code equals the action flag (1 invite, 2
 * feed, 3 photo), so a caller's onActivityResult can tell the runs apart. The result code comes
 * back as EXTRA_SUCCESS or EXTRA_FAIL.
 */
package com.talnora.facebook.share.activity;

import android.app.Activity;
import android.content.Intent;

public class EfunFacebookCommonUtil {
	/**
	 * 邀请
	 * 参数1：act
	 * 参数2：附带信息
	 * */ 
	public static void  efunCommonInvite(Activity act,String inviteMessage){
		Intent i = new Intent(act, EfunFBFunctionActivity.class);
		i.putExtra(EfunFBFunctionActivity.EXTRA_MESSAGE, inviteMessage);
		i.putExtra(EfunFBFunctionActivity.EXTRA_ACTION, EfunFBFunctionActivity.EXTRA_INVITE_FLAG);
		act.startActivityForResult(i, EfunFBFunctionActivity.EXTRA_INVITE_FLAG);
	}
	
	/**
	  * 分享结果调用
	  */
	public static void efunFacebookShare(Activity act,String link,String picture,String name,String caption,String description){
		efunFacebookShare(act, link, picture, name, caption, description, true);
	}
	
	/**
	  * 分享照片结果调用
	  * @param picturePath
	  * 		picture 路径
	  * @param shareMessage
	  * 	    分享时的描述
	  */
	public static void efunFacebookShareWithLocalPicture(Activity act,String picturePath,String shareMessage){
	       Intent i = new Intent(act, EfunFBFunctionActivity.class);
	       i.putExtra(EfunFBFunctionActivity.EXTRA_SHAPE_PHOTOS_SOURCE, picturePath);
	       i.putExtra(EfunFBFunctionActivity.EXTRA_MESSAGE, shareMessage);
	       i.putExtra(EfunFBFunctionActivity.EXTRA_ACTION, EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG);
	       act.startActivityForResult(i, EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG);
	}

	/**
	  * 分享结果调用
	  * @param act 调用的Activity
	  * @param link 分享的链接
	  * @param picture 要分享的图片
	  * @param name 
	  * @param caption 标签
	  * @param description 描述
	  * @param isNeedCleanSession 非Facebook邀请中分享：true 需要清除session; Facebook邀请中分享：false 不需要删除session;
	  */
	public static void efunFacebookShare(Activity act,String link,String picture,String name,String caption,String description,boolean isNeedCleanSession){
		Intent i = new Intent(act, EfunFBFunctionActivity.class);
		i.putExtra(EfunFBFunctionActivity.EXTRA_ACTION, EfunFBFunctionActivity.EXTRA_SHARE_DIALOG_FLAG);
		i.putExtra(EfunFBFunctionActivity.EXTRA_LINK, link);
		i.putExtra(EfunFBFunctionActivity.EXTRA_PICTURE, picture);
		i.putExtra(EfunFBFunctionActivity.EXTRA_NAME, name);
		i.putExtra(EfunFBFunctionActivity.EXTRA_CAPTION, caption);
		i.putExtra(EfunFBFunctionActivity.EXTRA_DESCRIPTION, description);
		i.putExtra(EfunFBFunctionActivity.EXTRA_ISNEEDCLEANSESSION, isNeedCleanSession);
		act.startActivityForResult(i, EfunFBFunctionActivity.EXTRA_SHARE_DIALOG_FLAG);
	}
	

}
