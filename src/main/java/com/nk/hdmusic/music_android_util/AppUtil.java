package com.nk.hdmusic.music_android_util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class AppUtil {

    private static final String[] RW_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Whether the app may read and write external storage, where downloads go. */
    public static boolean hasRWPermissions(Activity activity) {
        for (String permission : RW_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for external storage access; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestRWPermissions(Activity activity, int requestCode) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, RW_PERMISSIONS, requestCode);
    }
}
