/*
 * Runs one Facebook action per launch (a friend invite dialog, a feed share dialog or a photo
 * upload) inside a full-screen, title-less activity that callers start for a result. onCreate
 * reuses or opens the active Facebook session, and every state change of that session reaches
 * updateView through the shared statusCallback. updateView waits until the session is open, then
 * reads the intent extras and dispatches on fbAction to invite, feed or publishPhotos. Each of
 * those ends by setting EXTRA_SUCCESS or EXTRA_FAIL as the result code and finishing. onDestroy
 * then closes the session and clears its token unless the feed caller asked to keep it.
 */
package com.talnora.facebook.share.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talnora.core.tools.EfunLogUtil;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class EfunFBFunctionActivity extends Activity{
	
	private final String TAG = "EfunFBFunctionActivity";

	public final static String EXTRA_ACTION = "EXTRA_ACTION";// 行为flag
	public final static String EXTRA_SHAPE_PHOTOS_SOURCE = "EXTRA_SHAPE_PHOTOS_SOURCE";// 分享的照片路径
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";// 附带信息
	public final static String EXTRA_LINK = "EXTRA_LINK";// 连接
	public final static String EXTRA_PICTURE = "EXTRA_PICTURE";// 照片
	public final static String EXTRA_NAME = "EXTRA_NAME";
	public final static String EXTRA_CAPTION = "EXTRA_CAPTION";
	public final static String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
	public final static String EXTRA_ISNEEDCLEANSESSION = "EXTRA_ISNEEDCLEANSESSION";// 非Facebook邀请中分享：true 需要清除session; Facebook邀请中分享：false 不需要删除session;
	/**
	 * Read from the intent only in the feed case of updateView, so invite and photo runs keep true
	 * and clear the session in onDestroy.
	 */
	private boolean isNeedCleanSession = true;

	public final static int EXTRA_INVITE_FLAG = 1;// 对应邀请flag
	public final static int EXTRA_SHARE_DIALOG_FLAG = 2;// 对应对话分享
	public final static int EXTRA_SHARE_PHOTO_FLAG = 3;// 对应照片分享

	/**
	 * Passed to setResult as the result code itself, not as RESULT_OK; paths that finish without
	 * setResult leave the caller with the platform default RESULT_CANCELED.
	 */
	public final static int EXTRA_SUCCESS = 10000;//成功
	public final static int EXTRA_FAIL = 20000;//失败

	private static final List<String> PUBLISH_ACTIONS = Arrays.asList("publish_actions");
	/**
	 * Set once checking or requesting publish permission throws; after that, publishPhotos skips
	 * that step and posts with whatever permissions the session has.
	 */
	private boolean unsupportedOperation = false;
	/**
	 * Caps the publish-permission request at one per activity instance, so the second pass through
	 * publishPhotos posts even if publish_actions is still missing.
	 */
	private int requestPermissionsCount = 0;

	/**
	 * Defaults to 0 when EXTRA_ACTION is absent; 0 or any unknown value matches no case in
	 * updateView, so no dialog or upload starts.
	 */
	private int fbAction = 0;

	/**
	 * Shared by the session open and the permission request; each call lands in updateView, which
	 * can therefore run more than once per launch.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private static final String PICTURE_PARAM = "source";
	private static final String MESSAGE_PARAM = "message";
	private static final String MY_PHOTOS = "/me/photos";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		fbAction = getIntent().getIntExtra(EXTRA_ACTION, 0);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
		EfunLogUtil.logI(TAG, "分享功能onCreate session ： " + session);
		// An already open session skips login: invoking the callback by hand runs updateView right
		// away.
		if (session != null && session.isOpened()) {
			EfunLogUtil.logI(TAG, "获取到session已经是opened状态，不用重新登陆");
			statusCallback.call(session, session.getState(), null);
		}else{
			if (session == null) {
				EfunLogUtil.logI(TAG, "session == null after savedInstanceState");
				session = new Session(this);
				Session.setActiveSession(session);
			}
		    // A fresh or unopened session is opened for read with the callback attached; otherwise
		    // openActiveSession opens the active session with login UI allowed (true).
		    if (!session.isOpened() && !session.isClosed()) {
		    	EfunLogUtil.logI(TAG, "!session.isOpened() && !session.isClosed()");
		        session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		    } else {
		    	EfunLogUtil.logI(TAG, "openActiveSession");
		        Session.openActiveSession(this, true, statusCallback);
		    }
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards login and permission dialog results to the session so it can change state and
        // fire statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        
        Session session = Session.getActiveSession();
		// session未打开时结束界面
		if (!session.isOpened()) {
			finish();
		}
    }

    @Override
	public void onDestroy() {
    	super.onDestroy();
    	//一般分享，需要清除session; Facebook邀请中分享，不需要删除session
    	if (isNeedCleanSession) {
    		EfunLogUtil.logI(TAG, "一般分享，需要清除session");
    	    Session session = Session.getActiveSession();
    	    if (!session.isClosed()) {
    	        // Clearing the token means the next launch has to log in again.
    	        session.closeAndClearTokenInformation();
    	    }
    	}else{
    		EfunLogUtil.logI(TAG, "Facebook邀请中分享，不需要清除session");
    	}
		
	}

	/**
	 * Fetches the current user asynchronously; it finishes the activity only when no user or an
	 * empty id comes back, and otherwise leaves it running.
	 */
	private void executeMeRequestAsync(Session session) {
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					EfunLogUtil.logD("at executeMeRequestAsync userId = "
							+ user.getId());
					String userId = user.getId();
					if (!TextUtils.isEmpty(userId)) {
						return;
					}
				}
				finish();
			}
		}).executeAsync();
	}

	private void updateView() {
		Session session = Session.getActiveSession();
		EfunLogUtil.logI(TAG,"session in share : "+session);
		// Callbacks for a session that is still opening or has failed fall through without action;
		// dispatch happens only once it is open.
		if (session.isOpened()) {
			EfunLogUtil.logI(TAG,"opened");
			switch (fbAction) {
				case EXTRA_INVITE_FLAG:
					String inviteMessage = getIntent().getStringExtra(EXTRA_MESSAGE);
					invite(session,inviteMessage);
					break;
				case EXTRA_SHARE_DIALOG_FLAG:
					String link = getIntent().getStringExtra(EXTRA_LINK);
					String picture = getIntent().getStringExtra(EXTRA_PICTURE);
					String name = getIntent().getStringExtra(EXTRA_NAME);
					String caption = getIntent().getStringExtra(EXTRA_CAPTION);
					String description = getIntent().getStringExtra(EXTRA_DESCRIPTION);
					isNeedCleanSession = getIntent().getBooleanExtra(EXTRA_ISNEEDCLEANSESSION, true);
					feed(session, link, picture, name, caption, description);
					break;
				case EXTRA_SHARE_PHOTO_FLAG:
					String imagePath = getIntent().getStringExtra(EXTRA_SHAPE_PHOTOS_SOURCE);
					String shareMessage = getIntent().getStringExtra(EXTRA_MESSAGE);
					publishPhotos(session, imagePath, shareMessage);
					break;

				default:
					break;
			}
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes; repeats from a held key return false, and
		// finishing here sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return false;
	}
	
	/**
	  * 分享图片
	  * 
	  * @param image  图片路径
	  * 
	  */
	public void publishPhotos(Session session,String image,String message){
		// A null path ends the activity with no result set.
		if (image == null) {
			finish();
			return;
		}
		Bundle parameters = new Bundle();
		File file = new File(image);
        final ParcelFileDescriptor descriptor;
		try {
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			if (descriptor == null) {
				finish();
				return;
			}
			parameters.putParcelable(PICTURE_PARAM, descriptor);
			if (!TextUtils.isEmpty(message)) {
				parameters.putString(MESSAGE_PARAM, message);
			}
			try {
				// Without publish_actions, the first pass requests it, closes the descriptor and
				// returns; the new permissions fire statusCallback, updateView re-enters this
				// method with requestPermissionsCount at 1, and that pass goes on to post.
				if (!unsupportedOperation && !session.getPermissions().containsAll(PUBLISH_ACTIONS)) {
					if (requestPermissionsCount == 0) {
						Log.d("efun", "at newPermissionsRequest:");
						requestPermissionsCount++;
					    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PUBLISH_ACTIONS);
					    session.requestNewPublishPermissions(newPermissionsRequest);
					    session.addCallback(statusCallback);
					    // The retry opens the file again.
					    try {
					        descriptor.close();
					    } catch (IOException e) {
					        e.printStackTrace();
					    }
					    return;
					} else {
						Log.d("efun", "at newPermissionsRequest:"+requestPermissionsCount);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from the check or the request marks the operation unsupported, and
				// execution falls through to the post below.
				unsupportedOperation = true;
			}
	        // Posts the open file descriptor to /me/photos. On this path the descriptor is closed in this
	        // callback, after the upload has finished.
	        new Request(session, MY_PHOTOS, parameters, HttpMethod.POST, new Request.Callback() {
	    		public void onCompleted(Response response) {
	    			// A null response or one carrying an error yields EXTRA_FAIL; the result is
	    			// still set and the activity finished even if closing the descriptor throws.
	    			int result = EXTRA_FAIL;
	    			try {
		    			if (response != null && response.getError() == null) {
		    				EfunLogUtil.logD("fb photo share success");
		    				result = EXTRA_SUCCESS;
		    			}else{
		    				EfunLogUtil.logD("fb photo share fail");
		    			}
						descriptor.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    			setResult(result);
    				finish();
	    		}
	    	}).executeAsync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * Facebook 好友邀请
	 * 
	 */
	private void invite(Session session,String inviteMessage){
		Bundle params = new Bundle();
	    params.putString("message",inviteMessage);
	    WebDialog requestDialog = new WebDialog.RequestsDialogBuilder(this,
	        session, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

	          @Override
	          public void onComplete(Bundle values,FacebookException error) {
	        	  // Success needs both no error and a "request" id in the returned values; a
	        	  // cancel, any other error or a missing id gives EXTRA_FAIL.
	        	  int invite_flag = EXTRA_SUCCESS;//默认成功
	        	  if (error != null) {
					  if (error instanceof FacebookOperationCanceledException) {
						  EfunLogUtil.logE("FacebookOperationCanceledException");
						  invite_flag = EXTRA_FAIL;//失败
		        	  }else{
		        		  EfunLogUtil.logE("invite error : "+error.getMessage());
		        		  invite_flag = EXTRA_FAIL;//失败
		        	  }
	        	  }else{
	        		  final String requestId = values.getString("request");
		        	  if (requestId != null) {
		        		  invite_flag = EXTRA_SUCCESS;//成功
		              } else {
		            	  invite_flag = EXTRA_FAIL;//失败
					  }
	        	  }
        		  setResult(invite_flag);
        		  finish();
	          }
	        })
	        .build();
	    requestDialog.show();
	}
	
	/**
	  * 分享结果调用
	  * 
	  */
	@SuppressLint("NewApi")
	public void feed(Session session,String link,String picture,String name,String caption,String description){
		EfunLogUtil.logD("feed" + " link=" + link + " picture=" + picture + " name=" + name + " caption=" + caption + " description=" + description);
		WebDialog.FeedDialogBuilder webBuilder = new WebDialog.FeedDialogBuilder(
				EfunFBFunctionActivity.this, session);
        webBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle data, FacebookException error) {
				if (data != null) {
					Log.d("efun share", data.toString());
				}
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						Log.d("efun", "FacebookOperationCanceledException");
					}
				}
				// A cancel or an error ends as EXTRA_FAIL.
				setResult(error == null ? EXTRA_SUCCESS : EXTRA_FAIL);// 退出程序结束分享的功能
				finish();
			}
		});
        // 下面的任务就是判断Android系统的版本,如果版本在4.X,将会修改主题，也就是修改dialog的样式
        try {
    		int version = android.os.Build.VERSION.SDK_INT; 
			EfunLogUtil.logI("check sys version before show dialog , version:"+version);
            if (version >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {//判断版本
                webBuilder.setTheme(android.R.style.Theme_DeviceDefault);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
		WebDialog webDialog = webBuilder.setLink(link)
				.setPicture(picture).setName(name).setCaption(caption)
				.setDescription(description).build();
		// show returns at once; the activity stays open until the listener sets the result and
		// finishes.
		webDialog.show();
	}

}
