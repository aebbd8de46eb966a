/*
 * Checks the settings screen, MenuActivity, and what it does to the other screens. It covers the
 * downloads preference's summary and target, and how a stopped search screen sees a clearing of
 * the search history. It also checks the ad views built on the download screen, the search screen
 * and the download format sheet. Preferences are found by their string-resource keys in the
 * fragment that MenuActivity shows.
 */
package com.nk.hdmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nk.hdmusic.activity.MenuActivity;
import com.nk.hdmusic.view.MusicDownloadActivity;
import com.nk.hdmusic.view.MusicSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the PreferenceFragmentCompat that MenuActivity places in android.R.id.content and
     * looks the preference up by its key string; findPreference gives null for a key it does not
     * have.
     */
    private Preference preference(MenuActivity settings, int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(app.getString(key));
    }

    @Test
    public void settingsShowTheDownloadFolderOnSeeDownloadsWhichOpensTheDownloadsScreen() {
        MenuActivity settings = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Preference downloads = preference(settings, R.string.pref_key_see_downloads);
        assertEquals(Environment.getExternalStorageDirectory() + "/Music Downloader", downloads.getSummary().toString());
        downloads.performClick();
        assertEquals(MusicDownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The search screen is built through a controller so that it can be stopped while settings is
     * open and then resumed. The clearing must reach it on resume, and stopping it again must not
     * write its earlier piano entry back over the saved empty list.
     */
    @Test
    public void clearSearchHistoryEmptiesItAlsoForTheSearchScreenUnderneath() throws Exception {
        ActivityController<MusicSearchActivity> controller = Robolectric.buildActivity(MusicSearchActivity.class).setup();
        MusicSearchActivity search = controller.get();
        // Fires the WebView client's page-finished callbacks for the initial page before any
        // search.
        shadowOf((android.webkit.WebView) search.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        browse(search, () -> submit(search, "piano"));
        controller.pause().stop();

        MenuActivity settings = Robolectric.buildActivity(MenuActivity.class).setup().get();
        preference(settings, R.string.pref_key_clear_search_history).performClick();
        assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());

        controller.start().resume();
        search.findViewById(R.id.btnHistory).performClick();
        assertEquals("No search history available", ShadowToast.getTextOfLatestToast());
        controller.pause().stop();
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_saved_search_history), null));
    }

    @Test
    public void theAdsRunThroughTheStandInOnBothScreensAndInTheFormatSheet() throws Exception {
        ViewGroup banner = Robolectric.buildActivity(MusicDownloadActivity.class).setup().get().findViewById(R.id.linearAds);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicSearchActivity search = searchScreen();
        assertEquals("Ad", ((TextView) ((ViewGroup) search.findViewById(R.id.linearAdsz)).getChildAt(0)).getText().toString());
        browse(search, () -> submit(search, "piano"));
        row(list(search), 0).findViewById(R.id.btnDownload).performClick();
        // NativeAdBase.loadAd posts onAdLoaded to the main looper, so the ad texts are filled in
        // only after idling it.
        shadowOf(search.getMainLooper()).idle();
        ViewGroup ad = ShadowDialog.getLatestDialog().findViewById(R.id.native_banner_ad_container);
        assertEquals("Advertiser", ((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Ad placeholder", ((TextView) ad.findViewById(R.id.native_ad_social_context)).getText().toString());
        assertEquals("Sponsored", ((TextView) ad.findViewById(R.id.native_ad_sponsored_label)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.native_ad_call_to_action)).getText().toString());

        // The sheet holding the format buttons is measured at exactly 480 px wide and at most 800
        // px high, then laid out by hand so that widths and heights are real. The ad's title and
        // button must each get some width, and the ad must stay under 200 px tall.
        View sheet = (View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_m4a).getParent();
        sheet.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
        sheet.layout(0, 0, sheet.getMeasuredWidth(), sheet.getMeasuredHeight());
        assertTrue(ad.findViewById(R.id.native_ad_title).getWidth() > 0);
        assertTrue(ad.findViewById(R.id.native_ad_call_to_action).getWidth() > 0);
        assertTrue(ad.getHeight() < 200);
    }
}
