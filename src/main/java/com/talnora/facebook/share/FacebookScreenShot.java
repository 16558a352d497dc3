/*
 * Captures an activity's window as a bitmap and writes it as a PNG into a fixed ScreenShot folder
 * on external storage, then finds that file again by name. Both public methods build the path from
 * picName in the same way, so a name saved by the first is found by the second. Both need external
 * storage to be mounted; otherwise they show a toast.
 */
package com.talnora.facebook.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.talnora.core.tools.EfunResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FacebookScreenShot {

    // 获取指定Activity的截屏
    private static Bitmap takeScreenShot(Activity activity) {

        View view = activity.getWindow().getDecorView();

        // The drawing cache must be enabled and built before getDrawingCache can return a bitmap
        // of the view.
        view.setDrawingCacheEnabled(true);

        view.buildDrawingCache();

        return view.getDrawingCache();

    }

    /** 保存图片 **/
    public static void savePicIntoSdCard(Activity act, String picName) {
        Bitmap bitmap = takeScreenShot(act);
        FileOutputStream fos;
        try {
            // 判断是否可以对SDcard进行读写操作 
            String sdCardState = Environment.getExternalStorageState();
            if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                //建立相册文件夹
                File fileAlbum = new File(Environment.getExternalStorageDirectory() + "/Efun");
                // The parent folder is made first because mkdir creates only one level, so
                // ScreenShot could not be created without it.
                if (!fileAlbum.exists())
                    fileAlbum.mkdir();

                File fileScreenShot = new File(Environment.getExternalStorageDirectory() + "/Efun/ScreenShot");
                if (!fileScreenShot.exists())
                    fileScreenShot.mkdir();

                // For picName "shot1" this gives <external root>/Efun/ScreenShot/shot1.png, and
                // any existing file of that name is overwritten.
                String picPath = Environment.getExternalStorageDirectory() + "/Efun/ScreenShot"
                        + "/" + picName + ".png";
                File file = new File(picPath);
                fos = new FileOutputStream(file);
                if (fos != null) {
                    try {
                        // PNG is lossless, so the quality value 90 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                    } finally {
                        // Closing in finally releases the stream even if compress or flush throws,
                        // and that IOException then reaches the outer catch.
                        fos.close();
                    }
                }
            } else {
                Toast.makeText(act, EfunResourceUtil.findStringIdByName(act, "efunCheckSDCard"), Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /** 获取文件路径 **/
    public static String getPicPathFromSdCard(Activity act, String picName) {
        // 判断是否可以对SDcard进行读写操作 
        String sdCardState = Environment.getExternalStorageState();
        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Efun/ScreenShot" + "/" + picName + ".png");
            if (file.exists())
                return file.getAbsolutePath();
        }
        // Both an unmounted card and a missing file end here, so callers get null with the same
        // toast in either case.
        Toast.makeText(act, EfunResourceUtil.findStringIdByName(act, "efunCheckSDCard"), Toast.LENGTH_SHORT).show();
        return null;
    }


}
