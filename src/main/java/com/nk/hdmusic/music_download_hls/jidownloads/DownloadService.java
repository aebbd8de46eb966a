/*
 * Runs audio downloads as a foreground service, with one worker thread per download.
 * onStartCommand either starts a download or flags one as cancelled. download picks the file name
 * and extension from the saved format, posts an ongoing progress notification and starts transfer.
 * transfer streams the response body into the file and posts progress and the end back to the main
 * thread through the handler, so the downloads map is only touched there. end removes the
 * download, swaps its notification for a final one, and then either stops the service or moves the
 * foreground role to the oldest remaining download.
 */
package com.nk.hdmusic.music_download_hls.jidownloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.nk.hdmusic.R;
import com.nk.hdmusic.music_connect.AudioConnector;
import com.nk.hdmusic.view.CancelDownloadActivity;
import com.nk.hdmusic.view.MusicPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads the audio of search results from the music site, in the saved format, as a foreground
 * service. Each download gets an id and a progress notification whose cancel action opens
 * CancelDownloadActivity. The "ds_action" extra says what to do: "action_download", with ds_url
 * (the result's id), ds_filename (its title) and ds_dest_dir; "action_cancel_download", with
 * ds_download_id. The service stops once no download is left.
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "downloads";
    /**
     * Static, so ids keep rising across service instances in the same process; each id doubles as
     * the notification id and the PendingIntent request code.
     */
    private static int nextDownloadId = 1;

    /**
     * Holds the running downloads by id, in start order; it is read and changed only on the main
     * thread.
     */
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager notificationManager;

    private static class Download {
        final int id;
        final File file;
        NotificationCompat.Builder notification;
        /**
         * Set on the main thread and read by the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        Download(int id, File file) {
            this.id = id;
            this.file = file;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = getSystemService(NotificationManager.class);
        // Low importance keeps the progress notification silent.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getStringExtra("ds_action");
        if ("action_download".equals(action)) {
            download(intent.getStringExtra("ds_url"), intent.getStringExtra("ds_filename"), intent.getStringExtra("ds_dest_dir"));
        } else if ("action_cancel_download".equals(action)) {
            // A missing extra gives 0, and an unknown id gives null, so nothing is cancelled; ids
            // start at 1.
            Download download = downloads.get(intent.getIntExtra("ds_download_id", 0));
            // Its transfer stops at its next read and ends the download.
            if (download != null) download.cancelled = true;
        }
        // Stops when nothing is running, for example when a cancel arrives after its download has
        // already ended.
        if (downloads.isEmpty()) stopSelf();
        return START_NOT_STICKY;
    }

    private void download(String id, String title, String destDir) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to MP3. The lowercase form is both the file extension and the requested format,
        // so "M4A" gives title.m4a fetched from /audio/<id>.m4a.
        String extension = preferences.getString(getString(R.string.pref_key_download_format), "MP3").toLowerCase(Locale.US);
        Download download = new Download(nextDownloadId++, new File(destDir, title + "." + extension));
        downloads.put(download.id, download);

        Intent cancel = new Intent(this, CancelDownloadActivity.class)
                .putExtra(CancelDownloadActivity.CD_FILENAME, download.file.getName())
                .putExtra(CancelDownloadActivity.CD_DOWNLOAD_ID, download.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The progress bar is indeterminate until the first percent arrives. The cancel action
        // uses the download id as its request code, so each download keeps its own PendingIntent.
        download.notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(download.file.getName())
                .setContentText(getString(R.string.downloading))
                .setProgress(100, 0, true)
                .setOngoing(true)
                .addAction(0, getString(R.string.cancel), PendingIntent.getActivity(this, download.id, cancel,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Puts the service in the foreground under this download's notification.
        startForeground(download.id, download.notification.build());
        new Thread(() -> transfer(download, AudioConnector.audioAddress(id, extension))).start();
    }

    /** Off the UI thread: writes the audio into the download's file; a file left unfinished is removed. */
    private void transfer(Download download, String url) {
        boolean started = false;
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as a failure, before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLengthLong();
            download.file.getParentFile().mkdirs();
            // From here a file may exist, so a failure or cancel must delete it.
            started = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                int shown = 0;
                // Checking cancelled before each read stops the loop once the buffer in hand has
                // been written.
                while (!download.cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // With an unknown length (-1), percent stays 0 and no update is posted; 40000
                    // of 160000 bytes gives 25.
                    int percent = length > 0 ? (int) (total * 100 / length) : 0;
                    // Posts only when the percent rises, so updates go out once per whole percent
                    // rather than once per buffer.
                    if (percent > shown) {
                        shown = percent;
                        handler.post(() -> showProgress(download, percent));
                    }
                }
            }
            // A cancelled loop exits without an error, so only a finished, uncancelled copy counts
            // as done.
            done = !download.cancelled;
        } catch (IOException e) {
            Log.e(DownloadService.class.getName(), Log.getStackTraceString(e));
        }
        if (started && !done) download.file.delete();
        boolean succeeded = done;
        // end runs on the main thread, where the downloads map is kept.
        handler.post(() -> end(download, succeeded));
    }

    private void showProgress(Download download, int percent) {
        // Skips progress posted after the download has ended, so it cannot overwrite the final
        // notification.
        if (downloads.containsKey(download.id)) {
            notificationManager.notify(download.id, download.notification.setProgress(100, percent, false).build());
        }
    }

    /** A cancelled download leaves no notification; others tell how they ended. */
    private void end(Download download, boolean succeeded) {
        downloads.remove(download.id);
        // DETACH keeps this download's notification shown while the service leaves the foreground,
        // so notify or cancel can then replace it.
        stopForeground(STOP_FOREGROUND_DETACH);
        if (download.cancelled) {
            notificationManager.cancel(download.id);
        } else {
            notificationManager.notify(download.id, succeeded ? finishedNotification(download) : failedNotification(download));
        }
        if (downloads.isEmpty()) {
            stopSelf();
        } else {
            Download next = downloads.values().iterator().next();
            // The earliest remaining download takes over the foreground notification.
            startForeground(next.id, next.notification.build());
        }
    }

    /** A tap opens the file in the app's player, or in another app, as the settings say. */
    private Notification finishedNotification(Download download) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", download.file);
        // Defaults to the app's own player.
        boolean internalPlayer = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_key_open_with_internal_player), true);
        // The app's player gets the content Uri and the file name; other apps get read permission
        // on the Uri.
        Intent open = internalPlayer
                ? new Intent(this, MusicPlayerActivity.class).setData(uri).putExtra(Intent.EXTRA_TEXT, download.file.getName())
                : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(download.file.getName())
                .setContentText(getString(R.string.download_complete))
                .setContentIntent(PendingIntent.getActivity(this, download.id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
    }

    private Notification failedNotification(Download download) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(download.file.getName())
                .setContentText(getString(R.string.download_failed))
                .build();
    }
}
