package com.nk.hdmusic.music_connect;

/**
 * One search result: the site's id, its title and its thumbnail's address. An item without an id
 * stands for the "load more" row.
 */
public class AudioItem {
    private String id;
    private String title;
    private String path;

    public AudioItem() {
    }

    public AudioItem(String id, String title, String path) {
        this.id = id;
        this.title = title;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
