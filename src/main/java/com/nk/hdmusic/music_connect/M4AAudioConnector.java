package com.nk.hdmusic.music_connect;

public class M4AAudioConnector extends AudioConnector {

    /** Resolves the M4A audio of the id; the listener hears off the UI thread. */
    public static void tryConnectAudio(String id, OnConnectionCompleteListener listener) {
        connect(audioAddress(id, "m4a"), listener);
    }
}
