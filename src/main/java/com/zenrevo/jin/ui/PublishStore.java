/*
 * Persists postings as a JSON array of string arrays under one key in private SharedPreferences.
 * add reads the current array and writes a new one with the item first and the old entries after
 * it, so load, which parses the stored array back into String arrays, returns them newest first.
 * Both public methods catch and ignore every exception.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lightweight local store for the user's own postings (供求发布), kept on-device in
 * SharedPreferences as a JSON array, newest first.
 */
public class PublishStore {
    private static final String KEY = "my_publish";

    /**
     * Returns an empty list when nothing is stored; if parsing fails partway, the rows parsed
     * before the failure are returned.
     */
    public static List<String[]> load(Context c) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONArray a = arr.getJSONArray(i);
                String[] s = new String[a.length()];
                for (int j = 0; j < a.length(); j++) s[j] = a.getString(j);
                out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void add(Context c, String[] item) {
        try {
            // Puts the new item first by building a fresh array and then copying the old entries
            // after it; apply saves asynchronously, and on any exception nothing is saved.
            JSONArray arr = new JSONArray(prefs(c).getString(KEY, "[]"));
            JSONArray n = new JSONArray();
            JSONArray a = new JSONArray();
            for (String s : item) a.put(s);
            n.put(a);
            for (int i = 0; i < arr.length(); i++) n.put(arr.get(i));
            prefs(c).edit().putString(KEY, n.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context c) {
        // Both methods go through this same preferences file and KEY, so load sees what add wrote.
        return c.getSharedPreferences("jhb", Context.MODE_PRIVATE);
    }
}
