/*
 * Shares a picture from the Cocos2d-x writable directory, plus optional text, through an
 * ACTION_SEND intent, and reports the outcome to native code through shareCallback.
 * shareIntentWithPicture shares the file directly when it can make the file world-readable.
 * Failing that, it uses the same name in the public Pictures directory if storage write permission
 * is held. Otherwise it stores its arguments, asks for the permission, and
 * onRequestPermissionsResult later runs the share again. Work that needs the activity is posted on
 * the application event bus, and results go back through a bus event run with the GL surface view.
 */
package org.cocos2dx.cpp.share;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ShareAppLifecycleListener extends AppLifecycle {
    private static ShareAppLifecycleListener sInstance = null;

    public static ShareAppLifecycleListener getInstance() {
        if(null == sInstance)
            sInstance = new ShareAppLifecycleListener();

        return sInstance;
    }

    /**
     * onRequestPermissionsResult uses this code to tell this listener's storage request apart from
     * other requests, which go to the base class.
     */
    private static final int PERMISSION_REQUEST_CODE = 82491;

    /**
     * These hold the arguments of a share that is waiting on the permission request. They are set
     * only on that path and never cleared here, so a later grant for this code replays the last
     * stored share.
     */
    private String mPictureName;
    private String mShareText;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;
            // A single non-granted result marks the whole request as denied.
            for(int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED)
                    allPermissionsGranted = false;
            }

            // An empty grantResults array leaves allPermissionsGranted true. The share is retried
            // only if a picture name or text was stored before the request; a denial reports failure.
            if( allPermissionsGranted
                && (!TextUtils.isEmpty(mPictureName) || !TextUtils.isEmpty(mShareText))) {

                shareIntentWithPicture(mPictureName, mShareText);
            }
            else if(!allPermissionsGranted)
                shareCallbackWrapper(false);
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The checks run in order: empty name, then missing file, then which file to share.
     * pictureName must be non-null because isEmpty is called on it.
     */
    public void shareIntentWithPicture(String pictureName, String text) {
        if(pictureName.isEmpty()) {
            shareCallbackWrapper(false);
            return;
        }

        // For example, writable path /data/app/files and name shot.png give
        // /data/app/files/shot.png.
        String pictureNamePath = Cocos2dxHelper.getCocos2dxWritablePath() + File.separator + pictureName;
        File pictureFile = new File(pictureNamePath);

        if(!pictureFile.exists()) {
            shareCallbackWrapper(false);
            return;
        }

        // setReadable(true, false) grants read access to every user, so the app that receives the
        // file URI can open it. On success the original file is shared.
        if(pictureFile.setReadable(true, false)) {
            // Skip to share intent
        }
        else if(ContextCompat.checkSelfPermission(PuzzleCraftApplication.getAppInstance().getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Only the File reference changes, to the same name under the public Pictures
            // directory.
            String externalFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + pictureName;

            pictureFile = new File(externalFilePath);
            // Skip to share intent
        }
        else {
            // Kept so onRequestPermissionsResult can repeat the share after a grant. No callback
            // is sent on this path until the permission result arrives.
            mPictureName = pictureName;
            mShareText = text;

            // requestPermissions needs an Activity, which this listener does not hold, so the call
            // runs through the event bus.
            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                @Override
                public void run(Activity activity) {
                    ActivityCompat.requestPermissions(activity, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
                }
            }));
            return;
        }

        // The intent is built outside the posted action and captured as final so the anonymous
        // action can use it.
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                text);
        shareIntent.putExtra(
                android.content.Intent.EXTRA_STREAM,
                Uri.fromFile(pictureFile));

        PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
            @Override
            public void run(Activity activity) {
                try {
                    activity.startActivity(shareIntent);
                    // Success is reported once startActivity returns, which means an app was
                    // found, not that the user finished sharing.
                    shareCallbackWrapper(true);
                }
                catch (ActivityNotFoundException ex) {
                    // Reached when no app handles ACTION_SEND for images.
                    shareCallbackWrapper(false);
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**
     * The native callback is not called directly. It is wrapped in an event that runs with the GL
     * surface view.
     */
    private void shareCallbackWrapper(final boolean shareSuccess) {
        PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {
            @Override
            public void run() {
                shareCallback(shareSuccess);
            }
        }));
    }

    /**
     * Implemented in native code. True means the share activity started. False covers an empty
     * name, a missing file, a denied permission or no receiving app.
     */
    public static native void shareCallback(boolean shareSuccess);
}
