/*
 * Searches for audio tracks, lists them in a RecyclerView, and lets the user play or download each
 * result. onCreate builds a SearchConnector around the layout's WebView; its callbacks refill the
 * shared items list on the UI thread and append a sentinel loadMoreItem, whose null id makes the
 * binder draw a "load more" row. The retry button takes a second path: an AsyncTask fetches and
 * parses an HTML results page with Jsoup, then reports through a separate callback set that fills
 * the same list. Playing resolves a stream URL through M4AAudioConnector and opens
 * MusicPlayerActivity. Downloading checks storage permissions, keeps the row index across the
 * permission prompt, and opens a bottom sheet whose format buttons store the format and start
 * DownloadService.
 */
package com.nk.hdmusic.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nk.hdmusic.MyApps;
import com.nk.hdmusic.R;
import com.nk.hdmusic.activity.MenuActivity;
import com.nk.hdmusic.data.SearchHistory;
import com.nk.hdmusic.music_android_util.AppUtil;
import com.nk.hdmusic.music_android_util.ConnectUtil;
import com.nk.hdmusic.music_android_util.IntentUtil;
import com.nk.hdmusic.music_android_util.classes.ActivityCompat;
import com.nk.hdmusic.music_android_util.classes.ToastCompat;
import com.nk.hdmusic.music_android_util.view.SearchEditText;
import com.nk.hdmusic.music_android_util.view.ViewPopupMenu;
import com.nk.hdmusic.music_android_util.view.WaitDialog;
import com.nk.hdmusic.music_connect.AudioConnector;
import com.nk.hdmusic.music_connect.AudioItem;
import com.nk.hdmusic.music_connect.M4AAudioConnector;
import com.nk.hdmusic.music_connect.SearchConnector;
import com.nk.hdmusic.music_download_hls.jidownloads.DownloadService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MusicSearchActivity extends ActivityCompat {

    /**
     * Passed to AppUtil.requestRWPermissions and compared in onRequestPermissionsResult, so a
     * permission result is only acted on when both sides use this same constant.
     */
    private static final int RW_PERMISSIONS_REQUEST_CODE = 2135;

    WaitDialog waitDialog;
    SearchConnector searchConnector;
    /**
     * Callback set used only by the retry path (searchInvidio). Unlike the connector's callbacks
     * it never adds or removes the load-more sentinel, so results from this path show no "load
     * more" row.
     */
    SearchConnector.Callbacks2 callbacks;
    private SharedPreferences preferences;
    private SearchEditText edtSearch;
    private ImageView btnSearch;
    private ImageView btnHistory;
    private LinearLayout laySearch;
    private LinearLayout layTitle;
    private LinearLayout layButtons;
    private ImageView btnPlayer;
    private ImageView btnSettings;
    private RecyclerView recView;
    private TubeItemAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list of the adapter, shared by both callback sets and the row binder. Every mutation
     * here runs on the UI thread, through runOnUiThreadCompat or inside view listeners, and each
     * one is followed by notifyDataSetChanged.
     */
    private ArrayList<AudioItem> items;
    private TextView txtRecHolder;
    private boolean isSearchOpen;
    private ViewPopupMenu popupMenuHistory;
    private SearchHistory searchHistory;
    private String currentSearch;
    /**
     * Sentinel row. The binder treats any item whose getId() returns null as the "load more" row.
     * It is removed by identity before new results are appended, so there is at most one copy, and
     * it is always the last item.
     */
    public AudioItem loadMoreItem;
    /**
     * Adapter position of a download that is waiting on a permission prompt. The value -1 means
     * nothing is pending. It is set before permissions are requested and reset to -1 when they are
     * denied.
     */
    int requestRWDownloadIndex;
    private LinearLayout adView;
    private static final String SIS_MAIN_DATA = "sis_main_data";
    /**
     * Static reference to the most recently created instance. onDestroy clears it only while it
     * still points at the instance being destroyed, so a newer instance keeps its reference.
     */
    public static Activity setting_activity;
    Button retryBtn;
    /**
     * Last query submitted through the search field or the history popup. The retry button reruns
     * this query.
     */
    String main_search_str;
    RelativeLayout adsLayout;
    LinearLayout linearAdsBanner;
    LinearLayout linearAdsBannerNative;
    AdView adFBView;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdLayout;


    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Reports true when the active network is connected or still connecting. A null network gives
     * false, and so does any exception from the system service, so callers never need their own
     * try block.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds ad request extras with the key "npa" set to "1".
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }


    /**
     * Adds at most one banner: the child-count check skips creation when the container already
     * holds a view, so repeated calls do not stack banners or start duplicate loads.
     */
    void addFBBannerAds() {
        linearAdsBanner = findViewById(R.id.linearAdsz);
        // The test-device hash is registered with the ads SDK before the banner is created and
        // loaded.
        AdSettings.addTestDevice(MyApps.HASH_ID);
        if (isOnline()) {
            if (linearAdsBanner.getChildCount() <= 0) {
                adFBView = new AdView(MusicSearchActivity.this, MyApps.ADS_FACEBOOK_BANNER_ID, AdSize.BANNER_HEIGHT_50);
                linearAdsBanner.addView(adFBView);
                adFBView.loadAd();
            }
        }
    }


    private void loadBannerAds() {
        if (isOnline()) addFBBannerAds();
    }


    /**
     * Order matters here. Views, the adapter and the history are set up before the connector and
     * the listeners that read them. The adapter is created around the same items instance that the
     * callbacks later mutate, so clearing or adding items is enough to change what the list shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_music);

        setting_activity = this;

        // Ad loading is wrapped in a try block so that an ad failure cannot abort the rest of
        // onCreate and leave the views unbound.
        if (isOnline()) {
            try {
                loadBannerAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        retryBtn = findViewById(R.id.btn_retry);
        edtSearch = findViewById(R.id.edtSearch);
        btnSearch = findViewById(R.id.btnSearch);
        btnHistory = findViewById(R.id.btnHistory);
        layButtons = findViewById(R.id.layButtons);
        laySearch = findViewById(R.id.laySearch);
        layTitle = findViewById(R.id.layTitle);
        btnPlayer = findViewById(R.id.btnPlayer);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        waitDialog = new WaitDialog(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        recView = findViewById(R.id.recView);
        items = new ArrayList<>();
        adapter = new TubeItemAdapter(this, items);
        btnSettings = findViewById(R.id.btnSettings);
        loadMoreItem = new AudioItem();
        // Starts with no pending download.
        requestRWDownloadIndex = -1;
        searchHistory = new SearchHistory(50);
        // History is loaded before the popup listener below reads it, and it is saved back in
        // onStop.
        searchHistory.loadHistory(getApplicationContext());

        // The connector takes the layout's WebView, a result callback set and an initialization
        // error handler. Results can arrive off the UI thread, which is why each callback body is
        // posted with runOnUiThreadCompat.
        searchConnector = new SearchConnector(
                findViewById(R.id.webView),
                new SearchConnector.Callbacks() {
                    @Override
                    public void onSearchComplete(ArrayList<AudioItem> results) {
                        runOnUiThreadCompat(() -> {
                            // A fresh search replaces the whole list: scroll to the top, clear,
                            // add the results, then append the sentinel only if the connector
                            // reports that more pages exist.
                            recView.scrollToPosition(0);
                            items.clear();
                            items.addAll(results);
                            if (searchConnector.canLoadMore()) {
                                items.add(loadMoreItem);
                            }
                            adapter.notifyDataSetChanged();
                            txtRecHolder.setVisibility(View.GONE);
                            waitDialog.dismiss();
                            // A successful result hides the retry button that an earlier error or
                            // empty search made visible.
                            if (retryBtn.getVisibility() == View.VISIBLE) {
                                retryBtn.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSearchError() {
                        runOnUiThreadCompat(() -> {
                            // The placeholder text and the retry button inside this block appear
                            // only when the list is empty. If results are already on screen they
                            // stay visible, and the toast below is the only notice.
                            if (items.size() == 0) {
                                txtRecHolder.setText(getString(R.string.an_error_occurred_try_again));
                                txtRecHolder.setVisibility(View.VISIBLE);
                                retryBtn.setVisibility(View.VISIBLE);
                            }
                            waitDialog.dismiss();
                            retryBtn.setVisibility(View.VISIBLE);
                            ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);

                        });
                    }

                    @Override
                    public void onNoResultsFound() {
                        runOnUiThreadCompat(() -> {
                            if (items.size() == 0) {
                                txtRecHolder.setText(getString(R.string.no_results_found));
                                txtRecHolder.setVisibility(View.VISIBLE);
                                retryBtn.setVisibility(View.VISIBLE);
                            }
                            waitDialog.dismiss();
                            ToastCompat.showText(getApplicationContext(), getString(R.string.no_results_found), Toast.LENGTH_LONG);
                            retryBtn.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onLoadMoreComplete(ArrayList<AudioItem> results) {
                        runOnUiThreadCompat(() -> {
                            // The sentinel is removed first so that new results land before it,
                            // and it is then re-added at the end. Example: 20 results plus the
                            // sentinel is 21 items; removing gives 20, adding 20 gives 40,
                            // re-adding gives 41.
                            items.remove(loadMoreItem);
                            items.addAll(results);
                            if (searchConnector.canLoadMore()) {
                                items.add(loadMoreItem);
                            }
                            adapter.notifyDataSetChanged();
                            waitDialog.dismiss();
                            if (retryBtn.getVisibility() == View.VISIBLE) {
                                retryBtn.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onLoadMoreError() {
                        runOnUiThreadCompat(() -> {
                            waitDialog.dismiss();
                            ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                            if (retryBtn.getVisibility() == View.VISIBLE) {
                                retryBtn.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onNoMoreResults() {
                        runOnUiThreadCompat(() -> {
                            // When the connector has no further pages, dropping the sentinel
                            // removes the "load more" row, so no further load requests can be made
                            // from the list.
                            items.remove(loadMoreItem);
                            adapter.notifyDataSetChanged();
                            waitDialog.dismiss();
                            if (retryBtn.getVisibility() == View.VISIBLE) {
                                retryBtn.setVisibility(View.GONE);
                            }
                            ToastCompat.showText(getApplicationContext(), getString(R.string.no_more_results), Toast.LENGTH_LONG);
                        });
                    }
                },
                e -> {
                    // Handles failures while the connector is being set up. String.valueOf turns a
                    // null message into the text "null", so the check cannot throw. A message that
                    // mentions WebView, in either spelling, sends the user to the store page for
                    // the WebView package. In both branches the activity then finishes.
                    Log.e(SearchConnector.class.getName(), Log.getStackTraceString(e));
                    if (String.valueOf(e.getMessage()).contains("WebView") || String.valueOf(e.getMessage()).contains("webview")) {
                        ToastCompat.showText(getApplicationContext(), getString(R.string.webview_init_error), Toast.LENGTH_LONG);
                        IntentUtil.intentGooglePlay(getApplicationContext(), getString(R.string.webview_package_name));
                    } else {
                        ToastCompat.showText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                    }
                    finish();
                }
        );

        // Mirrors the connector callbacks, but without the sentinel. onSearchComplete shows only
        // the results, and onLoadMoreComplete simply appends.
        callbacks = new SearchConnector.Callbacks2() {
            @Override
            public void onSearchComplete(ArrayList<AudioItem> results) {
                runOnUiThreadCompat(() -> {
                    recView.scrollToPosition(0);
                    items.clear();
                    items.addAll(results);
                    adapter.notifyDataSetChanged();
                    txtRecHolder.setVisibility(View.GONE);
                    waitDialog.dismiss();
                    if (retryBtn.getVisibility() == View.VISIBLE) {
                        retryBtn.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSearchError() {
                runOnUiThreadCompat(() -> {
                    if (items.size() == 0) {
                        txtRecHolder.setText(getString(R.string.an_error_occurred_try_again));
                        txtRecHolder.setVisibility(View.VISIBLE);
                        retryBtn.setVisibility(View.VISIBLE);
                    }
                    waitDialog.dismiss();
                    retryBtn.setVisibility(View.VISIBLE);
                    ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);

                });
            }

            @Override
            public void onNoResultsFound() {
                runOnUiThreadCompat(() -> {
                    if (items.size() == 0) {
                        txtRecHolder.setText(getString(R.string.no_results_found));
                        txtRecHolder.setVisibility(View.VISIBLE);
                        retryBtn.setVisibility(View.VISIBLE);
                    }
                    waitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_results_found), Toast.LENGTH_LONG);
                    retryBtn.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onLoadMoreComplete(ArrayList<AudioItem> results) {
                runOnUiThreadCompat(() -> {
                    items.addAll(results);
                    adapter.notifyDataSetChanged();
                    waitDialog.dismiss();
                    if (retryBtn.getVisibility() == View.VISIBLE) {
                        retryBtn.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onLoadMoreError() {
                runOnUiThreadCompat(() -> {
                    waitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                    if (retryBtn.getVisibility() == View.VISIBLE) {
                        retryBtn.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onNoMoreResults() {
                runOnUiThreadCompat(() -> {
                    waitDialog.dismiss();
                    if (retryBtn.getVisibility() == View.VISIBLE) {
                        retryBtn.setVisibility(View.GONE);
                    }
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_more_results), Toast.LENGTH_LONG);
                });
            }
        };

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryBtn.setVisibility(View.GONE);
                // Reruns the last submitted query through the HTML fetch path, not through the
                // connector.
                retry_search(main_search_str);
            }
        });


        // bind each search result row (or the "load more" row)
        adapter.setOnBindViewHolderListener((holder, position) -> {
            // The row type is chosen by a null id, which is how the loadMoreItem sentinel is
            // recognized. For that row the item layout is hidden and the "load more" text gets its
            // click listener.
            if (items.get(holder.getAdapterPosition()).getId() == null) {
                holder.layItem.setVisibility(View.GONE);
                holder.layLoadMore.setVisibility(View.VISIBLE);
                holder.txtLoadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loading more is guarded by canLoadMore. The wait dialog shown here is
                        // dismissed by whichever load-more callback the connector fires.
                        if (searchConnector.canLoadMore()) {
                            waitDialog.show();
                            searchConnector.loadMore();
                        }
                    }
                });
            } else {
                holder.layItem.setVisibility(View.VISIBLE);
                holder.layLoadMore.setVisibility(View.GONE);
            }
            // The position is read at click time, not at bind time, so the listener follows rows
            // that have moved. A position of -1 (no position) is rejected by the range check in
            // downloadFile.
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtil.hasRWPermissions(MusicSearchActivity.this)) {
                        downloadFile(holder.getAdapterPosition());
                    } else {
                        // The index is stored so that onRequestPermissionsResult can resume this
                        // download after the user grants storage access.
                        requestRWDownloadIndex = holder.getAdapterPosition();
                        AppUtil.requestRWPermissions(MusicSearchActivity.this, RW_PERMISSIONS_REQUEST_CODE);
                    }
                }
            });
            // playFile repeats the range and null-id checks, so a click on a stale or sentinel row
            // does nothing.
            holder.btnPlay.setOnClickListener(v -> playFile(holder.getAdapterPosition()));
            holder.txtName.setText(items.get(position).getTitle());

            // Picasso loads the item's path as the thumbnail into the row's image view.
            Picasso.get().load(items.get(position).getPath()).into(holder.thumbImg);


        });

        // Vertical list with default item animations and a divider between rows. The adapter is
        // attached last, after its layout manager is in place.
        layoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(layoutManager);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addItemDecoration(new DividerItemDecoration(recView.getContext(), DividerItemDecoration.VERTICAL));
        recView.setAdapter(adapter);

        edtSearch.getEditText().setHint(getString(R.string.keywords));
        edtSearch.setOnQueryTextListener(new SearchEditText.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String string_main_search) {
                // An empty submission returns false and does nothing. A non-empty one starts the
                // search, remembers the query for retry, and records it in the history.
                if (string_main_search.length() > 0) {
                    search(string_main_search);
                    main_search_str = string_main_search;
                    searchHistory.search(string_main_search);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onQueryTextChange(String newText) {

            }
        });

        // Opening the search bar hides the title and buttons. The bar closes again in search()
        // once the connection check succeeds, or through the back key.
        btnSearch.setOnClickListener(v -> openSearchView());

        btnPlayer.setOnClickListener(v -> startActivity(new Intent(MusicSearchActivity.this, MusicPlayerActivity.class)));

        btnSettings.setOnClickListener(v -> startActivity(new Intent(MusicSearchActivity.this, MenuActivity.class)));

        // create a new popup menu
        popupMenuHistory = new ViewPopupMenu(MusicSearchActivity.this, btnHistory);
        // The menu is rebuilt from the current history each time it is about to open. Returning
        // true shows it; returning false suppresses it and shows a toast instead, so an empty
        // popup never appears.
        popupMenuHistory.setOnShowPopupMenuListener(menu -> {
            List<String> history = searchHistory.getHistory(MusicSearchActivity.this);
            if (history.size() > 0) {
                menu.getMenu().clear();
                // update the menu entries
                for (int i = 0; i < history.size(); i++) {
                    menu.getMenu().add(history.get(i));
                }
                // show the new menu
                return true;
            } else {
                // don't show the history as it's not available
                ToastCompat.showText(getApplicationContext(), getString(R.string.no_search_history_available), Toast.LENGTH_SHORT);
                return false;
            }
        });
        // Choosing a history entry puts it into the field and then follows the same three steps as
        // a typed submission.
        popupMenuHistory.setOnMenuItemClickListener(item -> {
            String string = String.valueOf(item.getTitle());
            edtSearch.getEditText().setText(string);
            search(string);
            main_search_str = string;
            searchHistory.search(string);
            return true;
        });
    }

    /**
     * Shows the wait dialog, then checks connectivity with a limit of 10000 and handles the answer
     * on the UI thread. When connected, the connector search starts, the old list is cleared and
     * the search bar closes; the dialog stays up until a connector callback dismisses it. When not
     * connected, the dialog is dismissed here and a toast explains why.
     */
    private void search(String text) {
        waitDialog.show();
        ConnectUtil.checkInternetConnection(
                10000, isConnected -> runOnUiThreadCompat(() -> {
                    if (isConnected) {
                        searchConnector.search(text);
                        currentSearch = text;
                        items.clear();
                        adapter.notifyDataSetChanged();
                        txtRecHolder.setVisibility(View.GONE);
                        closeSearchView();
                    } else {
                        waitDialog.dismiss();
                        ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                    }
                }));
    }

    /**
     * Ignores indexes outside the list, such as -1 or a position that went stale after the list
     * changed. It also ignores items without a title or id, which covers the sentinel row.
     */
    final void downloadFile(int index) {
        if (index >= 0 && index < items.size()) {
            String title = items.get(index).getTitle();
            String id = items.get(index).getId();
            if (title != null && id != null) {
                showBottomDownloadDialog(title, id);
            }
        }
    }

    /**
     * Shows the sheet's ad area only while a network is reported. Any exception, such as a missing
     * view, is printed instead of thrown. Afterwards it looks up the native ad container inside
     * the sheet.
     */
    private void refreshAd(BottomSheetDialog bottomdialog) {
        RelativeLayout relativeLayout = bottomdialog.findViewById(R.id.ad_layout);
        try {
            if (isOnline()) {
                relativeLayout.setVisibility(View.VISIBLE);

            } else {
                relativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        linearAdsBannerNative = bottomdialog.findViewById(R.id.linearAdsNative);
    }


    private void loadNativeBannerAd(BottomSheetDialog bottomdialog) {
        showNativeBanner(bottomdialog);
    }


    /**
     * Loads a native banner into the given bottom sheet. Each call replaces the nativeBannerAd
     * field, and the load listener renders an ad only if it is still the one held in that field.
     */
    public void showNativeBanner(BottomSheetDialog bottomdialog) {
        AdSettings.addTestDevice(MyApps.HASH_ID);
        adsLayout = bottomdialog.findViewById(R.id.ad_layout);
        nativeBannerAd = new NativeBannerAd(this, MyApps.ADS_FACEBOOK_NATIVE_BANNER_ID);
        nativeBannerAd.loadAd(
                (NativeAdBase.NativeLoadAdConfig) nativeBannerAd.buildLoadAdConfig()
                        .withAdListener(new NativeAdListener() {
                            @Override
                            public void onMediaDownloaded(Ad ad) {
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                // An ad whose load finishes after a newer ad has replaced the
                                // field is stale. In that case the ad area is hidden instead of
                                // showing the wrong ad.
                                if (nativeBannerAd == null || nativeBannerAd != ad) {

                                    adsLayout.setVisibility(View.GONE);
                                    return;
                                }

                                adsLayout.setVisibility(View.VISIBLE);
                                inflateAd(nativeBannerAd, bottomdialog);
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                            }
                        }));
    }

    /**
     * Unregisters any earlier view binding before building a new one. The ad layout is inflated
     * without attaching (false) and then added explicitly to the container found in this sheet.
     */
    private void inflateAd(NativeBannerAd nativeBannerAd, BottomSheetDialog bottomdialog) {
        nativeBannerAd.unregisterView();
        nativeAdLayout = bottomdialog.findViewById(R.id.native_banner_ad_container);
        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, nativeAdLayout, false);
        nativeAdLayout.addView(adView);
        // Add the AdOptionsView
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, nativeAdLayout);
        // The options container is emptied first, so the options view is always the only child, at
        // index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        // Create native UI using the ad metadata.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are registered as clickable. The icon view
        // is passed separately as the media view.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(
                adView,
                nativeAdIconView,
                clickableViews);
    }

    /**
     * The sheet is shown before the native ad starts loading into it. Each of the three buttons
     * stores its format under pref_key_download_format and then starts DownloadService as a
     * foreground service. The intent itself carries the action, the item id as "ds_url", the title
     * as the file name, and the destination folder, but not the format.
     */
    private void showBottomDownloadDialog(String title, String id) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_video_download);
        bottomSheetDialog.show();
        loadNativeBannerAd(bottomSheetDialog);
        Button m4a = bottomSheetDialog.findViewById(R.id.btn_m4a);
        Button mp3 = bottomSheetDialog.findViewById(R.id.btn_mp3);
        Button opus = bottomSheetDialog.findViewById(R.id.btn_opus);
        m4a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // reader in the same process sees the new format even before the write finishes.
                editor.putString(getString(R.string.pref_key_download_format), "M4A");
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.putExtra("ds_action", "action_download");
                intent.putExtra("ds_url", id);
                intent.putExtra("ds_filename", title);
                // The destination is the stored download folder. When none is stored, it defaults
                // to a "Music Downloader" folder on external storage.
                intent.putExtra("ds_dest_dir", preferences.getString(getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + "Music Downloader"));
                ContextCompat.startForegroundService(MusicSearchActivity.this, intent);
                bottomSheetDialog.dismiss();
            }
        });
        mp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_download_format), "MP3");
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.putExtra("ds_action", "action_download");
                intent.putExtra("ds_url", id);
                intent.putExtra("ds_filename", title);
                intent.putExtra("ds_dest_dir", preferences.getString(getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + "Music Downloader"));
                ContextCompat.startForegroundService(getApplicationContext(), intent);
                bottomSheetDialog.dismiss();

            }
        });

        opus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_download_format), "OPUS");
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.putExtra("ds_action", "action_download");
                intent.putExtra("ds_url", id);
                intent.putExtra("ds_filename", title);
                intent.putExtra("ds_dest_dir", preferences.getString(getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + "Music Downloader"));
                ContextCompat.startForegroundService(getApplicationContext(), intent);

                bottomSheetDialog.dismiss();
            }
        });

    }

    /**
     * Like downloadFile, this skips out-of-range indexes and items without a title or id. Unlike
     * search(), the connectivity answer is not posted to the UI thread, so each UI change below is
     * posted explicitly with runOnUiThreadCompat.
     */
    private void playFile(int index) {
        if (index >= 0 && index < items.size()) {
            final String title = items.get(index).getTitle();
            final String id = items.get(index).getId();
            if (title != null && id != null) {
                waitDialog.show();
                ConnectUtil.checkInternetConnection(
                        10000, isConnected -> {
                            if (isConnected) {
                                // Resolves a playable URL for the item id. On success the dialog
                                // is dismissed on the UI thread and the player opens with the URL
                                // as its data and the title as EXTRA_TEXT.
                                M4AAudioConnector.tryConnectAudio(id, new AudioConnector.OnConnectionCompleteListener() {
                                    @Override
                                    public void onConnectionSuccess(String url) {
                                        runOnUiThreadCompat(new Runnable() {
                                            @Override
                                            public void run() {
                                                waitDialog.dismiss();
                                            }
                                        });
                                        Intent intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                                        intent.setData(Uri.parse(url));
                                        intent.putExtra(Intent.EXTRA_TEXT, title);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onConnectionError(Exception err) {
                                        // The null check on the message prevents an exception when
                                        // the message is missing. A WebView-related failure shows
                                        // a specific toast and opens the store page for the
                                        // WebView package; any other failure shows a short generic
                                        // toast. Both paths log the stack trace and dismiss the
                                        // dialog.
                                        if (err.getMessage() != null && err.getMessage().contains("WebView")) {
                                            Log.e(MusicSearchActivity.class.getName(), Log.getStackTraceString(err));
                                            runOnUiThreadCompat(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastCompat.showText(getApplicationContext(), getString(R.string.webview_not_found_error), Toast.LENGTH_LONG);
                                                    waitDialog.dismiss();
                                                }
                                            });
                                            IntentUtil.intentGooglePlay(getApplicationContext(), getString(R.string.webview_package_name));
                                        } else {
                                            Log.e(MusicSearchActivity.class.getName(), Log.getStackTraceString(err));
                                            runOnUiThreadCompat(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_SHORT);
                                                    waitDialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Offline: the dialog is dismissed and a toast is shown; no
                                // connection attempt is made.
                                runOnUiThreadCompat(new Runnable() {
                                    @Override
                                    public void run() {
                                        waitDialog.dismiss();
                                        ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        });

            }
        }
    }

    /**
     * Reverses openSearchView: the search field closes, the title and buttons reappear, and the
     * search bar is hidden.
     */
    private void closeSearchView() {
        edtSearch.close();
        layTitle.setVisibility(View.VISIBLE);
        layButtons.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);
        isSearchOpen = false;
    }

    private void openSearchView() {
        layTitle.setVisibility(View.GONE);
        layButtons.setVisibility(View.GONE);
        laySearch.setVisibility(View.VISIBLE);
        edtSearch.open();
        // Puts the cursor after any text already in the field, so the user can continue a previous
        // query.
        edtSearch.getEditText().setSelection(edtSearch.getEditText().getText().length());
        isSearchOpen = true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar. Only when the bar is hidden does it fall through
        // to the default behaviour.
        if (laySearch.getVisibility() == View.VISIBLE) {
            closeSearchView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // History is saved each time the activity stops, so queries recorded while it was visible
        // are persisted even if it is later destroyed without another callback.
        searchHistory.saveHistory(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if no newer instance has replaced it.
        if (setting_activity == this) setting_activity = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens the same MenuActivity as the settings button, and
            // returning true consumes the key.
            case KeyEvent.KEYCODE_MENU:
                startActivity(new Intent(MusicSearchActivity.this, MenuActivity.class));
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is checked. An empty result, which happens when the
        // prompt is cancelled, fails the length check and falls to the else branch, dropping the
        // pending download.
        if (requestCode == RW_PERMISSIONS_REQUEST_CODE &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // call download file again after obtaining read & write permissions
            if (requestRWDownloadIndex >= 0 && requestRWDownloadIndex < items.size()) {
                downloadFile(requestRWDownloadIndex);
            }
        } else {
            // invalidate the pending download index
            requestRWDownloadIndex = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
    }


    /**
     * Same flow as search(), but the fetch goes through tryagain_search. It does not touch
     * currentSearch or the history, and it closes the search bar once connected.
     */
    private void retry_search(String text) {
        waitDialog.show();
        ConnectUtil.checkInternetConnection(
                10000, isConnected -> runOnUiThreadCompat(() -> {
                    if (isConnected) {
                        tryagain_search(text);
                        items.clear();
                        adapter.notifyDataSetChanged();
                        txtRecHolder.setVisibility(View.GONE);
                        closeSearchView();
                    } else {
                        waitDialog.dismiss();
                        ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                    }
                }));
    }

    private void tryagain_search(String text) {
        // Starts the HTML fetch for the query, asking for page "1".
        new searchInvidio(callbacks).execute(text, String.valueOf(1));
    }

    /**
     * Fetches one results page in doInBackground and reports through the given Callbacks2 from the
     * background thread. Those callbacks post their UI work themselves, which is why onPostExecute
     * adds nothing and the returned value is always null.
     */
    private class searchInvidio extends AsyncTask<String, Void, String> {
        final StringBuilder builder = new StringBuilder();
        SearchConnector.Callbacks2 searchCallbacks;

        public searchInvidio(SearchConnector.Callbacks2 callbacks) {
            searchCallbacks = callbacks;
        }

        @Override
        public String doInBackground(String... params) {
            String url = "";
            try {
                // Base64-decodes the search address template as UTF-8. If decoding fails, url
                // stays empty.
                url = new String(Base64.decode("aHR0cHM6Ly9pbnZpZGlvLnVzL3NlYXJjaD9xPQ==", Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The site part of the address comes from the hdmusic.site setting.
            url = MyApps.site() + url.substring(url.indexOf('/', url.indexOf("//") + 2));

            try {
                // The query with " music" is URL-encoded and followed by the page number. The
                // request times out after 15000 ms, and any IOException reports a search error.
                Document document = Jsoup.connect(url + Uri.encode(params[0] + " music") + "&page=" + params[1]).timeout(15000).userAgent("Mozila/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36").get();
                // Result links are the anchors inside paragraphs of each div.h-box block. The page
                // title is added to builder, followed by a newline.
                Elements divWrapper = document.select("div.h-box p a");
                builder.append(document.title()).append("\n");
                Iterator<Element> iterator = divWrapper.iterator();
                ArrayList<AudioItem> results = new ArrayList<>();
                while (iterator.hasNext()) {
                    Element element = iterator.next();
                    // Only links whose href contains "watch?v=" count as results; other anchors in
                    // those blocks are skipped.
                    if (element.attr("href").contains("watch?v=")) {
                        String title = element.text();
                        // Removes both the absolute and the relative watch prefix, so either form
                        // of href leaves just the id. Example: "/watch?v=abc" becomes "abc".
                        String videoID = element.attr("href").replace("https://invidio.us/watch?v=", "").replace("/watch?v=", "");
                        // The thumbnail address is built from the site and the video id alone.
                        String thumbUrl = MyApps.site() + "/vi/" + videoID + "/mqdefault.jpg";
                        results.add(new AudioItem(videoID, title, thumbUrl));
                    }
                }
                // Logs the number of parsed results at error level.
                Log.e("Music Array Size", String.valueOf(results.size()));
                // A page with no usable links is reported as a search error, not as "no results
                // found", so the list placeholder shows the error text and the retry button.
                if (results.size() == 0) {
                    searchCallbacks.onSearchError();
                } else {
                    searchCallbacks.onSearchComplete(results);
                }
            } catch (IOException e) {
                searchCallbacks.onSearchError();
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }
}
