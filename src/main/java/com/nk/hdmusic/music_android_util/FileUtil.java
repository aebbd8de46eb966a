package com.nk.hdmusic.music_android_util;

import android.net.Uri;

public class FileUtil {

    /** The last segment of the Uri's path: "file:///music/a%20b.mp3" gives "a b.mp3". */
    public static String getFileNameFromUri(Uri uri) {
        return uri.getLastPathSegment();
    }
}
