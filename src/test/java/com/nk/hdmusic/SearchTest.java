/*
 * Drives the search screen under Robolectric with helpers inherited from AppTest. A query is
 * submitted, the WebView load is awaited, and then the list, placeholder, retry button, toasts and
 * history popup are checked. The last test uses SearchHistory on its own against the default
 * shared preferences. Order matters: a search must finish before load-more rows or history entries
 * exist, and history reaches a new screen only after the old one is stopped.
 */
package com.nk.hdmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nk.hdmusic.data.SearchHistory;
import com.nk.hdmusic.music_android_util.view.SearchEditText;
import com.nk.hdmusic.view.MusicSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * Paging works like this: page 1 fills rows 0 to 4 with results and row 5 with the load-more
     * footer, 6 items. Page 2 adds two results and moves the footer to row 7, 8 items. Page 3
     * brings nothing, so the footer goes, leaving 7, and a toast reports the end.
     */
    @Test
    public void searchListsTheSitesTitlesThenLoadMoreAppendsPagesUntilNoMore() throws Exception {
        MusicSearchActivity activity = searchScreen();
        String page = browse(activity, () -> submit(activity, "piano"));
        assertEquals(site + "/search?q=piano&page=1", page);
        RecyclerView list = list(activity);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Moonlight Piano Sonata", title(list, 0));
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.layLoadMore).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.laySearch).getVisibility());

        assertTrue(browse(activity, () -> row(list, 5).findViewById(R.id.txtLoadMore).performClick()).endsWith("page=2"));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Piano Waltz in Blue", title(list, 6));
        assertEquals(View.VISIBLE, row(list, 7).findViewById(R.id.layLoadMore).getVisibility());

        browse(activity, () -> row(list, 7).findViewById(R.id.txtLoadMore).performClick());
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("No more results", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSiteErrorShowsTheRetryButtonWhichListsTheScrapersResults() throws Exception {
        MusicSearchActivity activity = searchScreen();
        WebView webView = activity.findViewById(R.id.webView);
        submit(activity, "guitar");
        // submit does not load the page synchronously, so the test idles until the WebView holds a
        // URL that the error can name.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // -6 is WebViewClient.ERROR_CONNECT, reported for the page that was just requested.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "refused", shadowOf(webView).getLastLoadedUrl());
        assertEquals("An error occurred, try again", ((TextView) activity.findViewById(R.id.txtRecHolder)).getText().toString());
        View retry = activity.findViewById(R.id.btn_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        RecyclerView list = list(activity);
        // The retried results arrive later, so they are counted only once the adapter is
        // non-empty.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Spanish Guitar Dance", title(list, 0));
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecHolder).getVisibility());
    }

    @Test
    public void wordsWithNoResultsShowThePlaceholderAndARetryWithoutResultsEndsInTheError() throws Exception {
        MusicSearchActivity activity = searchScreen();
        browse(activity, () -> submit(activity, "zyxw"));
        TextView placeholder = activity.findViewById(R.id.txtRecHolder);
        View retry = activity.findViewById(R.id.btn_retry);
        assertEquals("No results found", placeholder.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        // The retry is over once its button shows again; a second empty answer gives the error
        // text, not the no-results text.
        idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("An error occurred, try again", placeholder.getText().toString());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void anEmptySubmissionSearchesNothingAndOfflineKeepsTheOldList() throws Exception {
        MusicSearchActivity activity = searchScreen();
        WebView webView = activity.findViewById(R.id.webView);
        submit(activity, "");
        shadowOf(activity.getMainLooper()).idle();
        // An empty query makes no request: even after idling, the WebView has loaded nothing.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.btnHistory).performClick();
        assertEquals("No search history available", ShadowToast.getTextOfLatestToast());

        browse(activity, () -> submit(activity, "piano"));
        // The test relies on the app taking its site address from this JVM-wide property and
        // points it at port 1 on the loopback address, which it expects to be unreachable. It
        // restores the property in finally so that later tests still reach the site.
        System.setProperty("hdmusic.site", "http://127.0.0.1:1");
        try {
            submit(activity, "guitar");
            idleUntil(() -> "Unable to connect to the internet".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("hdmusic.site", site);
        }
        // The failed search leaves the piano results in place, and the WebView's last address is
        // still the piano search.
        assertEquals(6, list(activity).getAdapter().getItemCount());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("q=piano"));
    }

    /**
     * After piano then guitar, the popup lists guitar, piano, newest first. Choosing piano
     * searches it again, fills the search field and moves it to the front. After onStop has saved
     * the history, a fresh screen reads piano, guitar.
     */
    @Test
    public void aChosenHistoryEntryIsSearchedAgainAndTheHistoryOutlivesTheScreen() throws Exception {
        MusicSearchActivity activity = searchScreen();
        browse(activity, () -> submit(activity, "piano"));
        browse(activity, () -> submit(activity, "guitar"));
        activity.findViewById(R.id.btnHistory).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("guitar", popup.getMenu().getItem(0).getTitle().toString());
        assertEquals("piano", popup.getMenu().getItem(1).getTitle().toString());

        String page = browse(activity, () -> shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1)));
        assertTrue(page.contains("q=piano"));
        assertEquals("piano", ((SearchEditText) activity.findViewById(R.id.edtSearch)).getEditText().getText().toString());
        assertEquals("Moonlight Piano Sonata", title(list(activity), 0));

        activity.onStop();
        MusicSearchActivity next = searchScreen();
        next.findViewById(R.id.btnHistory).performClick();
        PopupMenu saved = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("piano", saved.getMenu().getItem(0).getTitle().toString());
        assertEquals("guitar", saved.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void backClosesAnOpenSearchBarBeforeItLeaves() {
        MusicSearchActivity activity = searchScreen();
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySearch).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.laySearch).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyKeepsTheNewestFirstWithoutRepeatsUpToItsSizeAndHonoursAClearing() {
        Context context = RuntimeEnvironment.getApplication();
        SearchHistory history = new SearchHistory(3);
        history.loadHistory(context);
        // With size 3: a gives [a], b gives [b, a], the repeated a moves to the front as [a, b], c
        // gives [c, a, b], and d pushes out the oldest, giving [d, c, a].
        for (String words : new String[]{"a", "b", "a", "c", "d"}) history.search(words);
        assertEquals(Arrays.asList("d", "c", "a"), history.getHistory(context));
        history.saveHistory(context);
        // Loading with a smaller size keeps the newest entries that fit, so size 2 gives [d, c].
        SearchHistory loaded = new SearchHistory(2);
        loaded.loadHistory(context);
        assertEquals(Arrays.asList("d", "c"), loaded.getHistory(context));

        // as the settings screen clears it
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_saved_search_history), "[]")
                .putBoolean(context.getString(R.string.pref_key_clear_search_history), true).apply();
        // This instance still holds d, c, a in memory, yet after the clear flag its next search
        // leaves only e.
        history.search("e");
        assertEquals(Arrays.asList("e"), history.getHistory(context));
    }
}
