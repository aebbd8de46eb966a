/*
 * Shows a toast in one call; duration is a Toast length constant such as Toast.LENGTH_SHORT.
 */
package com.nk.hdmusic.music_android_util.classes;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {

    public static void showText(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
