/*
 * Holds two lists of seven-column price rows, plus updated and note strings, in static volatile
 * fields that parse fills from JSON text. load runs its body once per process: it passes parse to
 * RemoteJson for the local prices.json, marks itself loaded, then starts a remote fetch with the
 * same parser. fetchRemote can be called again later with an optional completion callback. parse
 * replaces the fields only when at least one list has rows, so empty or malformed input keeps the
 * previous data.
 */
package com.zenrevo.jin.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 价格数据：spot / ent 两组，每行 7 个字段。
 * 首次读本地 prices.json，再后台拉取远端更新。
 */
public final class PricesRepo {

    public static final String FILE = "prices.json";

    public static volatile String updated = "";
    public static volatile String note = "";
    /**
     * parse assigns new lists whole rather than editing these, so a reader holding an old
     * reference still sees a complete list.
     */
    public static volatile List<String[]> spot = new ArrayList<>();
    public static volatile List<String[]> ent = new ArrayList<>();

    private static boolean loaded;

    public static synchronized void load(Context c) {
        if (loaded) return;
        RemoteJson.loadLocal(c, FILE, PricesRepo::parse);
        loaded = true;
        fetchRemote(c, null);
    }

    public static void fetchRemote(Context c, Runnable onDone) {
        RemoteJson.fetch(c, FILE, PricesRepo::parse, ok -> {
            if (onDone != null) onDone.run();
        });
    }

    static boolean parse(String s) {
        try {
            JSONObject o = new JSONObject(s);
            List<String[]> sp = rows(o.optJSONArray("spot"));
            List<String[]> en = rows(o.optJSONArray("ent"));
            if (sp.isEmpty() && en.isEmpty()) return false;
            updated = o.optString("updated");
            note = o.optString("note");
            spot = sp;
            ent = en;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<String[]> rows(JSONArray a) {
        List<String[]> l = new ArrayList<>();
        if (a == null) return l;
        for (int i = 0; i < a.length(); i++) {
            JSONArray r = a.optJSONArray(i);
            if (r == null) continue;
            // Each row becomes exactly seven strings: ["a",1] gives "a", "1" and five empty
            // strings, extra columns are dropped, and non-array entries are skipped.
            String[] s = new String[7];
            for (int j = 0; j < 7; j++) s[j] = r.optString(j, "");
            l.add(s);
        }
        return l;
    }
}
