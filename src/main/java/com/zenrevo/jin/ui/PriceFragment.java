/*
 * Shows a price screen with spot prices or company quotes (both PricesRepo rows) or futures quotes
 * from SinaQuotes, each narrowed by a metal chip. The fields sub and metal hold the chosen tab and
 * chip; each tab or chip click updates one of them and calls render, which clears and rebuilds the
 * list. load starts both remote fetches, and each callback stores its result, updates the header
 * or footnote, and calls render again. onCreateView must build the views before render or load
 * run, since they use status, section, note and list.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;
import com.zenrevo.jin.data.PricesRepo;
import com.zenrevo.jin.data.SinaQuotes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 价格中心：上方横段分「现货/企业报价/期货」，下方品种筛选。 */
public class PriceFragment extends Fragment {
    /**
     * Indexed by the metal field; entry 0 is the watchlist view and 1 to 6 are metal filters, in
     * the same order as KEYWORDS.
     */
    private static final String[] METALS = {"自选", "铜", "铝", "镍", "锌", "不锈钢", "废钢"};
    /**
     * Substring keywords used for spot rows without a category and for filtering futures by name;
     * index 5 is "不锈" so names like 不锈钢 match.
     */
    private static final String[] KEYWORDS = {"", "铜", "铝", "镍", "锌", "不锈", "钢", ""};
    /**
     * Selected top tab: 0 spot, 1 company quotes, 2 futures.
     */
    private int sub = 0;
    /**
     * Index into METALS; starts at 1 (copper), not the watchlist.
     */
    private int metal = 1;
    /**
     * Latest futures list from the last SinaQuotes callback; empty until the first fetch returns.
     */
    private List<SinaQuotes.Quote> futures = new ArrayList<>();
    /**
     * Error from the last futures fetch; with an empty futures list, null shows as still loading.
     */
    private String futErr = null;

    private TextView status, section, note;
    private LinearLayout list;

    /**
     * Passes the start tab through fragment arguments, so it survives the system recreating the
     * fragment.
     */
    public static PriceFragment of(int sub) {
        PriceFragment f = new PriceFragment();
        Bundle b = new Bundle(); b.putInt("sub", sub); f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = requireContext();
        Ui.init(c);
        PricesRepo.load(c);
        // A missing "sub" key falls back to the spot tab.
        if (getArguments() != null) sub = getArguments().getInt("sub", 0);

        LinearLayout page = Ui.vbox(c);
        page.setBackgroundColor(Ui.BG);

        // 顶部标题栏与刷新按钮
        LinearLayout head = Ui.hbox(c);
        head.setBackgroundColor(Ui.BG);
        head.setPadding(Ui.dp(c, 16), Ui.dp(c, 8), Ui.dp(c, 16), Ui.dp(c, 8));
        LinearLayout tt = Ui.vbox(c);
        tt.addView(Ui.bold(c, "价格中心", 18, Ui.INK));
        status = Ui.text(c, "更新时间 --", 11, Ui.INK3);
        status.setPadding(0, Ui.dp(c, 2), 0, 0);
        tt.addView(status);
        head.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView refresh = Ui.iconBtn(c, R.drawable.ic_refresh, Ui.NAVY, false);
        refresh.setOnClickListener(v -> load());
        head.addView(refresh);
        page.addView(head);

        // 现货 / 企业报价 / 期货 分段
        page.addView(Ui.tabs(c, new String[]{"现货", "企业报价", "期货"}, sub, k -> { sub = k; render(); }));

        // 品种筛选（期货（新浪）也支持按品种查询）
        page.addView(Ui.chips(c, METALS, metal, k -> { metal = k; render(); }));

        // 中部内容 + 免责说明（均可滚动）
        ScrollView sv = new ScrollView(c);
        LinearLayout inner = Ui.vbox(c);
        LinearLayout titleRow = Ui.hbox(c);
        titleRow.setPadding(Ui.dp(c, 20), 0, Ui.dp(c, 20), Ui.dp(c, 8));
        section = Ui.bold(c, "现货均价", 13, Ui.INK);
        titleRow.addView(section, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        inner.addView(titleRow);
        LinearLayout card = Ui.vbox(c); card.setBackgroundResource(R.drawable.bg_card);
        list = Ui.vbox(c);
        card.addView(list);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(Ui.dp(c, 16), 0, Ui.dp(c, 16), 0);
        inner.addView(card, clp);
        // 说明随内容一起滚动
        note = Ui.footnote(c, noteText());
        inner.addView(note);
        sv.addView(inner);
        // Height 0 with weight 1 lets the scroll view fill the space below the header, tabs and
        // chips.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Draws local PricesRepo rows at once, with the futures tab showing its loading text until
        // load's callbacks arrive.
        render();
        load();
        return page;
    }

    // 按分类或品名匹配当前所选品种；自选时取收藏项，尚无收藏则默认显示铜/铝
    private boolean matchSpot(String[] r) {
        // Column 4 is optional; a shorter row counts as uncategorised and is matched by name.
        String cat = r.length > 4 ? r[4] : "";
        String name = r[0];
        // Watchlist mode keeps starred names; with nothing starred it falls back to names
        // containing 铜 or 铝.
        if (metal == 0) return WatchlistStore.has(requireContext(), name)
                || (WatchlistStore.size(requireContext()) == 0 && (name.contains("铜") || name.contains("铝")));
        // A category must equal the chip label; the scrap-steel chip also accepts names with 废钢 or
        // 重废.
        if (!cat.isEmpty() && metal >= 1 && metal <= 6) {
            return cat.equals(METALS[metal])
                    || (metal == 6 && (cat.equals("废钢") || name.contains("废钢") || name.contains("重废")));
        }
        // 无分类回退：按品名包含 KEYWORDS 关键词（废钢类另匹配 重废/钢板）
        String k = KEYWORDS[metal];
        // A row named "不锈钢板" with no category matches chip 6 through 钢板 and chip 5 through 不锈.
        if (metal == 6) return name.contains("废钢") || name.contains("钢板") || name.contains("重废");
        if (metal == 5) return name.contains("不锈") || name.contains("304");
        return name.contains(k);
    }

    /** 按当前分段与品种重绘列表：现货/企业报价来自 PricesRepo，期货来自新浪行情。 */
    private void render() {
        // Callbacks can arrive before the views exist or after the fragment is detached.
        if (list == null || !isAdded()) return;
        Context c = requireContext();
        list.removeAllViews();
        section.setText(sub == 0 ? "现货均价" : sub == 1 ? "企业报价" : "期货行情");
        if (sub == 2) {
            List<SinaQuotes.Quote> show = new ArrayList<>();
            for (SinaQuotes.Quote q : futures) {
                if (metal == 0) {
                    // With an empty watchlist, no futures quote is filtered out.
                    if (WatchlistStore.size(c) > 0) {
                        boolean hit = false;
                        for (String nm : WatchlistStore.load(c))
                            if (q.name.contains(nm) || nm.contains(q.symbol)) { hit = true; break; }
                        if (!hit) continue;
                    }
                } else if (metal != 0 && !q.name.contains(KEYWORDS[metal].isEmpty() ? "##" : KEYWORDS[metal])) {
                    continue;
                }
                show.add(q);
            }
            // If no name has the keyword, the full futures list is shown rather than an empty
            // card.
            if (show.isEmpty() && metal != 0) show.addAll(futures);
            // This check returns before any row is drawn, showing loading text or the error with a
            // refresh prompt.
            if (futures.isEmpty()) { list.addView(empty(c, futErr == null ? "加载中…" : "行情暂不可用（" + futErr + "），请点刷新")); return; }
            for (int i = 0; i < show.size(); i++) {
                if (i > 0) list.addView(Ui.hairline(c), new LinearLayout.LayoutParams(-1, Ui.dp(c, 1)));
                SinaQuotes.Quote q = show.get(i);
                // Change 1234 and pct 0.5 give "+1,234  +0.50%"; Locale.US fixes comma grouping
                // and dot decimals.
                String chg = String.format(Locale.US, "%+,.0f  %+.2f%%", q.change(), q.pct());
                list.addView(Ui.quoteRow(c, q.symbol, q.name, "新浪财经 · 元/吨", SinaQuotes.fmt(q.last), chg));
            }
        } else {
            // Spot rows hold the name in column 0, price in 1, change in 2, with 3 to 5 optional.
            List<String[]> src = (sub == 0) ? PricesRepo.spot : PricesRepo.ent;
            List<String[]> rows = new ArrayList<>();
            for (String[] r : src) if (matchSpot(r)) rows.add(r);
            if (rows.isEmpty()) {
                // An empty watchlist gets a hint to star items on the detail page; any other empty
                // result says no quotes.
                String msg = (metal == 0 && WatchlistStore.size(c) == 0) ? "在详情页点星标可加入自选" : "该品种暂无报价";
                list.addView(empty(c, msg)); return;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (i > 0) list.addView(Ui.hairline(c), new LinearLayout.LayoutParams(-1, Ui.dp(c, 1)));
                final String[] r = rows.get(i);
                // Joins column 5 and column 3 with " · " when both are non-empty: "A" and "B" give
                // "A · B", only "B" gives "B".
                String srcLine = (r.length > 5 && !r[5].isEmpty() ? r[5] : "") + (r.length > 3 && !r[3].isEmpty() ? (r.length > 5 && !r[5].isEmpty() ? " · " : "") + r[3] : "");
                if (srcLine.isEmpty()) srcLine = "元/吨";
                String mark = Ui.markOf(r.length > 4 ? r[4] : "", r[0]);
                // 有涨跌值时交给 Ui.chgLabel 格式化，否则显示 0
                String chg = (r[2] != null && !r[2].isEmpty() && !"0".equals(r[2]))
                        ? Ui.chgLabel(r[1], r[2]) : "0";
                LinearLayout row = Ui.quoteRow(c, mark, r[0], srcLine, r[1], chg);
                // r is final so each row's listener opens the detail page with its own array.
                row.setOnClickListener(v -> QuoteDetailActivity.open(requireContext(), r));
                list.addView(row);
            }
        }
    }

    private TextView empty(Context c, String s) {
        TextView t = Ui.text(c, s, 13, Ui.INK3); t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 24), Ui.dp(c, 14), Ui.dp(c, 24)); return t;
    }

    /**
     * Rebuilt after the remote spot fetch, so PricesRepo.updated and note stay current.
     */
    private String noteText() {
        return "现货/企业报价 " + PricesRepo.updated + "：" + PricesRepo.note + " "
                + "期货为新浪财经实时，涨跌=最新-昨结算。";
    }
    private void load() {
        // The two fetches are independent and may finish in either order; each callback redraws on
        // its own.
        PricesRepo.fetchRemote(requireContext(), () -> {
            if (!isAdded()) return;
            if (note != null) note.setText(noteText());
            render();
        });
        status.setText("正在刷新行情…");
        SinaQuotes.fetch(requireContext(), (listQ, cache, err) -> {
            if (!isAdded()) return;
            // futures and futErr are replaced together so render sees a matching pair.
            futures = listQ; futErr = err;
            String now = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
            if (listQ.isEmpty()) status.setText("期货行情暂不可用");
            else {
                SinaQuotes.Quote f = listQ.get(0);
                // Uses the first quote's date and time; the regex turns "143005" into "14:30",
                // dropping seconds, and cache picks the cached wording.
                status.setText((cache ? "网络失败，显示缓存 · " : "更新于 ") + f.date + " "
                        + f.time.replaceAll("(\\d\\d)(\\d\\d)(\\d\\d)", "$1:$2") + " · 刷新 " + now);
            }
            render();
        });
    }
}
