package com.nk.hdmusic.music_android_util;

import com.nk.hdmusic.MyApps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectUtil {

    /**
     * Checks off the UI thread, within timeoutMs, that the music site answers, and hands the
     * outcome to the callback on that thread.
     */
    public static void checkInternetConnection(int timeoutMs, OnConnectionCheckedListener callback) {
        new Thread(() -> {
            boolean connected;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(MyApps.site()).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod("HEAD");
                // Any answer, whatever its status, means the site is reachable.
                connection.getResponseCode();
                connection.disconnect();
                connected = true;
            } catch (IOException e) {
                connected = false;
            }
            callback.onConnectionChecked(connected);
        }).start();
    }

    public interface OnConnectionCheckedListener {
        void onConnectionChecked(boolean isConnected);
    }
}
