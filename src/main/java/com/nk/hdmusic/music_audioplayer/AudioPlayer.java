/*
 * Plays one PlaySource at a time through a fresh MediaPlayer that setSource creates and release
 * discards. setSource prepares asynchronously, and the prepared flag then guards play, seekTo and
 * the duration and progress getters, which return 0 until it is set. The MediaPlayer's listeners
 * and a repeating main-thread task turn its events into calls to AudioPlayerService.report. Any
 * error releases the player before it is reported.
 */
package com.nk.hdmusic.music_audioplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.nk.hdmusic.music_android_util.Util;

import java.io.IOException;

/**
 * One source at a time around a MediaPlayer. Times are in ms. Its events go to the service's
 * callbacks, on the main thread.
 */
public class AudioPlayer {
    /**
     * Progress is reported twice a second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final AudioPlayerService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlaySource currentSource;
    private boolean prepared;
    private boolean seeking;
    private long bufferLength;

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                long progress = getProgress();
                // This is the percent of the duration played: 30000 ms of 120000 gives 25.
                // Math.max(1, ...) avoids dividing by zero while the duration is 0.
                service.report(c -> c.onProgressUpdate(AudioPlayer.this, progress, (int) (progress * 100 / Math.max(1, getDuration()))));
                // Reschedules only while playing, so a pause or release ends the loop until play
                // posts it again.
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    AudioPlayer(AudioPlayerService service) {
        this.service = service;
    }

    /** Prepares the source in place of the current one; it plays once prepared when play is true. */
    void setSource(PlaySource source, boolean play) {
        // Frees the previous MediaPlayer and clears its state before the new one is built.
        release();
        currentSource = source;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            service.report(c -> c.onPrepared(this));
            if (play) play();
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            seeking = false;
            service.report(c -> c.onSeek(this));
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            // The buffered length in ms comes from the reported percent: 50 of a 200000 ms track
            // gives 100000.
            bufferLength = getDuration() * percent / 100;
            service.report(c -> c.onBufferingUpdate(this, bufferLength, percent));
        });
        mediaPlayer.setOnCompletionListener(mp -> service.report(c -> c.onCompletion(this)));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("Playback failed (" + what + ", " + extra + ")"));
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            return true;
        });
        try {
            mediaPlayer.setDataSource(service, source.getUri());
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    void play() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            service.report(c -> c.onStart(this));
            // Removing before posting keeps just one update loop running.
            handler.removeCallbacks(progressUpdate);
            handler.post(progressUpdate);
        }
    }

    void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            service.report(c -> c.onPause(this));
        }
    }

    void seekTo(long target) {
        if (prepared) {
            seeking = true;
            // seeking stays true until the seek-complete listener clears it.
            mediaPlayer.seekTo((int) target);
        }
    }

    /** Lets go of the source and the MediaPlayer. */
    void release() {
        handler.removeCallbacks(progressUpdate);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        currentSource = null;
        prepared = false;
        seeking = false;
        bufferLength = 0;
    }

    private void fail(Exception e) {
        // Releasing first means the callbacks see a player with no source and no prepared state.
        release();
        service.report(c -> c.onError(e));
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getProgress() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getBufferLength() {
        return bufferLength;
    }

    public String getFormattedDuration() {
        return Util.secondsToTimeString(getDuration() / 1000);
    }

    public String getFormattedProgress() {
        return Util.secondsToTimeString(getProgress() / 1000);
    }

    public PlaySource getCurrentSource() {
        return currentSource;
    }
}
