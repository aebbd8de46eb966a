/*
 * Plays an audio source in a dialog shown over a transparent, empty activity, while playback
 * itself is owned by a bound AudioPlayerService. onCreate builds the dialog and makes its
 * dismissal finish the activity, onStart binds the service, and onStop clears the service
 * callbacks and unbinds. Once connected, each service callback is passed on the UI thread to the
 * dialog's matching callback. The dialog is then given the service's player, and the launching
 * intent decides what to show: a new source from its data URI, the dialog's current source, or
 * nothing, which ends the activity.
 */
package com.nk.hdmusic.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.nk.hdmusic.R;
import com.nk.hdmusic.music_android_util.FileUtil;
import com.nk.hdmusic.music_android_util.classes.ActivityCompat;
import com.nk.hdmusic.music_android_util.classes.ToastCompat;
import com.nk.hdmusic.music_audioplayer.AudioPlayer;
import com.nk.hdmusic.music_audioplayer.AudioPlayerDialog;
import com.nk.hdmusic.music_audioplayer.AudioPlayerService;
import com.nk.hdmusic.music_audioplayer.PlaySource;

public class MusicPlayerActivity extends ActivityCompat {
    private AudioPlayerDialog audioPlayerDialog;
    /**
     * Null until the first connection arrives, so code run before then, such as onStop, must check
     * it.
     */
    private AudioPlayerService audioPlayerService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();

            // Each callback captures its final arguments in a Runnable, hands it to
            // runOnUiThreadCompat, and there calls the same method on the dialog's callbacks.
            audioPlayerService.setCallbacks(new AudioPlayerService.Callbacks() {
                @Override
                public void onCompletion(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onCompletion(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPrepared(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPrepared(audioPlayer);
                        }
                    });
                }

                @Override
                public void onStart(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onStart(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPause(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPause(audioPlayer);
                        }
                    });
                }

                @Override
                public void onSeek(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onSeek(audioPlayer);
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final AudioPlayer audioPlayer,final long currentDuration,final int percent) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onProgressUpdate(audioPlayer,currentDuration,percent);
                        }
                    });
                }

                @Override
                public void onBufferingUpdate(final AudioPlayer audioPlayer,final long bufferedDuration,final int percent) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onBufferingUpdate(audioPlayer,bufferedDuration,percent);
                        }
                    });
                }

                @Override
                public void onError(final Exception e) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onError(e);
                            // Unlike the other events, an error also closes the dialog after
                            // reporting it.
                            audioPlayerDialog.close();
                        }
                    });
                }
            });

            // The dialog receives the service's player before either show call below.
            audioPlayerDialog.applyAudioPlayer(audioPlayerService.getAudioPlayer());

            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                String title = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(data != null) {

                    // An EXTRA_TEXT title always wins. Otherwise file and content URIs are named
                    // through FileUtil, and any other scheme, or no scheme, shows the whole URI
                    // string, so an http URI appears in full.
                    if (title == null) {
                        if (data.getScheme() != null &&
                                (data.getScheme().equals("file") ||
                                        data.getScheme().equals("content"))) {
                            title  = FileUtil.getFileNameFromUri(data);
                        }else{
                            title = data.toString();
                        }
                    }
                    audioPlayerDialog.show(new PlaySource(data, title));
                }else{
                    // Without a data URI the dialog's existing source is reused; if there is none,
                    // a toast is shown and the activity ends.
                    if(audioPlayerDialog.getPlaySource() != null) {
                        audioPlayerDialog.show();
                    }else{
                        ToastCompat.showText(getApplicationContext(),getString(R.string.no_source_selected),Toast.LENGTH_SHORT);
                        finish();
                    }
                }
                // Clearing the data means a later connection in this same activity does not build
                // a new PlaySource from the same URI; it falls into the branch that reuses the
                // dialog's source.
                getIntent().setData(null);
            }else{
                // With no intent there is nothing to play, so the activity closes.
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept, so onStop will clear the callbacks again before
            // unbinding.
            audioPlayerService.setCallbacks(null);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. Binding on every start pairs with the
        // unbind on every stop.
        bindService(new Intent(getApplicationContext(), AudioPlayerService.class),serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop unbinds what onStart bound, also before the first connection has come.
        if(audioPlayerService !=null) {
            audioPlayerService.setCallbacks(null);
        }
        unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window that call creates.
        setTheme(R.style.ThemeTransparent_1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        audioPlayerDialog = new AudioPlayerDialog(this);
        // Dismissing the dialog is the normal way out of this screen.
        audioPlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Returns null until the service has connected.
     */
    public AudioPlayerService getAudioPlayerService() {
        return audioPlayerService;
    }
}
