/*
 * Exercises the player screen against AudioPlayerService under Robolectric, with ShadowMediaPlayer
 * reporting each source as 125 s long unless a test overrides it. The service is created per test
 * and bound directly. Robolectric only records the commands the screen starts, so run() feeds them
 * to the service and advances the main looper, and most steps are a UI action followed by run.
 * Tests cover opening from a search row, a failed stream lookup, play, pause, seek and completion,
 * dismissing versus closing, a player error and the time format.
 */
package com.nk.hdmusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nk.hdmusic.music_android_util.Util;
import com.nk.hdmusic.music_audioplayer.AudioPlayer;
import com.nk.hdmusic.music_audioplayer.AudioPlayerService;
import com.nk.hdmusic.view.MusicPlayerActivity;
import com.nk.hdmusic.view.MusicSearchActivity;
import com.sun.net.httpserver.HttpServer;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

public class PlayerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh per test; run() delivers commands to it, and tests read its AudioPlayer directly.
     */
    private AudioPlayerService service;

    /** The media as the device's decoder would find it (2:05 long), and the player's service as the system runs it. */
    @Before
    public void describeTheMediaAndRunTheService() {
        // 125000 ms is the 2:05 the screen shows; 100 is the preparation delay in ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 100));
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Any bind to AudioPlayerService gets this service's binder, so the screen and the tests
        // share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
    }

    /** Hands the service the commands sent to it, then lets ms pass. */
    private void run(long ms) {
        // Several rounds let commands started by looper tasks, or by handling earlier commands,
        // also be delivered.
        for (int round = 0; round < 3; round++) {
            shadowOf(getMainLooper()).idle();
            for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(command, 0, 1);
        }
        // Looper time is advanced without real waiting, so scheduled progress and completion run
        // at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MusicPlayerActivity open(Intent intent) {
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        // 300 ms passes the 100 ms preparation delay, so the media is ready when the test looks.
        run(300);
        return activity;
    }

    private Intent player(String uri) {
        Intent intent = new Intent(app, MusicPlayerActivity.class);
        // Null gives an Intent with no data, used to reopen the player on whatever the service
        // holds.
        return uri == null ? intent : intent.setData(Uri.parse(uri));
    }

    private static View view(int id) {
        // The player's views live in a dialog, so lookups go through the latest one.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void playOnASearchRowOpensThePlayerOnTheSitesM4aWithItsTitleWhichGetsReadyAndPlays() throws Exception {
        MusicSearchActivity search = searchScreen();
        browse(search, () -> submit(search, "piano"));
        row(list(search), 1).findViewById(R.id.btnPlay).performClick();
        // The stream address comes from the site, so the test waits in real time until the player
        // is started.
        idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The address is the site's /audio/ path for the row's id with .m4a.
        assertEquals(site + "/audio/pN2bR8yS3cB.m4a", intent.getDataString());
        assertEquals("Rainy Day Piano", intent.getStringExtra(Intent.EXTRA_TEXT));

        Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        // run(0) delivers the start command but leaves the 100 ms preparation pending, so the
        // loader shows and the controls stay hidden.
        run(0);
        assertEquals(View.VISIBLE, view(R.id.pbLoad).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layControls).getVisibility());
        run(300);
        assertEquals(View.GONE, view(R.id.pbLoad).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layControls).getVisibility());
        assertEquals("Rainy Day Piano", text(R.id.txtFileName));
        // 125 s shown as minutes and seconds.
        assertEquals("2:05", text(R.id.txtTimeTotal));
        assertTrue(service.getAudioPlayer().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
    }

    @Test
    public void aStreamThatDoesNotResolveGivesItsToast() throws Exception {
        MusicSearchActivity search = searchScreen();
        browse(search, () -> submit(search, "piano"));
        HttpServer siteWithoutAudio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        siteWithoutAudio.createContext("/", exchange -> {
            // Every request gets 404 with no body (-1), so the play lookup fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        siteWithoutAudio.start();
        System.setProperty("hdmusic.site", "http://127.0.0.1:" + siteWithoutAudio.getAddress().getPort());
        try {
            row(list(search), 0).findViewById(R.id.btnPlay).performClick();
            // Restoring the property in finally keeps the shared site for later tests.
            idleUntil(() -> "An error occurred, try again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("hdmusic.site", site);
            siteWithoutAudio.stop(0);
        }
        // No player screen opens on failure.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void playPauseAndSeekReachThePlayerAndCompletionResetsTheBar() throws Exception {
        // Without EXTRA_TEXT the shown name is the decoded last path segment: Rainy%20Day.mp3
        // shows as Rainy Day.mp3.
        open(player("file:///music/Rainy%20Day.mp3"));
        AudioPlayer audioPlayer = service.getAudioPlayer();
        assertEquals("Rainy Day.mp3", text(R.id.txtFileName));
        assertTrue(audioPlayer.isPlaying());
        view(R.id.btnPause).performClick();
        run(0);
        assertFalse(audioPlayer.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
        view(R.id.btnPlay).performClick();
        run(0);
        assertTrue(audioPlayer.isPlaying());

        // a second play tap within 1000 ms is ignored
        service.onStartCommand(new Intent().putExtra("command", "command_pause"), 0, 1);
        // The pause came as a direct command, so the last play tap is under 1000 ms old and this
        // tap does nothing.
        view(R.id.btnPlay).performClick();
        run(0);
        assertFalse(audioPlayer.isPlaying());
        // Sleeps just past the 1000 ms window in real time.
        Thread.sleep(1001);
        view(R.id.btnPlay).performClick();
        run(0);
        assertTrue(audioPlayer.isPlaying());

        IndicatorSeekBar bar = (IndicatorSeekBar) view(R.id.skbAudioProgress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, set, stop mimics a drag; the seek is sent on release, and 60000 ms shows as 1:00.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(60000);
        drag.onStopTrackingTouch(bar);
        run(0);
        assertEquals(60000, audioPlayer.getProgress());
        assertEquals("1:00", text(R.id.txtTimeElap));

        // 70 s more from 1:00 passes the 2:05 end, so completion resets the bar and the elapsed
        // time to 0.
        run(70000);
        assertFalse(audioPlayer.isPlaying());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.txtTimeElap));
    }

    @Test
    public void dismissKeepsPlayingAReopenedPlayerResumesAndCloseReleasesIt() {
        Intent intent = player("file:///music/a.m4a").putExtra(Intent.EXTRA_TEXT, "Song A");
        ActivityController<MusicPlayerActivity> first = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        run(300);
        // Dismiss only finishes the screen; the destroy below shows that unbinding does not stop
        // playback.
        view(R.id.btnDismiss).performClick();
        run(0);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        run(1000);
        assertTrue(service.getAudioPlayer().isPlaying());

        // Reopened with no data, the screen shows the service's current source and its saved
        // title.
        MusicPlayerActivity second = open(player(null));
        assertEquals("Song A", text(R.id.txtFileName));
        assertEquals(View.VISIBLE, view(R.id.layControls).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
        // Close releases the source, so a later open with no data has nothing to show.
        view(R.id.btnClose).performClick();
        run(0);
        assertTrue(second.isFinishing());
        assertNull(service.getAudioPlayer().getCurrentSource());
        assertFalse(service.getAudioPlayer().isPrepared());

        MusicPlayerActivity third = open(player(null));
        // Without a source the screen shows a toast and finishes.
        assertEquals("No source selected", ShadowToast.getTextOfLatestToast());
        assertTrue(third.isFinishing());
    }

    @Test
    public void aPlayerErrorClosesIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(125000, 100);
            // The error comes 1000 ms into playback, after open's 300 ms, so the screen stays up
            // until run(2000).
            media.scheduleErrorAtOffset(1000, 1, 0);
            return media;
        });
        MusicPlayerActivity activity = open(player("file:///music/broken.mp3"));
        assertFalse(activity.isFinishing());
        run(2000);
        assertTrue(activity.isFinishing());
        assertNull(service.getAudioPlayer().getCurrentSource());
    }

    @Test
    public void timesShowAsMinutesAndSecondsAndHoursFromAnHourOn() {
        // 0 s gives 0:00, 65 s gives 1:05, and 3725 s, being 1 h 2 min 5 s, gives 1:02:05.
        assertEquals("0:00", Util.secondsToTimeString(0));
        assertEquals("1:05", Util.secondsToTimeString(65));
        assertEquals("59:59", Util.secondsToTimeString(3599));
        assertEquals("1:02:05", Util.secondsToTimeString(3725));
    }
}
