/*
 * Lists news items filtered by a metal chip and a category tab. onCreateView reads the starting
 * tab, copies the cached items into allItems through reload, builds the header, chips, tabs and a
 * scrolling list, then renders. A remote fetch then reloads and renders again while the fragment
 * is still added. render keeps items passing both metalOk and tabOk, testing title, summary and
 * meta joined into one string.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 资讯中心：从 NewsRepo 读取 news.json，并拉取远端刷新。 */
public class NewsFragment extends Fragment {

    /**
     * Indexes into METALS and TABS. The chip and tab callbacks change them and call render without
     * reloading.
     */
    private int metal = 0, tab = 0;
    private static final String[] METALS = {"全部", "铜", "铝", "镍", "锌", "不锈钢", "废钢"};
    private static final String[] TABS = {"全部", "行业", "企业", "招标", "政策"};

    /**
     * Stores the tab in the arguments bundle, which the framework keeps across fragment
     * recreation. onCreateView reads it back.
     */
    public static NewsFragment of(int tab) {
        NewsFragment f = new NewsFragment();
        Bundle b = new Bundle();
        b.putInt("tab", tab);
        f.setArguments(b);
        return f;
    }


    private LinearLayout list;
    private TextView hint;
    private LayoutInflater li;
    /**
     * Unfiltered items from the cache. Only reload replaces them, and render reads them for each
     * filter change.
     */
    private final List<JSONObject> allItems = new ArrayList<>();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        li = inflater;
        Context ctx = requireContext();
        if (getArguments() != null) tab = getArguments().getInt("tab", 0);
        // Needs only the context, so it can run before any view exists. render later depends on
        // allItems being filled.
        reload();

        LinearLayout root = Ui.vbox(ctx); root.setBackgroundColor(Ui.BG);
        root.addView(Ui.header(ctx, "行业资讯", "收废调价 · 地区报价 · 招标 · 政策"));

        LinearLayout metalBar = Ui.vbox(ctx); metalBar.setBackgroundColor(Ui.WHITE);
        metalBar.addView(Ui.chips(ctx, METALS, metal, i -> { metal = i; render(); }));
        root.addView(metalBar);

        root.addView(Ui.tabs(ctx, TABS, tab, i -> { tab = i; render(); }));

        ScrollView sv = new ScrollView(ctx);
        LinearLayout body = Ui.vbox(ctx);
        body.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 12));
        hint = Ui.text(ctx, "", 11, 0xFF9CA3AF);
        body.addView(hint);
        list = Ui.vbox(ctx);
        body.addView(list);
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Must follow the creation of hint and list, since render writes to both.
        render();
        /* 远端拉取结束后刷新一次列表 */
        NewsRepo.fetchRemote(ctx, () -> { if (isAdded()) { reload(); render(); } });
        return root;
    }

    /** 是否属于所选金属（「全部」恒真） */
    private boolean metalOk(String s) {
        // Case numbers follow the METALS order. Case 5 matches any text containing the stainless
        // prefix. Case 6 accepts any of several steel-related words.
        switch (metal) {
            case 1: return s.contains("铜"); case 2: return s.contains("铝");
            case 3: return s.contains("镍"); case 4: return s.contains("锌");
            case 5: return s.contains("不锈");
            case 6: return any(s, "废钢", "钢板", "钢筋", "钢厂");
            default: return true;
        }
    }

    /** 是否属于所选分类（「全部」恒真） */
    private boolean tabOk(JSONObject it, String s) {
        // A missing category gives "", so every contains test on it is false, and only the text
        // test can match.
        String cat = it.optString("category");
        switch (tab) {
            case 1: return any(cat, "废料报价", "行情") || any(s, "报价", "行情");
            case 2: return any(s, "公司", "企业", "集团", "钢厂") || cat.contains("收废调价");
            case 3: return any(s, "招标", "竞价", "拍卖", "收购", "调价");
            case 4: return any(s, "政策", "再生", "环保", "标准", "规划") || cat.contains("再生");
            default: return true;
        }
    }

    /** 读取/刷新本地资讯缓存 */
    private void reload() {
        JSONArray arr = NewsRepo.load(requireContext());
        // Clearing first keeps repeated reloads from duplicating items. Elements that are not JSON
        // objects are skipped.
        allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            if (n != null) allItems.add(n);
        }
    }

    /** 按所选金属 + 分类过滤，交给 NewsRepo 统一渲染 */
    private void render() {
        list.removeAllViews();
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject it : allItems) {
            String s = it.optString("title") + it.optString("summary") + it.optString("meta");
            if (metalOk(s) && tabOk(it, s)) filtered.add(it);
        }
        // When no item passes both filters, for example the copper chip with the tender tab and no
        // matching text, all items are shown and the hint explains the fallback.
        if (filtered.isEmpty()) { filtered.addAll(allItems); hint.setText("该分类暂无内容，已显示全部资讯"); }
        else hint.setText("共 " + filtered.size() + " 条 · 点击阅读全文");
        // A limit of 0 renders every filtered item.
        NewsRepo.fill(li, list, filtered, 0);
    }

    private static boolean any(String s, String... ws) {
        // Returns on the first word found. With no words it returns false.
        for (String w : ws) if (s.contains(w)) return true;
        return false;
    }
}
