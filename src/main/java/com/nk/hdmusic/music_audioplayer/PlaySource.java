package com.nk.hdmusic.music_audioplayer;

import android.net.Uri;

import java.io.Serializable;

/**
 * What the player plays: a Uri and the name it shows. It travels in Intent extras.
 */
public class PlaySource implements Serializable {
    private final String uri;
    private final String name;

    public PlaySource(Uri uri, String name) {
        this.uri = uri.toString();
        this.name = name;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public String getName() {
        return name;
    }
}
