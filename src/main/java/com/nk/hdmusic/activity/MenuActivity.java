/*
 * Shows the settings by placing a MenuFragment in the activity's content view.
 */
package com.nk.hdmusic.activity;

import android.os.Bundle;

import com.nk.hdmusic.music_android_util.classes.ActivityCompat;
import com.nk.hdmusic.view.MenuFragment;

/**
 * Settings screen: hosts MenuFragment.
 */
public class MenuActivity extends ActivityCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so a new one would
        // throw away the restored fragment's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MenuFragment())
                    .commit();
        }
    }
}
