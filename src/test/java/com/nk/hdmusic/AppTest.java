package com.nk.hdmusic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nk.hdmusic.music_android_util.view.SearchEditText;
import com.nk.hdmusic.view.MusicSearchActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /** As the system does on a device: Robolectric creates no provider by itself. */
    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds, while other threads work; fails after 10 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    protected static MusicSearchActivity searchScreen() {
        MusicSearchActivity activity = Robolectric.buildActivity(MusicSearchActivity.class).setup().get();
        shadowOf((WebView) activity.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    /** Types the words into the search bar and submits them. */
    protected static void submit(MusicSearchActivity activity, String words) {
        activity.findViewById(R.id.btnSearch).performClick();
        SearchEditText box = activity.findViewById(R.id.edtSearch);
        box.getEditText().setText(words);
        box.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Plays the browser's part for the page that the action makes the screen's WebView load: once
     * the page is asked for its HTML, hands over the site's page. Returns the page's address.
     */
    protected static String browse(MusicSearchActivity activity, Runnable action) throws Exception {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        ValueCallback<String> before = webView.getLastEvaluatedJavascriptCallback();
        action.run();
        idleUntil(() -> webView.getLastEvaluatedJavascriptCallback() != before);
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(fetch(webView.getLastLoadedUrl())));
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastLoadedUrl();
    }

    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static RecyclerView list(MusicSearchActivity activity) {
        return activity.findViewById(R.id.recView);
    }

    /** The row at the position, laid out. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
