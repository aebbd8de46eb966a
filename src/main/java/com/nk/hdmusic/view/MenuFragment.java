/*
 * Builds the settings screen from an XML preference resource and ties its items to the app's
 * default SharedPreferences. onCreatePreferences loads the resource first, because every
 * findPreference lookup depends on it. It then looks up the preferences by key and shows the
 * stored download directory, falling back to a Music Downloader folder on external storage.
 * Clearing the search history replaces the saved history with an empty JSON array and sets a flag
 * under the clear-history key.
 */
package com.nk.hdmusic.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.nk.hdmusic.R;
import com.nk.hdmusic.music_android_util.classes.ToastCompat;

import java.io.File;

public class MenuFragment extends PreferenceFragmentCompat {

    private SharedPreferences preferences;
    private Preference prefDownloadDir;
    private Preference prefAbout;
    private Preference prefDownloads;
    private CheckBoxPreference prefOpenWithInternalPlayer;
    private Preference prefClearSearchHistory;

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.menu_preferences);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        prefDownloadDir = findPreference(getString(R.string.pref_key_download_dir));
        prefAbout = findPreference(getString(R.string.pref_key_about));
        prefDownloads = findPreference(getString(R.string.pref_key_see_downloads));

        prefClearSearchHistory = findPreference(getString(R.string.pref_key_clear_search_history));
        prefOpenWithInternalPlayer = findPreference(getString(R.string.pref_key_open_with_internal_player));

        // The key is read through the context's getString; the default path is only a fallback
        // shown as a summary and is not written back.
        String dirStrPath = preferences.getString(
                getContext().getString(R.string.pref_key_download_dir),
                Environment.getExternalStorageDirectory() + File.separator + "Music Downloader");
        prefDownloads.setSummary(dirStrPath);

        preferences.getString(
                getString(R.string.pref_key_download_format),
                "MP3"
        );

        // preference onclick listeners
        prefClearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    // Gson turns the zero-length array into "[]", so the stored history stays
                    // valid JSON that reads back as an empty array rather than a missing value.
                    String[] empty = new String[0];
                    SharedPreferences.Editor shPrEditor = preferences.edit();
                    shPrEditor.putString(
                            getString(R.string.pref_key_saved_search_history),
                            new Gson().toJson(empty, String[].class));
                    shPrEditor.putBoolean(getString(R.string.pref_key_clear_search_history), true);
                    // apply writes both values together and asynchronously, so the click handler
                    // does not wait on disk.
                    shPrEditor.apply();
                    ToastCompat.showText(
                            getActivity().getApplicationContext(),
                            getString(R.string.search_history_cleared),
                            Toast.LENGTH_SHORT
                    );
                } catch (Exception e) {
                    // A failure while editing or showing the toast is logged with its stack trace
                    // and answered with a generic error toast.
                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                    ToastCompat.showText(
                            getActivity().getApplicationContext(),
                            getString(R.string.an_error_occurred),
                            Toast.LENGTH_SHORT
                    );
                }

                // Returning false reports the click as not consumed, so the Preference's own click
                // handling still runs.
                return false;
            }
        });
  }
}
