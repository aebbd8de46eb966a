/*
 * A common base for the app's dialogs that only passes its context on to AppCompatDialog.
 */
package com.nk.hdmusic.music_android_util.classes;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Base of the app's dialogs.
 */
public class DialogCompat extends AppCompatDialog {

    public DialogCompat(Context context) {
        super(context);
    }
}
