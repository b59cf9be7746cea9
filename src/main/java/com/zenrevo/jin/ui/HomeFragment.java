/*
 * Builds the home screen in code: a navy header with search and refresh buttons, a card with three
 * spot prices, a 2×4 grid of service shortcuts, and a list of up to eight news items that can be
 * filtered by keyword. onCreateView assembles the views and draws prices and news from PricesRepo
 * and NewsRepo data. It then asks both repos to fetch remotely and redraws when their callbacks
 * fire. The summary and news containers are kept as fields so renderSummary and renderNews can
 * clear and refill them on every refresh, and kw carries the search keyword from the header's text
 * field into renderNews. Shortcuts navigate through goPrice and goMarket, which switch tabs when
 * the host is MainActivity.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;
import com.zenrevo.jin.data.PricesRepo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：
 * 顶部深海军品牌头（logo + 字标「金衡宝」+ 搜索/刷新） → 三个核心价格指标（铜/A00 铝/镍，点开行情详情）
 * → 2×4 服务图标宫格（行情 / 资讯 / 供求 / 期货等）
 * → 最新资讯（可按关键词筛选）。
 */
public class HomeFragment extends Fragment {

    /**
     * Both containers are cleared and rebuilt on each render; they are assigned in onCreateView
     * before the first renderSummary and renderNews calls.
     */
    private LinearLayout summary, newsList;
    /**
     * updatedAt shows the price timestamp and also the temporary refreshing text set by the
     * refresh button; newsHint is shown only while a keyword is active.
     */
    private TextView updatedAt, newsHint;
    private LinearLayout searchWrap;
    private EditText search;
    /**
     * Current trimmed search keyword; the empty string means no filter, so the first render lists
     * news unfiltered.
     */
    private String kw = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Ui.init runs before any Ui helper or colour constant is used below.
        Ui.init(ctx);
        // Loaded before renderSummary runs so PricesRepo.spot and PricesRepo.updated hold data for
        // the first draw, before any remote result arrives.
        PricesRepo.load(ctx);

        LinearLayout page = Ui.vbox(ctx);
        page.setBackgroundColor(Ui.BG);
        page.addView(buildHead(ctx));

        ScrollView sc = new ScrollView(ctx);
        // fillViewport stretches the body to the visible height when the content is shorter than
        // the screen.
        sc.setFillViewport(true);
        sc.setClipToPadding(false);
        LinearLayout body = Ui.vbox(ctx);
        body.setPadding(0, 0, 0, Ui.dp(ctx, 8));
        sc.addView(body);

        // 三个核心价格指标带（上移叠在头部下沿）
        summary = Ui.hbox(ctx);
        summary.setBackgroundResource(R.drawable.bg_card);
        summary.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), Ui.dp(ctx, 4), Ui.dp(ctx, 14));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin pulls the summary card 8dp up, so it overlaps the lower edge of
        // the header, whose bottom padding is 20dp.
        slp.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, -8), Ui.dp(ctx, 16), 0);
        body.addView(summary, slp);

        LinearLayout upRow = Ui.hbox(ctx);
        upRow.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 8), Ui.dp(ctx, 20), Ui.dp(ctx, 2));
        TextView upL = Ui.text(ctx, "上海金属网 · 元/吨", 11, Ui.INK3);
        upRow.addView(upL, new LinearLayout.LayoutParams(0, -2, 1));
        updatedAt = Ui.text(ctx, "更新时间 --", 11, Ui.INK3); upRow.addView(updatedAt);
        TextView all = Ui.text(ctx, "  全部行情 ›", 11, Ui.GOLD_DEEP);
        all.setTypeface(null, Typeface.BOLD); upRow.addView(all);
        // The whole source/time row is the tap target and opens the price tab's first sub-page.
        upRow.setOnClickListener(v -> goPrice(0));
        body.addView(upRow);

        // 服务网格：2×4 图标宫格
        LinearLayout grid = Ui.vbox(ctx);
        grid.setBackgroundResource(R.drawable.bg_card);
        grid.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 14), Ui.dp(ctx, 6), Ui.dp(ctx, 6));
        // Cell index is i * 4 + j, so the second row's third cell (i = 1, j = 2) is index 6, the
        // scrap-price entry.
        for (int i = 0; i < 2; i++) {
            LinearLayout r = Ui.hbox(ctx); r.setGravity(Gravity.TOP);
            for (int j = 0; j < 4; j++)
                r.addView(gridCell(ctx, i * 4 + j), new LinearLayout.LayoutParams(0, -2, 1));
            grid.addView(r);
        }
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        glp.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, 8), Ui.dp(ctx, 16), 0);
        body.addView(grid, glp);

        // 最新资讯（点「更多」进全部资讯）
        LinearLayout news = Ui.vbox(ctx);
        news.setBackgroundResource(R.drawable.bg_card);
        news.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 6));
        LinearLayout nh = Ui.hbox(ctx);
        nh.addView(Ui.bold(ctx, "最新资讯", 16, Ui.INK), new LinearLayout.LayoutParams(0, -2, 1));
        TextView more = Ui.text(ctx, "更多 ›", 12, Ui.INK3);
        more.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
        more.setOnClickListener(v -> NewsActivity.open(requireContext(), 0));
        nh.addView(more);
        news.addView(nh);
        newsHint = Ui.text(ctx, "", 11, Ui.INK3); newsHint.setVisibility(View.GONE);
        newsHint.setPadding(0, Ui.dp(ctx, 4), 0, 0); news.addView(newsHint);
        newsList = Ui.vbox(ctx); news.addView(newsList);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), 0);
        body.addView(news, nlp);

        body.addView(Ui.footnote(ctx, "行情来源上海金属网公开中间价，资讯整理自公开网站，仅供参考，不构成交易建议。"));

        // Zero height with weight 1 lets the scroll view take all the height left under the
        // header.
        page.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        renderSummary();
        renderNews();
        // 拿到远程行情就重渲首页指标
        PricesRepo.fetchRemote(ctx, () -> {
            // The fetch finishes asynchronously; if the fragment has been detached, requireContext
            // inside renderSummary would throw IllegalStateException, so the redraw is skipped.
            if (!isAdded()) return;
            renderSummary();
        });
        // 最新资讯
        NewsRepo.fetchRemote(ctx, () -> {
            if (!isAdded()) return;
            renderNews();
        });
        return page;
    }

    // 宫格标签与图标，按下标一一对应
    private static final String[] GRID_LABELS = {"价格行情", "新闻资讯", "供求信息", "期货价格", "企业报价",
            "市场分析", "废料价格", "钢厂招标"};
    private static final int[] GRID_ICONS = {R.drawable.ic_nav_price, R.drawable.ic_grid_news, R.drawable.ic_grid_supply,
            R.drawable.ic_grid_futures, R.drawable.ic_building, R.drawable.ic_grid_analysis,
            R.drawable.ic_nav_scrap, R.drawable.ic_grid_tender};

    // 宫格项：图标 + 中文标签，点击交给 onGrid
    private View gridCell(Context ctx, int i) {
        LinearLayout c = Ui.vbox(ctx); c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(0, 0, 0, Ui.dp(ctx, 12));
        ImageView ic = new ImageView(ctx);
        ic.setImageResource(GRID_ICONS[i]);
        // Icons are tinted gold and placed inside a 44dp navy rounded square, with 10dp padding
        // around the image.
        ic.setImageTintList(ColorStateList.valueOf(Ui.GOLD_BRIGHT));
        ic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int p = Ui.dp(ctx, 10); ic.setPadding(p, p, p, p);
        ic.setBackground(Ui.round(Ui.NAVY, 0, Ui.dimen(ctx, R.dimen.r_md)));
        int d = Ui.dp(ctx, 44);
        c.addView(ic, new LinearLayout.LayoutParams(d, d));
        TextView t = Ui.text(ctx, GRID_LABELS[i], 12, Ui.INK2); t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        t.setPadding(0, Ui.dp(ctx, 7), 0, 0);
        c.addView(t, new LinearLayout.LayoutParams(-2, -2));
        c.setOnClickListener(v -> onGrid(i));
        return c;
    }

    private void onGrid(int i) {
        Context ctx = requireContext();
        // Cases are not in index order: index 3 (futures) opens price sub-page 2 and index 4
        // (company quotes) opens sub-page 1. An index outside 0–7 does nothing.
        switch (i) {
            case 0: goPrice(0); return;                 // 价格行情
            case 1: NewsActivity.open(ctx, 0); return;      // 新闻资讯
            case 3: goPrice(2); return;                     // 期货价格
            case 4: goPrice(1); return;                     // 企业报价
            case 2: ctx.startActivity(new Intent(ctx, SupplyActivity.class)); return; // 供求信息
            case 5: NewsActivity.open(ctx, 1); return;      // 市场分析
            case 6: goMarket(0); return;                    // 废料价格
            case 7: goMarket(1); return;                    // 钢厂招标
        }
    }
    /**
     * The static pendingPriceSub is set before switchTab so the price tab can read which sub-page
     * to show; outside MainActivity, PriceActivity opens and sub is not used.
     */
    private void goPrice(int sub) {
        // dock: switch tab; fallback to standalone activity if hosted differently
        if (getActivity() instanceof MainActivity) { MainActivity.pendingPriceSub = sub; ((MainActivity) getActivity()).switchTab(MainActivity.TAB_PRICE); }
        else startActivity(new Intent(requireContext(), PriceActivity.class));
    }

    private void goMarket(int tab) {
        // Same pattern with pendingMarketTab; when the host is not MainActivity the call has no
        // effect.
        if (getActivity() instanceof MainActivity) { MainActivity.pendingMarketTab = tab; ((MainActivity) getActivity()).switchTab(MainActivity.TAB_MARKET); }
    }

    // ---- 最新资讯（最多 8 条，可按关键词筛选）----
    private void renderNews() {
        Context ctx = requireContext();
        // Clearing first keeps repeated renders (each keystroke, each refresh) from stacking rows.
        newsList.removeAllViews();
        JSONArray arr = NewsRepo.load(ctx);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            // With a keyword, an item is kept when title, summary and category joined together
            // contain it as a substring; String.contains is case-sensitive. For example, kw "铜"
            // keeps an item whose category is "铜".
            if (!kw.isEmpty() && !(it.optString("title") + it.optString("summary") + it.optString("category")).contains(kw)) continue;
            // Stops after the eighth match, so at most eight rows are drawn.
            list.add(it); if (list.size() >= 8) break;
        }
        // The hint reads "no results for «kw»" when nothing matched, otherwise "news about «kw»".
        if (!kw.isEmpty()) { newsHint.setVisibility(View.VISIBLE); newsHint.setText(list.isEmpty() ? "没有找到「" + kw + "」相关资讯" : "「" + kw + "」相关资讯"); }
        else newsHint.setVisibility(View.GONE);

        // An empty list with no keyword is taken to mean data has not arrived yet and shows a
        // loading placeholder; an empty list under a keyword shows only the hint.
        if (list.isEmpty() && kw.isEmpty()) {
            TextView e = Ui.text(ctx, "资讯加载中…", 13, Ui.INK3); e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dp(ctx, 20), 0, Ui.dp(ctx, 20)); newsList.addView(e); return;
        }
        for (int i = 0; i < list.size(); i++) {
            // Hairlines go between rows only, so n rows get n − 1 separators.
            if (i > 0) newsList.addView(Ui.hairline(ctx), new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1)));
            newsList.addView(newsRow(ctx, list.get(i)));
        }
    }

    /** 资讯单行：分类标签 + 标题(最多2行)；下方灰字来源 · 时间。点开进资讯详情。 */
    private View newsRow(Context ctx, JSONObject it) {
        LinearLayout row = Ui.vbox(ctx);
        row.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12));

        LinearLayout top = Ui.hbox(ctx); top.setGravity(Gravity.TOP);
        String cat = it.optString("category").trim();
        if (!cat.isEmpty()) {
            // Category tags are cut to four characters, e.g. "有色金属资讯" becomes "有色金属".
            String label = cat.length() > 4 ? cat.substring(0, 4) : cat;
            TextView tag = Ui.text(ctx, label, 10, Ui.GOLD_DEEP); tag.setTypeface(null, Typeface.BOLD); tag.setSingleLine(true);
            tag.setPadding(Ui.dp(ctx, 5), Ui.dp(ctx, 2), Ui.dp(ctx, 5), Ui.dp(ctx, 2));
            tag.setBackground(Ui.round(Ui.GOLD_DIM, 0, Ui.dp(ctx, 4)));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.rightMargin = Ui.dp(ctx, 8); tlp.topMargin = Ui.dp(ctx, 1);
            top.addView(tag, tlp);
        }
        TextView title = Ui.text(ctx, it.optString("title"), 14, Ui.INK);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(Ui.dp(ctx, 3), 1f);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(top);

        // meta 形如「时间 · 来源」
        String meta = it.optString("meta").trim();
        String time = "", source = meta;
        // Meta is split at the middle dot U+00B7: "10:30 · 上海金属网" yields time "10:30" and source
        // "上海金属网", displayed as "上海金属网 · 10:30". With sep ≤ 0 (no dot, or a leading dot) the whole
        // meta counts as the source.
        int sep = meta.indexOf('\u00b7');
        if (sep > 0) { time = meta.substring(0, sep).trim(); source = meta.substring(sep + 1).trim(); }
        // When meta is empty or nothing follows the dot, the app's own name stands in as the
        // source.
        if (source.isEmpty()) source = "金衡宝资讯";
        TextView m = Ui.text(ctx, time.isEmpty() ? source : (source + " · " + time), 11, Ui.INK3);
        m.setSingleLine(true); m.setEllipsize(TextUtils.TruncateAt.END); m.setPadding(0, Ui.dp(ctx, 6), 0, 0);
        row.addView(m);

        // The same JSONObject drawn in the row is handed to the detail screen.
        row.setOnClickListener(v -> NewsDetailActivity.open(requireContext(), it));
        return row;
    }

    private View buildHead(Context ctx) {
        LinearLayout wrap = Ui.vbox(ctx);
        wrap.setBackgroundColor(Ui.NAVY_DEEP);               // 全屏深海军，无渐变
        LinearLayout h = Ui.hbox(ctx); h.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 8), Ui.dp(ctx, 16), Ui.dp(ctx, 20));
        LinearLayout brand = Ui.hbox(ctx);
        ImageView logo = new ImageView(ctx);
        logo.setImageResource(R.drawable.splash_logo); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping to the outline of the rounded background gives the logo 7dp rounded corners.
        logo.setClipToOutline(true);
        int ls = Ui.dimen(ctx, R.dimen.header_logo);
        logo.setBackground(Ui.round(Ui.NAVY_DEEP, 0, Ui.dp(ctx, 7))); // rounded outline the logo is clipped to
        brand.addView(logo, new LinearLayout.LayoutParams(ls, ls));
        LinearLayout names = Ui.vbox(ctx); names.setPadding(Ui.dp(ctx, 10), 0, 0, 0);
        TextView t1 = Ui.bold(ctx, "金衡宝", 18, Ui.WHITE); t1.setLetterSpacing(0.06f); names.addView(t1);
        TextView t2 = Ui.text(ctx, "现货行情", 11, 0xD9F5D76E); t2.setLetterSpacing(0.08f);
        t2.setPadding(0, Ui.dp(ctx, 2), 0, 0); names.addView(t2);
        brand.addView(names);
        h.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout actions = Ui.hbox(ctx);
        ImageView searchBtn = Ui.iconBtn(ctx, R.drawable.ic_search, Ui.GOLD_BRIGHT, true);
        ImageView refreshBtn = Ui.iconBtn(ctx, R.drawable.ic_refresh, Ui.GOLD_BRIGHT, true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dimen(ctx, R.dimen.icon_btn), Ui.dimen(ctx, R.dimen.icon_btn));
        // Only the refresh button gets the 8dp left margin, which spaces it from the search
        // button.
        sp.leftMargin = Ui.dp(ctx, 8);
        actions.addView(searchBtn); actions.addView(refreshBtn, sp);
        h.addView(actions); wrap.addView(h);

        // 搜索栏（点搜索图标展开）：筛资讯
        searchWrap = Ui.vbox(ctx); searchWrap.setVisibility(View.GONE);
        searchWrap.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 12));
        search = Ui.input(ctx, "搜索资讯 / 品名");
        search.setBackgroundResource(R.drawable.bg_input);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke re-filters the list; trimming makes a whitespace-only query act as no
            // filter.
            public void onTextChanged(CharSequence s, int a, int b, int c) { kw = s.toString().trim(); renderNews(); }
            public void afterTextChanged(Editable s) {} });
        searchWrap.addView(search); wrap.addView(searchWrap);
        searchBtn.setOnClickListener(v -> {
            // The button toggles the bar. Opening focuses the field; closing clears the text and
            // keyword, so the list returns to unfiltered.
            boolean open = searchWrap.getVisibility() != View.VISIBLE;
            searchWrap.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) search.requestFocus(); else { search.setText(""); kw = ""; renderNews(); }
        });
        refreshBtn.setOnClickListener(v -> {
            // The placeholder stays until the price callback runs renderSummary, whose
            // paintUpdated overwrites it.
            updatedAt.setText("正在刷新…");
            PricesRepo.fetchRemote(requireContext(), () -> { if (!isAdded()) return; renderSummary(); });
            NewsRepo.fetchRemote(requireContext(), () -> { if (!isAdded()) return; renderNews(); });
        });
        return wrap;
    }

    /** 在 spot 里按名称列先精确匹配，找不到再按关键词包含匹配 */
    private static String[] pick(String exact, String key) {
        for (String[] s : PricesRepo.spot) if (exact.equals(s[0])) return s;
        for (String[] s : PricesRepo.spot) if (s[0].contains(key)) return s;
        return null;
    }

    /** 三个核心价格指标（铜/A00 铝/镍），每格可点进入行情详情 */
    private void renderSummary() {
        Context ctx = requireContext();
        summary.removeAllViews();
        // Each triple holds the exact name, the fallback substring and the label shown above the
        // price.
        String[][] keys = {{"1#电解铜", "电解铜", "电解铜"}, {"A00铝锭/华东", "A00", "A00铝"}, {"1#电解镍", "电解镍", "电解镍"}};
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {   // 格间细竖线
                View line = new View(ctx); line.setBackgroundColor(Ui.LINE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Ui.dp(ctx, 1), -1);
                llp.topMargin = Ui.dp(ctx, 6); llp.bottomMargin = Ui.dp(ctx, 6);
                summary.addView(line, llp);
            }
            // s is null when no row matched; the cell then shows "--" for price and change, and
            // tapping it does nothing.
            String[] s = pick(keys[i][0], keys[i][1]);
            LinearLayout cell = Ui.vbox(ctx); cell.setGravity(Gravity.CENTER);
            TextView lab = Ui.text(ctx, keys[i][2], 11, Ui.INK2); lab.setGravity(Gravity.CENTER); cell.addView(lab);
            // 主价：粗体 + tabular + 中性色，涨跌看下方标签
            TextView pr = Ui.bold(ctx, s != null ? s[1] : "--", 18, Ui.INK);
            pr.setGravity(Gravity.CENTER); Ui.tabular(pr);
            pr.setPadding(0, Ui.dp(ctx, 4), 0, 0); cell.addView(pr);
            // Index 1 of the row is passed as the price and index 2 as the change; the change
            // label and its colour are both derived from them by Ui.
            String chg = s != null ? Ui.chgLabel(s[1], s[2]) : "--";
            TextView c = Ui.text(ctx, chg, 11, s != null ? Ui.chgColor(s[2]) : Ui.INK3);
            c.setTypeface(null, Typeface.BOLD); c.setGravity(Gravity.CENTER);
            c.setPadding(0, Ui.dp(ctx, 3), 0, 0); Ui.tabular(c); cell.addView(c);
            cell.setOnClickListener(v -> { if (s != null) QuoteDetailActivity.open(requireContext(), s); }); // 点指标进入行情详情
            summary.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The timestamp is repainted after each summary render, so a price refresh also replaces
        // the refreshing text.
        paintUpdated();
    }

    private static String formatChg(String c) {
        return (c == null) ? "0" : c.trim().replace(" ", "  ");
    }

    private void paintUpdated() {
        // A value of ten or more characters is shown without its first five characters; a shorter
        // non-empty value is shown whole; empty shows "--".
        String u = PricesRepo.updated == null ? "" : PricesRepo.updated.trim();
        if (u.length() >= 10) updatedAt.setText("更新于 " + u.substring(5));
        else if (!u.isEmpty()) updatedAt.setText("更新于 " + u);
        else updatedAt.setText("更新时间 --");
        // If the first spot row has a seventh column of at least ten characters, and the repo
        // timestamp is empty or at most ten characters, that column replaces the label, also
        // without its first five characters.
        if (!PricesRepo.spot.isEmpty()) {
            String d = PricesRepo.spot.get(0).length > 6 ? PricesRepo.spot.get(0)[6] : null;
            if (d != null && d.length() >= 10 && (u.isEmpty() || u.length() <= 10)) updatedAt.setText("更新于 " + d.substring(5));
        }
    }
}
