package com.nk.hdmusic.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nk.hdmusic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The searches made, newest first, without repeats and at most size of them. They are saved as a
 * JSON string array under pref_key_saved_search_history. Once the settings screen has cleared the
 * history (pref_key_clear_search_history), what is held here is dropped too.
 */
public class SearchHistory {
    private final int size;
    private final ArrayList<String> history = new ArrayList<>();
    private Context context;

    public SearchHistory(int size) {
        this.size = size;
    }

    public void loadHistory(Context context) {
        history.clear();
        try {
            String[] saved = new Gson().fromJson(preferences(context).getString(
                    context.getString(R.string.pref_key_saved_search_history), null), String[].class);
            if (saved != null) history.addAll(Arrays.asList(saved).subList(0, Math.min(size, saved.length)));
        } catch (JsonSyntaxException e) {
            // an unreadable history starts afresh
        }
    }

    public void saveHistory(Context context) {
        preferences(context).edit()
                .putString(context.getString(R.string.pref_key_saved_search_history),
                        new Gson().toJson(history.toArray(new String[0]), String[].class))
                .apply();
    }

    /** Records a search as the newest. */
    public void search(String words) {
        if (context != null) preferences(context);
        history.remove(words);
        history.add(0, words);
        while (history.size() > size) history.remove(size);
    }

    public List<String> getHistory(Context context) {
        preferences(context);
        return new ArrayList<>(history);
    }

    /** The app's preferences, once a clearing that the settings screen asked for is taken up. */
    private SharedPreferences preferences(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String clear = context.getString(R.string.pref_key_clear_search_history);
        if (preferences.getBoolean(clear, false)) {
            history.clear();
            preferences.edit().putBoolean(clear, false).apply();
        }
        return preferences;
    }
}
