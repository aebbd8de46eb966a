/*
 * Drives the download flow end to end under Robolectric: a search row and its format sheet yield
 * the Intent for DownloadService, which the test builds and starts itself because Robolectric only
 * records started services. It then waits on the service's notifications and checks the written
 * files, the cancel screen, the storage permission request and the downloads screen. The tests
 * share the external storage folder and the "hdmusic.site" system property. One test points that
 * property at a local HttpServer and restores it in finally.
 */
package com.nk.hdmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nk.hdmusic.music_download_hls.jidownloads.DownloadService;
import com.nk.hdmusic.view.CancelDownloadActivity;
import com.nk.hdmusic.view.MusicDownloadActivity;
import com.nk.hdmusic.view.MusicPlayerActivity;
import com.nk.hdmusic.view.MusicSearchActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AppTest {
    /**
     * The application Robolectric creates for each test; its shadow records started services,
     * notifications and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the tests seed and read back; hand-built download Intents point ds_dest_dir at
     * it, and the first test expects the service's files there too.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Music Downloader");

    /** Each test has its own storage folder, as a new process has: FileProvider forgets the one it holds. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The cache is static, so without clearing it a FileProvider root built from an earlier
        // test's storage directory would be reused; the downloads-screen test compares
        // getUriForFile against the URI the app shares.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Download on the row, then the format's button in the sheet: the Intent that starts the service. */
    private Intent download(MusicSearchActivity search, int row, int format) {
        // Clicks on a row need the list measured and laid out, which row does; the click opens the
        // format sheet as the latest dialog.
        row(list(search), row).findViewById(R.id.btnDownload).performClick();
        ShadowDialog.getLatestDialog().findViewById(format).performClick();
        // Null if the sheet's button started no service, so a caller using the result then fails
        // with a NullPointerException.
        return shadowOf(app).getNextStartedService();
    }

    private Notification notification(int id) {
        // Null when nothing is posted under that id, which the cancel test expects after
        // cancelling.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static Intent opens(Notification notification) {
        // The Intent wrapped by the notification's PendingIntent, that is, what tapping it would
        // open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Two downloads on one service instance: the first with the player preference left as the app
     * sets it, the second after turning the internal player off.
     */
    @Test
    public void downloadsInTwoFormatsWriteTheSitesAudioThatTheFinishedNotificationOpensAndTheDownloadsScreenLists() throws Exception {
        // Granted up front so Download goes straight to the format sheet instead of the permission
        // request covered by another test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicSearchActivity search = searchScreen();
        browse(search, () -> submit(search, "piano"));
        Intent first = download(search, 0, R.id.btn_m4a);
        // The service receives the row's site id, not a full address.
        assertEquals("pN1aQ7xR2bA", first.getStringExtra("ds_url"));
        // startCommand(0, 1) passes flags 0 and start id 1; the second download reuses this
        // instance with start id 2.
        DownloadService service = Robolectric.buildService(DownloadService.class, first).create().startCommand(0, 1).get();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        // While running, the foreground notification's first action is the cancel Intent, whose
        // extras carry the file name with extension and the notification id.
        Intent cancel = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
        assertEquals(CancelDownloadActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals("Moonlight Piano Sonata.m4a", cancel.getStringExtra(CancelDownloadActivity.CD_FILENAME));
        int firstId = cancel.getIntExtra(CancelDownloadActivity.CD_DOWNLOAD_ID, 0);
        // The finished notification replaces the progress one under the same id and has no
        // actions, which is the completion signal here.
        idleUntil(() -> notification(firstId).actions == null);
        assertEquals(MusicPlayerActivity.class.getName(), opens(notification(firstId)).getComponent().getClassName());

        // With the internal player off, the finished notification opens the file through
        // ACTION_VIEW on a content URI instead of the player screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_open_with_internal_player), false).apply();
        // Row 1 on the same service with start id 2; its title becomes the file Rainy Day
        // Piano.opus checked below.
        service.onStartCommand(download(search, 1, R.id.btn_opus), 0, 2);
        int secondId = shadowOf(service).getLastForegroundNotificationId();
        // Stopping itself is the completion signal for the second download, as its notification is
        // not polled for actions.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        Intent view = opens(notification(secondId));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // Byte-for-byte equality with the site's clip files shows each format fetched its own
        // file, named after the row's title.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/site/audio/clip.m4a")),
                Files.readAllBytes(new File(folder, "Moonlight Piano Sonata.m4a").toPath()));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/site/audio/clip.opus")),
                Files.readAllBytes(new File(folder, "Rainy Day Piano.opus").toPath()));
        MusicDownloadActivity downloads = Robolectric.buildActivity(MusicDownloadActivity.class).setup().get();
        // The test's folder holds only these two files, so the downloads screen counts 2.
        assertEquals(2, ((RecyclerView) downloads.findViewById(R.id.recView)).getAdapter().getItemCount());
    }

    /**
     * An id the site holds nothing for: the service must still stop itself and post its failure
     * text.
     */
    @Test
    public void anIdThatTheSiteDoesNotHoldEndsInAFailedDownloadWithNoFile() throws Exception {
        // Built by hand with the four extras the format sheet would set; ds_filename has no
        // extension, and the asserts here and in the cancel test expect .mp3 to be added.
        DownloadService service = Robolectric.buildService(DownloadService.class, new Intent()
                .putExtra("ds_action", "action_download").putExtra("ds_url", "missing")
                .putExtra("ds_filename", "Missing").putExtra("ds_dest_dir", folder.getPath())).create().startCommand(0, 1).get();
        int id = shadowOf(service).getLastForegroundNotificationId();
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Download failed", notification(id).extras.getString(Notification.EXTRA_TEXT));
        // A failed download leaves no partial file.
        assertFalse(new File(folder, "Missing.mp3").exists());
    }

    @Test
    public void cancellingStopsARunningDownloadAndLeavesNoFileWhileNoOnlyCloses() throws Exception {
        // Released in finally so the handler's write loop ends.
        CountDownLatch end = new CountDownLatch(1);
        HttpServer slowSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Length 0 means a chunked body with no declared size; the handler writes 100 zero bytes
        // every 20 ms until the latch opens, so the download never finishes by itself.
        slowSite.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                while (!end.await(20, TimeUnit.MILLISECONDS)) {
                    body.write(new byte[100]);
                    body.flush();
                }
            } catch (InterruptedException | IOException stopped) {
                // the app hung up
            }
        });
        slowSite.start();
        // Points the app at the slow server; finally restores the shared site so later tests are
        // unaffected.
        System.setProperty("hdmusic.site", "http://127.0.0.1:" + slowSite.getAddress().getPort());
        try {
            DownloadService service = Robolectric.buildService(DownloadService.class, new Intent()
                    .putExtra("ds_action", "action_download").putExtra("ds_url", "pN1aQ7xR2bA")
                    .putExtra("ds_filename", "Slow").putExtra("ds_dest_dir", folder.getPath())).create().startCommand(0, 1).get();
            File file = new File(folder, "Slow.mp3");
            // Waiting for the file means the download is mid-transfer when cancel is tried.
            idleUntil(file::exists);
            Intent cancel = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();

            // The cancel screen's dialog names the file with its .mp3 extension.
            CancelDownloadActivity no = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup().get();
            assertEquals("Slow.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtFilename)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
            shadowOf(no.getMainLooper()).idle();
            assertTrue(no.isFinishing());
            // No closes the screen without starting any service, so the download keeps running.
            assertNull(shadowOf(app).getNextStartedService());

            // A second cancel screen from the same Intent; Yes starts a command that Robolectric
            // only records, so it is handed to the service by hand below.
            CancelDownloadActivity yes = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            shadowOf(yes.getMainLooper()).idle();
            assertTrue(yes.isFinishing());
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            idleUntil(() -> shadowOf(service).isStoppedBySelf());
            // Cancelling removes both the partial file and the download's notification.
            assertFalse(file.exists());
            assertNull(notification(cancel.getIntExtra(CancelDownloadActivity.CD_DOWNLOAD_ID, 0)));
        } finally {
            // Opening the latch before stop(0) lets the handler's loop exit.
            end.countDown();
            slowSite.stop(0);
            System.setProperty("hdmusic.site", site);
        }
    }

    /** Answers the screen's request for storage access, as the system does. */
    private static void answer(Activity activity, String[] asked, int result) {
        // Every requested permission gets the same result, e.g. two names and PERMISSION_DENIED
        // give {DENIED, DENIED}.
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // Feeds the names and results back through the activity-result path under the keys shown,
        // so the screen's permission callback runs with them.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 2135, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void withoutStorageAccessDownloadAsksForItAndGoesOnOnceGranted() throws Exception {
        MusicSearchActivity search = searchScreen();
        browse(search, () -> submit(search, "piano"));
        row(list(search), 2).findViewById(R.id.btnDownload).performClick();
        // No permissions are granted in this test, so the click requests them instead of opening
        // the sheet.
        String[] asked = shadowOf(search).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        answer(search, asked, PackageManager.PERMISSION_DENIED);
        // A denial leaves the sheet closed.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        // After this click, granting alone opens the sheet; no second click is needed.
        row(list(search), 2).findViewById(R.id.btnDownload).performClick();
        answer(search, asked, PackageManager.PERMISSION_GRANTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mp3).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("Piano Lullaby for Sleep", intent.getStringExtra("ds_filename"));
        // The chosen format is saved as the download format preference.
        assertEquals("MP3", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_download_format), null));
    }

    @Test
    public void theDownloadsScreenListsTheAudioFilesAndPlaysSharesAndDeletesThem() throws Exception {
        // With nothing in the folder yet, the screen shows its empty text.
        MusicDownloadActivity empty = Robolectric.buildActivity(MusicDownloadActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_text).getVisibility());
        // Only files with an audio extension count, case-insensitively: a.mp3, B.M4A and c.opus
        // are listed, while notes.txt, the file named mp3 and the directory folder.mp3 are not,
        // giving 3.
        for (String name : new String[]{"a.mp3", "B.M4A", "c.opus", "notes.txt", "mp3"}) new File(folder, name).createNewFile();
        new File(folder, "folder.mp3").mkdir();

        MusicDownloadActivity downloads = Robolectric.buildActivity(MusicDownloadActivity.class).setup().get();
        assertEquals(View.GONE, downloads.findViewById(R.id.empty_text).getVisibility());
        RecyclerView list = downloads.findViewById(R.id.recView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row order is not asserted, so the path is rebuilt from the name the row shows.
        View row = row(list, 0);
        String name = ((TextView) row.findViewById(R.id.txtName)).getText().toString();
        String path = new File(folder, name).getAbsolutePath();

        row.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Play passes the plain file path as the data Uri and the name as EXTRA_TEXT.
        assertEquals(Uri.parse(path), play.getData());
        assertEquals(name, play.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.btnShare).performClick();
        // Share goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND.
        Intent share = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        row.findViewById(R.id.btnDelete).performClick();
        // Delete asks for confirmation; the positive button removes the file, and the list drops
        // to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(downloads.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(2, ((RecyclerView) downloads.findViewById(R.id.recView)).getAdapter().getItemCount());
    }
}
