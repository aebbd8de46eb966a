package com.nk.hdmusic.music_android_util.classes;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class ActivityCompat extends AppCompatActivity {

    /**
     * Runs the action on the UI thread: at once when called there, otherwise posted to it.
     */
    public void runOnUiThreadCompat(Runnable action) {
        runOnUiThread(action);
    }
}
