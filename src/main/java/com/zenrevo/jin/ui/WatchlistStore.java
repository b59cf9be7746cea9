package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The user's 自选 list of quote names, kept on-device in SharedPreferences as a JSON array in the
 * order they were starred.
 */
public class WatchlistStore {
    private static final String KEY = "watchlist";

    public static List<String> load(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean has(Context c, String name) {
        return load(c).contains(name);
    }

    public static int size(Context c) {
        return load(c).size();
    }

    /** Adds the name if absent, removes it otherwise; returns whether it is now starred. */
    public static boolean toggle(Context c, String name) {
        List<String> list = load(c);
        boolean on = !list.remove(name);
        if (on) list.add(name);
        prefs(c).edit().putString(KEY, new JSONArray(list).toString()).apply();
        return on;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("jhb", Context.MODE_PRIVATE);
    }
}
