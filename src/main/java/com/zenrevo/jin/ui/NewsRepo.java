/*
 * Keeps the news array in a static cache shared by all callers. On first use, load fills it from
 * local storage and starts a single remote fetch. Both paths hand the text to parse, which
 * replaces the cache only with a non-empty valid array. fill inflates one row per item, binds
 * title, meta and image, and opens NewsDetailActivity on tap.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.data.RemoteJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻数据仓库：读取本地 news.json 并渲染到列表容器。
 * 首次读取时拉取远端最新资讯。
 */
public final class NewsRepo {

    public static final String FILE = "news.json";
    /**
     * Volatile so that an assignment made by parse is visible to other threads.
     */
    private static volatile JSONArray data;
    /**
     * Read and set only inside synchronized load. It is set before the fetch starts, so load
     * starts at most one remote fetch.
     */
    private static boolean fetched;

    /** 读取（缓存）新闻 JSON；首次读时附带一次远端刷新 */
    public static synchronized JSONArray load(Context ctx) {
        // data is set only through parse. If local loading fails, data stays null, an empty array
        // is returned, and the next call tries again.
        if (data == null) RemoteJson.loadLocal(ctx, FILE, NewsRepo::parse);
        if (!fetched) { fetched = true; fetchRemote(ctx, null); }
        return data != null ? data : new JSONArray();
    }

    /** 后台拉取远端资讯，成功则更新数据，结束后回调。 */
    public static void fetchRemote(Context ctx, Runnable onUpdated) {
        RemoteJson.fetch(ctx, FILE, NewsRepo::parse, ok -> {
            // Runs the callback whether or not the fetch succeeded, so callers re-render either
            // way.
            if (onUpdated != null) onUpdated.run();
        });
    }

    static boolean parse(String json) {
        try {
            JSONArray a = new JSONArray(json);
            // An empty array is rejected, so an empty response never wipes existing news.
            if (a.length() == 0) return false;
            data = a;
            return true;
        } catch (Exception e) { return false; }
    }

    /** 把前 limit 条新闻（<=0 表示全部）渲染到容器中 */
    public static void fill(LayoutInflater li, ViewGroup container, int limit) {
        JSONArray arr = load(container.getContext());
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            if (n != null) items.add(n);
        }
        fill(li, container, items, limit);
    }

    /** 渲染指定列表（分类过滤后的结果），limit<=0 为全部 */
    public static void fill(LayoutInflater li, ViewGroup container,
                            List<JSONObject> news, int limit) {
        Context ctx = container.getContext();
        int n = news.size();
        // Example: limit 3 renders 3 of 10 items, but both of 2 items. A limit of 0 or less
        // renders all.
        if (limit > 0) n = Math.min(limit, n);
        for (int i = 0; i < n; i++) {
            JSONObject o = news.get(i);
            View v = li.inflate(R.layout.item_news, container, false);
            ((TextView) v.findViewById(R.id.tv_news_title)).setText(o.optString("title"));
            ((TextView) v.findViewById(R.id.tv_news_meta))
                    .setText(o.optString("meta") + " · " + o.optString("category"));
            // An empty or unknown imageKey yields 0, and the row falls back to a default drawable.
            int resId = ctx.getResources().getIdentifier(
                    o.optString("imageKey"), "drawable", ctx.getPackageName());
            ((ImageView) v.findViewById(R.id.iv_news)).setImageResource(
                    resId != 0 ? resId : R.drawable.news_company);
            v.setOnClickListener(x -> NewsDetailActivity.open(ctx, o));
            container.addView(v);
        }
    }
}
