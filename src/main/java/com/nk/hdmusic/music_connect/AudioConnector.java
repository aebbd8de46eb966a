package com.nk.hdmusic.music_connect;

import com.nk.hdmusic.MyApps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves the address of an id's audio at the music site.
 */
public abstract class AudioConnector {

    /** The site's address of the audio of an id in a format ("m4a", "mp3" or "opus"). */
    public static String audioAddress(String id, String extension) {
        return MyApps.site() + "/audio/" + id + "." + extension;
    }

    /** Off the UI thread: checks that the site serves the address, then reports it, or the error. */
    static void connect(String url, OnConnectionCompleteListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                listener.onConnectionSuccess(url);
            } catch (IOException e) {
                listener.onConnectionError(e);
            }
        }).start();
    }

    public interface OnConnectionCompleteListener {
        void onConnectionSuccess(String url);

        void onConnectionError(Exception err);
    }
}
