/*
 * Shows playback controls for the audio player held by the activity's AudioPlayerService and keeps
 * them in step with it. User actions are sent to the service as intents with a "command" extra
 * through startService, and player state flows back through the Callbacks object, which moves the
 * seek bars and time labels and swaps the play and pause buttons. View fields stay null until
 * onCreate runs, so every callback and reset null-checks them. barTouch and currentSeek are shared
 * between the drag handlers and the progress callbacks. Loading a source shows a spinner via
 * setLoading until onPrepared or applyAudioPlayer calls setReady.
 */
package com.nk.hdmusic.music_audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nk.hdmusic.R;
import com.nk.hdmusic.music_android_util.Util;
import com.nk.hdmusic.music_android_util.classes.DialogCompat;
import com.nk.hdmusic.view.MusicPlayerActivity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.Calendar;

public class AudioPlayerDialog extends DialogCompat {
    private ImageView btnPlay;
    private ImageView btnPause, btnClose, btnDismiss;
    private IndicatorSeekBar skbAudioProgress;
    private IndicatorSeekBar skbBufferProgress;
    private TextView txtTimeElapse;
    private TextView txtTimeTotal;
    private TextView txtFileName;
    private ProgressBar pbLoad;
    private LinearLayout layControls;
    private FrameLayout laySeekBar;
    private MusicPlayerActivity activity;
    /**
     * Seek bar progress captured when a drag starts, put back if the drag's seek cannot be sent to
     * the service.
     */
    private long currentSeek;
    /**
     * True while the user drags the seek bar, so that progress and completion callbacks do not
     * move the thumb or elapsed label under the finger.
     */
    private boolean barTouch = false;
    /**
     * Wall-clock millis of the last accepted play press. Only the play handler sets it, so pause
     * is also refused for one second after an accepted play press.
     */
    private long playPauseButtonPressedTime;
    private PlaySource playSource;

    /**
     * Single callbacks instance handed out by getCallbacks; every method only updates views.
     */
    private AudioPlayerService.Callbacks callbacks = new AudioPlayerService.Callbacks() {
        @Override
        public void onCompletion(AudioPlayer player) {
            // During a drag the thumb stays where the user holds it and is not snapped back to
            // zero.
            if (!barTouch){
                if (skbAudioProgress != null) skbAudioProgress.setProgress(0);
                if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
            }
        }

        @Override
        public void onPrepared(AudioPlayer player) {
            // Duration serves directly as both seek bars' max, so bar progress is in the same
            // milliseconds the player reports, which applyAudioPlayer divides by 1000 for display.
            long duration = player.getDuration();
            if (btnPause != null) btnPause.setVisibility(View.GONE);
            if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);

            if (skbAudioProgress != null) skbAudioProgress.setMax(duration);
            if (skbAudioProgress != null) skbAudioProgress.setProgress(0);

            if (skbBufferProgress != null) skbBufferProgress.setMax(duration);
            if (skbBufferProgress != null) skbBufferProgress.setProgress(0);
            if (txtTimeTotal != null) txtTimeTotal.setText(player.getFormattedDuration());
            if (txtFileName != null && playSource != null) txtFileName.setText(playSource.getName());
            //reset UI
            if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
            if (btnPause != null) btnPause.setVisibility(View.GONE);
            if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);

            // Ends the loading state started by show(PlaySource) or setSource by hiding the
            // spinner and showing the controls.
            setReady();
        }

        @Override
        public void onStart(AudioPlayer player) {
            if (btnPause != null) btnPause.setVisibility(View.VISIBLE);
            if (btnPlay != null) btnPlay.setVisibility(View.GONE);
        }

        @Override
        public void onPause(AudioPlayer player) {
            if (btnPause != null) btnPause.setVisibility(View.GONE);
            if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSeek(AudioPlayer player) {
            // Integer division drops the fraction, e.g. 65400 ms becomes 65 seconds.
            if (txtTimeElapse != null)txtTimeElapse.setText(Util.secondsToTimeString(player.getProgress()/1000));
        }

        @Override
        public void onProgressUpdate(AudioPlayer player, long current, int percent) {
            long duration = player.getDuration();
            // Skipped while dragging so the thumb does not jump back to the playing position until
            // the seek is sent.
            if (!barTouch) {
                if (skbAudioProgress != null) skbAudioProgress.setProgress(current);
                if (txtTimeElapse != null)txtTimeElapse.setText(player.getFormattedProgress());
            }
            if (skbAudioProgress != null) skbAudioProgress.setMax(duration);
            if (skbBufferProgress != null) skbBufferProgress.setMax(duration);
            if (txtTimeTotal != null) txtTimeTotal.setText(player.getFormattedDuration());
            if (txtFileName != null && playSource != null) txtFileName.setText(playSource.getName());
            if (btnPause != null) btnPause.setVisibility(View.VISIBLE);
            if (btnPlay != null) btnPlay.setVisibility(View.GONE);
        }

        @Override
        public void onBufferingUpdate(AudioPlayer player, long current, int percent) {
            // Buffered length shares the duration-based max set in onPrepared and
            // onProgressUpdate.
            if (skbBufferProgress != null) skbBufferProgress.setProgress(current);
        }

        // Errors leave the dialog in whatever state it was in, including the loading spinner.
        @Override
        public void onError(Exception exception) {

        }
    };

    /**
     * The activity is kept to reach its AudioPlayerService and to start service intents.
     */
    public AudioPlayerDialog(MusicPlayerActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.audio_dialog);

        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        txtTimeElapse = findViewById(R.id.txtTimeElap);
        txtTimeTotal = findViewById(R.id.txtTimeTotal);
        skbAudioProgress = findViewById(R.id.skbAudioProgress);
        skbBufferProgress = findViewById(R.id.skbBufferProgress);
        txtFileName = findViewById(R.id.txtFileName);
        pbLoad = findViewById(R.id.pbLoad);
        layControls = findViewById(R.id.layControls);
        laySeekBar = findViewById(R.id.laySeekBar);
        btnClose = findViewById(R.id.btnClose);
        btnDismiss = findViewById(R.id.btnDismiss);

        // Dismiss only hides the dialog; playback continues, unlike btnClose which releases the
        // player.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: with a last press at 10000, a press at 10800 returns early, while one
                // at 11001 is accepted and stored.
                long current = Calendar.getInstance().getTimeInMillis();

                if (current > playPauseButtonPressedTime + 1000) {
                    playPauseButtonPressedTime = current;
                }else {
                    return;
                }

                if (activity.getAudioPlayerService() != null) {
                    AudioPlayer player = activity.getAudioPlayerService().getAudioPlayer();
                    // Play is sent only when the player is ready and idle; buttons are not swapped
                    // here but by the onStart callback.
                    if (player.isPrepared() && !player.isSeeking() && !player.isPlaying()) {
                        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        intent.putExtra("command", "command_play_current");
                        activity.startService(intent);
                    }
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long current = Calendar.getInstance().getTimeInMillis();

                // Same one-second window as play, but without recording this press.
                if (current <= playPauseButtonPressedTime + 1000){
                    return;
                }
                if (activity.getAudioPlayerService() != null) {
                    AudioPlayer player = activity.getAudioPlayerService().getAudioPlayer();
                    if (player.isPrepared() && !player.isSeeking() && player.isPlaying()) {
                        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        intent.putExtra("command", "command_pause");
                        activity.startService(intent);
                    }
                }
            }
        });

        skbAudioProgress.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // While dragging, only the elapsed label follows the thumb; the seek itself waits
                // for the finger to lift.
                if (activity.getAudioPlayerService() != null
                        && activity.getAudioPlayerService().getAudioPlayer().isPrepared()) {
                    long progress = seekParams.progress;
                    if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                barTouch = true;
                // Remembered so the thumb can be restored if the seek cannot be sent.
                currentSeek = indicatorSeekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                barTouch = false;
                if (activity.getAudioPlayerService() != null) {
                    AudioPlayer player = activity.getAudioPlayerService().getAudioPlayer();
                    // A seek is sent only when the player is prepared and not already seeking;
                    // otherwise the thumb snaps back to where the drag began.
                    if (player.isPrepared() && !player.isSeeking()) {
                        long progress = indicatorSeekBar.getProgress();
                        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        // Target is the bar's progress, in milliseconds because the bar's max is
                        // the player duration.
                        intent.putExtra("param_seek_target", progress);
                        intent.putExtra("command", "command_seek");
                        activity.startService(intent);
                    } else {
                        skbAudioProgress.setProgress(currentSeek);
                    }
                } else {
                    skbAudioProgress.setProgress(currentSeek);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Tells the service to release the player, clears the dialog's view and source state, then
     * hides it.
     */
    public void close() {
        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra("command", "command_release");
        activity.startService(intent);

        reset();
        dismiss();
    }

    public void reset() {
        resetUI();
        resetSource();
    }

    /**
     * Zeroes both seek bars and labels and shows the play button, matching a stopped, empty
     * player.
     */
    private void resetUI() {
        if (skbAudioProgress != null) skbAudioProgress.setMax(0);
        if (skbAudioProgress != null) skbAudioProgress.setProgress(0);
        if (skbBufferProgress != null) skbBufferProgress.setMax(0);
        if (skbBufferProgress != null) skbBufferProgress.setProgress(0);
        if (txtTimeTotal != null) txtTimeTotal.setText(Util.secondsToTimeString(0));
        if (txtFileName != null) txtFileName.setText("");
        //reset UI
        if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(0));
        if (btnPause != null) btnPause.setVisibility(View.GONE);
        if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the press time means the next play press is never blocked by the debounce.
     */
    public void resetSource() {
        playSource = null;
        currentSeek = 0;
        playPauseButtonPressedTime = 0;
    }

    @Override
    public void show() {
        // Without a bound service nothing is shown; otherwise the dialog syncs from whatever the
        // player currently holds.
        if (activity.getAudioPlayerService() != null) {
            super.show();
            applyAudioPlayer(activity.getAudioPlayerService().getAudioPlayer());
        }
    }

    public boolean haveSource() {
        return playSource != null;
    }

    /**
     * Starts playing the given source and shows a spinner until the onPrepared callback arrives.
     */
    public void show(PlaySource playSource) {
        this.playSource = playSource;

        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra("param_play_source", playSource);
        intent.putExtra("command", "command_play_source");
        activity.startService(intent);

        // super.show runs first because Dialog.show triggers onCreate on first display, which
        // assigns the views that resetUI and setLoading touch.
        super.show();
        resetUI();
        setLoading();
    }

    public void setLoading() {
        if (pbLoad != null) pbLoad.setVisibility(View.VISIBLE);
        if (layControls != null) layControls.setVisibility(View.INVISIBLE);
        if (laySeekBar != null) laySeekBar.setVisibility(View.INVISIBLE);
    }

    public void setReady() {
        if (pbLoad != null) pbLoad.setVisibility(View.GONE);
        if (layControls != null) layControls.setVisibility(View.VISIBLE);
        if (laySeekBar != null) laySeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Like show(PlaySource) but with command_set_source and without showing the dialog.
     * startService can throw IllegalStateException; it is logged and the dialog stays in its
     * loading state.
     */
    public void setSource(PlaySource playSource) {
        try {
            setLoading();
            this.playSource = playSource;

            Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
            intent.putExtra("param_play_source", playSource);
            intent.putExtra("command", "command_set_source");
            activity.startService(intent);
        } catch (IllegalStateException ex) {
            Log.e(AudioPlayerDialog.class.getName(), Log.getStackTraceString(ex));
        }
    }

    public void applyAudioPlayer(AudioPlayer player) {
        if (player != null) {
            // The dialog adopts the player's current source, replacing any it held before.
            playSource = player.getCurrentSource();

            // A prepared player is mirrored directly, with durations converted from milliseconds
            // to seconds for the labels.
            if (player.isPrepared()) {
                if (txtFileName != null) txtFileName.setText(playSource.getName());
                if (txtTimeTotal != null) txtTimeTotal.setText(Util.secondsToTimeString(player.getDuration() / 1000));
                if (txtTimeElapse != null) txtTimeElapse.setText(Util.secondsToTimeString(player.getProgress() / 1000));

                if (skbAudioProgress != null) skbAudioProgress.setMax(player.getDuration());
                if (skbAudioProgress != null) skbAudioProgress.setProgress(player.getProgress());

                if (skbBufferProgress != null) skbBufferProgress.setMax(player.getDuration());
                if (skbBufferProgress != null) skbBufferProgress.setProgress(player.getBufferLength());
                if (player.isPlaying()) {
                    if (btnPause != null) btnPause.setVisibility(View.VISIBLE);
                    if (btnPlay != null) btnPlay.setVisibility(View.GONE);
                }else {
                    if (btnPause != null) btnPause.setVisibility(View.GONE);
                    if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);
                }
                setReady();
            } else {
                // An unprepared player with a source gets it sent again, so the service prepares
                // it and onPrepared later calls setReady.
                if (playSource != null) setSource(playSource);
            }
        }
    }

    public PlaySource getPlaySource() {
        return playSource;
    }

    /**
     * Returns the same instance on every call, created along with the dialog.
     */
    public AudioPlayerService.Callbacks getCallbacks() {
        return callbacks;
    }
}
