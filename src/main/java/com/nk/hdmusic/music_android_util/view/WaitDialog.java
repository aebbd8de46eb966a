package com.nk.hdmusic.music_android_util.view;

import android.content.Context;
import android.widget.ProgressBar;

import com.nk.hdmusic.music_android_util.classes.DialogCompat;

/**
 * A spinner shown while the app waits on the network; it can't be cancelled by the user.
 */
public class WaitDialog extends DialogCompat {

    public WaitDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
