/*
 * Lists the audio files saved in the Music Downloader folder on external storage and lets the user
 * play, share or delete each one. onCreate scans the folder into items before building the
 * adapter, which holds that same list. getAdapterClick then installs the bind listener that fills
 * each row and wires its buttons. Row buttons resolve their index at click time, and each action
 * range-checks it against items. After a delete, the folder is rescanned and a fresh adapter and
 * listener are installed; a banner ad is added when a network is available.
 */
package com.nk.hdmusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.nk.hdmusic.MyApps;
import com.nk.hdmusic.R;
import com.nk.hdmusic.activity.MenuActivity;
import com.nk.hdmusic.music_android_util.classes.ActivityCompat;
import com.nk.hdmusic.music_android_util.view.WaitDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MusicDownloadActivity extends ActivityCompat {
    private static final String SIS_MAIN_DATA = "sis_main_data";

    private static final int RW_PERMISSIONS_REQUEST_CODE = 2135;


    private RecyclerView recView;

    private ArrayList<ModelClass> items = new ArrayList<>();

    private int requestRWDownloadIndex;

    private boolean isSearchOpen;

    private LinearLayoutManager layoutManager;

    private MusicDownloadAdapter adapter;

    private LinearLayout layTitle;
    private LinearLayout layButtons;

    private ImageView btnPlayer;
    private ImageView btnSettings;

    private WaitDialog waitDialog;

    @Override
    public void onPostResume() {
        super.onPostResume();


    }
    /**
     * Adds the banner only when online and when the ad container is still empty, so repeated calls
     * never stack a second AdView.
     */
    void addFBBannerAds()
    {

        linearAdsBanner = findViewById(R.id.linearAds);

        AdSettings.addTestDevice(MyApps.HASH_ID);

        if (isOnline() && linearAdsBanner.getChildCount() <= 0) {
            adView = new AdView(this, MyApps.ADS_FACEBOOK_BANNER_ID, AdSize.BANNER_HEIGHT_50);

            linearAdsBanner.addView(adView);
            adView.loadAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // A static reference to this activity, which other classes can reach; onDestroy clears it.
        setting_activity = this;
        if(isOnline())
        {
            try {
                loadBannerAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        empty_text = findViewById(R.id.empty_text);
        layButtons = findViewById(R.id.layButtons);
        layTitle = findViewById(R.id.layTitle);

        btnPlayer = findViewById(R.id.btnPlayer);

        recView = findViewById(R.id.recView);

        waitDialog = new WaitDialog(this);



        // This must run before the adapter is built, because the adapter keeps a reference to
        // items and reads its size for the row count.
        getAllAudioList();

        adapter = new MusicDownloadAdapter(this, items);

        btnSettings = findViewById(R.id.btnSettings);



        requestRWDownloadIndex = -1;

        // Needs the adapter created just above, both for its item count and to attach the bind
        // listener.
        getAdapterClick();

        layoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(layoutManager);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addItemDecoration(new DividerItemDecoration(recView.getContext(), DividerItemDecoration.VERTICAL));
        recView.setAdapter(adapter);


        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MusicDownloadActivity.this,MusicPlayerActivity.class));
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicDownloadActivity.this.startActivity(
                        new Intent(MusicDownloadActivity.this, MenuActivity.class));
            }
        });



    }
    public static Activity setting_activity;
    /**
     * Toggles the empty-list text from the current adapter's count and sets its bind listener. It
     * has to be called again for every new adapter, because the listener lives on the adapter
     * instance.
     */
    private void getAdapterClick() {
        if (adapter.getItemCount()<=0)
        {
            empty_text.setVisibility(View.VISIBLE);
        }
        else
            empty_text.setVisibility(View.GONE);
        adapter.setOnBindViewHolderListener(new MusicDownloadAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(final MusicDownloadAdapter.ViewHolder viewHolder, int position) {
                viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the holder at click time, not captured at bind
                        // time, because a recycled holder's position can change. It may be -1
                        // (RecyclerView.NO_POSITION), which the range checks in playFile,
                        // shareFile and deleteFile reject.
                        playFile(viewHolder.getAdapterPosition());
                    }
                });


                viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareFile(viewHolder.getAdapterPosition());
                    }
                });


                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Deletion waits for confirmation, and the position is resolved only when
                        // Yes is pressed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MusicDownloadActivity.this);
                        builder.setMessage("Do you want to delete this file?");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteFile(viewHolder.getAdapterPosition());
                                        dialog.cancel();
                                    }
                                });

                        builder.setNegativeButton(
                                "No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder.create().show();
                    }
                });

                viewHolder.txtName.setText(items.get(position).getStr_name());

            }
        });
    }
    /**
     * Hands the file to MusicPlayerActivity, with the path parsed as the intent data and the file
     * name as EXTRA_TEXT; nothing is sent if either is null.
     */
    private void playFile(int position) {
        if(position >= 0 && position < items.size()) {

            String strName = items.get(position).getStr_name();
            String strFilePath = items.get(position).getStr_path();

            if(strName != null && strFilePath != null) {

                Intent playIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                playIntent.setData(Uri.parse(strFilePath));
                playIntent.putExtra(Intent.EXTRA_TEXT, strName);
                startActivity(playIntent);
            }
        }
    }

    void shareFile(int position) {
        if(position >= 0 && position < items.size()) {

            String strName = items.get(position).getStr_name();
            String strFilePath = items.get(position).getStr_path();

            if(strName != null && strFilePath != null) {

                // getUriForFile maps the file to a content Uri under the authority made of the
                // package name plus .fileprovider, and throws if that authority or path is not
                // configured for a FileProvider.
                Uri uriFilePath = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(strFilePath));

                Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
                shareFileIntent.setType("audio/*");
                // Lets the app picked in the chooser read the content Uri without needing storage
                // permission of its own.
                shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareFileIntent.putExtra(Intent.EXTRA_STREAM, uriFilePath);
                startActivity(Intent.createChooser(shareFileIntent, "Share Sound File"));
            }
        }
    }

    /**
     * Removes the file, then rebuilds the list from disk. If the first delete leaves the file in
     * place, it retries on the canonical path. If the file still exists, it asks the context to
     * delete a file of the same name from the app's private files directory.
     */
    void deleteFile(int position) {
        if(position >= 0 && position < items.size()) {

            String strName = items.get(position).getStr_name();
            String strFilePath = items.get(position).getStr_path();

            if(strName != null && strFilePath != null) {

                Uri uri = Uri.fromFile(new File(strFilePath));

                // The stored path is a plain file path; Uri.fromFile gives it back through getPath.
                File file = new File(uri.getPath());
                file.delete();
                if(file.exists()){
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(file.exists()){
                        getApplicationContext().deleteFile(file.getName());
                    }
                }



                adapter.notifyDataSetChanged();

                // The rescan refills the same items list, and a new adapter is set on the view;
                // getAdapterClick then re-attaches the listener and updates the empty text.
                getAllAudioList();
                adapter = new MusicDownloadAdapter(this, items);
                recView.setAdapter(adapter);
                getAdapterClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance, so a newer
        // instance that already replaced it stays reachable.
        if(setting_activity == this) setting_activity = null;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens MenuActivity, and returning true consumes the event.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, MenuActivity.class));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

     /**
      * Clears items and refills it with the files directly in the folder whose extension is m4a,
      * mp3 or opus. Subdirectories are skipped, and the folder is created if it is missing.
      * Because the comparison uses getExt's lowercased result, a file named Song.MP3 is included.
      */
     public void getAllAudioList() {
        items.clear();
        File targetDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Music Downloader");
        targetDirectory.mkdirs();
        File[] files = targetDirectory.listFiles();
        // listFiles() yields null when the directory cannot be read
        if (files == null) {
            return;
        }
        for (File file : files) {
            if(file.isFile()){

                String extension=getExt(file.getAbsolutePath());

                if(extension!=null && (extension.equals("m4a")|| extension.equals("mp3")||extension.equals("opus"))){

                    items.add(new ModelClass(file.getName(), file.getAbsolutePath()));

                }
            }

        }
    }
    /**
     * Returns the lowercased text after the last dot in the whole path, or null when there is no
     * dot or the dot is the first character. For /x/Song.MP3 the dot is at index 7 and the result
     * is mp3. For /a.b/track the result is b/track, which matches no audio extension.
     */
    public String getExt(String fromPath)
    {
        String extension = null;
        int extensionSplit=fromPath.lastIndexOf(".");
        if(extensionSplit>0){
            extension=  fromPath.substring(++extensionSplit).toLowerCase();
        }
        return extension;
    }

    private void loadBannerAds() {
        if(isOnline())
        {
            addFBBannerAds();
        }
    }
    AdView adView;
    LinearLayout linearAdsBanner;
    TextView empty_text;

    /**
     * Reports whether an active network is connected or connecting; any exception from the lookup
     * counts as offline.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }
}
