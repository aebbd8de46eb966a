package com.nk.hdmusic.music_audioplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.function.Consumer;

/**
 * Plays audio on its own, so playback goes on while no screen shows the player. Started with a
 * "command" extra: command_play_source and command_set_source (with param_play_source),
 * command_play_current, command_pause, command_seek (with param_seek_target, in ms) and
 * command_release. Bound, it reports the player's events to its Callbacks.
 */
public class AudioPlayerService extends Service {
    private final AudioPlayer audioPlayer = new AudioPlayer(this);
    private final ServiceBinder binder = new ServiceBinder();
    private Callbacks callbacks;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra("command");
        if (command != null) {
            switch (command) {
                case "command_play_source":
                case "command_set_source":
                    audioPlayer.setSource((PlaySource) intent.getSerializableExtra("param_play_source"),
                            command.equals("command_play_source"));
                    break;
                case "command_play_current":
                    audioPlayer.play();
                    break;
                case "command_pause":
                    audioPlayer.pause();
                    break;
                case "command_seek":
                    audioPlayer.seekTo(intent.getLongExtra("param_seek_target", 0));
                    break;
                case "command_release":
                    audioPlayer.release();
                    stopSelf();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        audioPlayer.release();
        super.onDestroy();
    }

    /** Where the player's events go; null stops them. */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    void report(Consumer<Callbacks> event) {
        if (callbacks != null) event.accept(callbacks);
    }

    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    public interface Callbacks {
        void onCompletion(AudioPlayer player);

        void onPrepared(AudioPlayer player);

        void onStart(AudioPlayer player);

        void onPause(AudioPlayer player);

        void onSeek(AudioPlayer player);

        /** current: ms played; percent: of the duration. */
        void onProgressUpdate(AudioPlayer player, long current, int percent);

        /** current: ms buffered; percent: of the duration. */
        void onBufferingUpdate(AudioPlayer player, long current, int percent);

        void onError(Exception exception);
    }
}
