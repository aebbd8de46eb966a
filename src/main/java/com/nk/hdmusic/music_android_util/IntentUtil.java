/*
 * Sends the user to an app store page for a package, and logs instead of failing when no app can
 * open the link.
 */
package com.nk.hdmusic.music_android_util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class IntentUtil {

    /** Opens the app store's page of the package. */
    public static void intentGooglePlay(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed when the context is not an activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(IntentUtil.class.getName(), Log.getStackTraceString(e));
        }
    }
}
