/*
 * Immutable pair of two strings, both set once in the constructor and read back through two
 * getters.
 */
package com.nk.hdmusic.view;

/**
 * A downloaded file: its name and its path.
 */
public class ModelClass {
    private final String str_name;
    private final String str_path;

    public ModelClass(String str_name, String str_path) {
        this.str_name = str_name;
        this.str_path = str_path;
    }

    public String getStr_name() {
        return str_name;
    }

    public String getStr_path() {
        return str_path;
    }
}
