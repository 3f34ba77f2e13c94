package com.lormetix.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Set of utility methods for application needs.
 */
public class AppUtils {

    /**
     * Get version code for current app.
     * @return Version code, or 0 if the package is not found.
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the lookup fails, so 0 means no version was found.
        int code = 0;
        try {
            PackageManager manager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Release the orientation lock, letting the system choose the screen orientation again.
     * @param activity Current Activity.
     */
    public static void unlockOrientation(final androidx.appcompat.app.AppCompatActivity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Lock the activity to the screen orientation it currently has, taking the natural
     * orientation of the device into account.
     * @param activity Current Activity.
     */
    public static void lockOrientation(final androidx.appcompat.app.AppCompatActivity activity)
    {
        int rotation;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        // Rotation is measured from the device's natural orientation, so the same rotation can
        // mean different orientations. For example, ROTATION_90 is landscape on a naturally
        // portrait device but reverse portrait on a naturally landscape one.
        rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if( (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            //Natural position is X
            switch( rotation ) {
                // Natural orientation is landscape here: the screen is landscape at 0 or 180
                // degrees, or portrait at 90 or 270.
                case Surface.ROTATION_0 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
                // On a naturally landscape device, 90 degrees maps to reverse portrait and 270 to
                // portrait.
                case Surface.ROTATION_90 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
                case Surface.ROTATION_180 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
                case Surface.ROTATION_270 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            }
        } else {
            //Natural position is Y
            switch( rotation ) {
                // Natural orientation is portrait here. Undefined or square configurations also
                // land in this branch.
                case Surface.ROTATION_0 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
                // On a naturally portrait device, 90 degrees maps to landscape and 270 to reverse
                // landscape.
                case Surface.ROTATION_90 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
                case Surface.ROTATION_180 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
                case Surface.ROTATION_270 : activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
            }
        }
    }
}
