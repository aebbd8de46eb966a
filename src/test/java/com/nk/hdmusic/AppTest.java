package com.nk.hdmusic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubsite.MusicSite;

/** Base of the app's tests: the music site's stand-in runs, and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static String site;

    @BeforeClass
    public static void startSite() throws Exception {
        if (site == null) {
            site = System.getProperty("hdmusic.site");
            if (site == null) site = "http://127.0.0.1:" + MusicSite.start(0, Path.of("stubs/site")).getAddress().getPort();
        }
        System.setProperty("hdmusic.site", site);
    }

    /** Runs the main looper until the condition holds, while other threads work; fails after 10 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
