package com.nk.hdmusic.music_connect;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.nk.hdmusic.MyApps;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

/**
 * Searches the music site page by page through a WebView: it loads a search page, takes the
 * page's HTML from the WebView once loaded and reads the results from it. Each load reports one
 * outcome to the Callbacks, on the UI thread.
 */
public class SearchConnector {
    private static final String PAGE_HTML = "document.documentElement.outerHTML";

    private final WebView webView;
    private final Callbacks callbacks;
    private String words;
    private int page;
    private int loads;
    private boolean reported = true;
    private boolean canLoadMore;

    public SearchConnector(WebView webView, Callbacks callbacks, OnErrorListener onErrorListener) {
        this.webView = webView;
        this.callbacks = callbacks;
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    final int load = loads;
                    if (!reported) {
                        view.evaluateJavascript(PAGE_HTML, html -> {
                            if (load == loads) report(readResults(html));
                        });
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    report(null);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (request.isForMainFrame()) report(null);
                }
            });
        } catch (RuntimeException e) {
            onErrorListener.onError(new Exception("The WebView could not be set up: " + e.getMessage(), e));
        }
    }

    /** Searches the words, from their first page. */
    public void search(String words) {
        this.words = words;
        canLoadMore = false;
        load(1);
    }

    /** Loads the next page of the last search. */
    public void loadMore() {
        load(page + 1);
    }

    /** Whether another page may exist: the last page loaded held results. */
    public boolean canLoadMore() {
        return canLoadMore;
    }

    private void load(int page) {
        this.page = page;
        loads++;
        reported = false;
        webView.loadUrl(MyApps.site() + "/search?q=" + Uri.encode(words) + "&page=" + page);
    }

    /** The results in a page's HTML, as the WebView hands it over (a JSON string); null if none came. */
    private static ArrayList<AudioItem> readResults(String json) {
        String html;
        try {
            html = new Gson().fromJson(json, String.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (html == null) return null;
        ArrayList<AudioItem> results = new ArrayList<>();
        for (Element link : Jsoup.parse(html).select("div.h-box p a")) {
            String href = link.attr("href");
            int at = href.indexOf("watch?v=");
            if (at >= 0) {
                String id = href.substring(at + "watch?v=".length());
                results.add(new AudioItem(id, link.text(), MyApps.site() + "/vi/" + id + "/mqdefault.jpg"));
            }
        }
        return results;
    }

    /** Reports the outcome of the current load once; null results mean the load failed. */
    private void report(ArrayList<AudioItem> results) {
        if (reported) return;
        reported = true;
        boolean firstPage = page == 1;
        if (results == null) {
            if (firstPage) {
                callbacks.onSearchError();
            } else {
                page--;
                callbacks.onLoadMoreError();
            }
        } else if (results.isEmpty()) {
            canLoadMore = false;
            if (firstPage) callbacks.onNoResultsFound(); else callbacks.onNoMoreResults();
        } else {
            canLoadMore = true;
            if (firstPage) callbacks.onSearchComplete(results); else callbacks.onLoadMoreComplete(results);
        }
    }

    public interface Callbacks {
        void onSearchComplete(ArrayList<AudioItem> results);

        void onSearchError();

        void onNoResultsFound();

        void onLoadMoreComplete(ArrayList<AudioItem> results);

        void onLoadMoreError();

        void onNoMoreResults();
    }

    /** The same outcomes, as the screen's retry scraper reports them. */
    public interface Callbacks2 extends Callbacks {
    }

    public interface OnErrorListener {
        void onError(Exception e);
    }
}
