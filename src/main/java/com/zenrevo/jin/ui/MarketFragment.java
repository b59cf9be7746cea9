/*
 * Builds the scrap/tender tab: a header with a title, a search toggle and a two-way segment, above
 * a FrameLayout host. show() fills the host with either an embedded ScrapFragment child or a
 * scrolling list of tender cards. The chosen segment lives in `tab`, taken from the arguments or
 * saved state and saved back. The search keyword `kw` filters only the tender list. That list
 * shows the fixed TENDERS rows, then up to eight NewsRepo items that mention bidding terms. Its
 * first build starts one remote news fetch, whose callback redraws if the fragment is still on
 * tenders.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.ui.Ui.bold;
import static com.zenrevo.jin.ui.Ui.dp;
import static com.zenrevo.jin.ui.Ui.ghostBtn;
import static com.zenrevo.jin.ui.Ui.hbox;
import static com.zenrevo.jin.ui.Ui.icon;
import static com.zenrevo.jin.ui.Ui.input;
import static com.zenrevo.jin.ui.Ui.segment;
import static com.zenrevo.jin.ui.Ui.tag;
import static com.zenrevo.jin.ui.Ui.text;
import static com.zenrevo.jin.ui.Ui.vbox;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 废料 Tab：分段切换「废料价格」（复用 ScrapFragment）与「工厂招标」。
 */
public class MarketFragment extends Fragment {

    /**
     * Segment order matches show(): index 0 is the embedded scrap prices and index 1 is the tender
     * list.
     */
    private static final String[] TABS = {"废料价格", "工厂招标"};
    /** 招标样例：[状态, 标题, 机构, 地区 · 品种 · 时间, 是否即将截止(1/0)] */
    private static final String[][] TENDERS = {
            {"进行中", "废钢收购报价：10mm 钢板料 2,200 元/吨", "示例采购单位 A", "徐州 · 9 个品种 · 11-02", "0"},
            {"即将截止", "中废合格料收购 1,950–1,990 元/吨", "示例采购单位 B", "溧阳 · 7 个品种 · 截止今日", "1"},
            {"进行中", "废钢收购报价：剪料 1,960–2,030 元/吨", "示例采购单位 C", "江阴申港 · 14 个品种 · 11-01", "0"},
            {"进行中", "一级重废 15 厚 2,160 元/吨", "示例采购单位 D", "无锡新吴 · 37 个品种 · 10-22", "0"},
    };

    /**
     * Always 0 or 1, enforced in onCreate and by the two-entry segment.
     */
    private int tab = 0;
    private FrameLayout host;
    private LayoutInflater inf;
    private EditText search;
    private LinearLayout searchWrap;
    /**
     * The keyword is trimmed, and an empty string means no filtering.
     */
    private String kw = "";
    /**
     * Keeps fetchRemote to one call per fragment instance, however many times the list is rebuilt.
     */
    private boolean fetchedNews;

    public static MarketFragment of(int tab) {
        MarketFragment f = new MarketFragment();
        Bundle b = new Bundle();
        b.putInt("tab", tab);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int t = getArguments() != null ? getArguments().getInt("tab", 0) : 0;
        // Saved state overrides the argument, so a recreated fragment keeps the segment the user
        // picked.
        if (savedInstanceState != null) t = savedInstanceState.getInt("tab", t);
        // Any value other than 1 becomes 0. For example, of(3) opens scrap prices.
        tab = t == 1 ? 1 : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inf = inflater;
        Context c = requireContext();
        Ui.init(c);

        LinearLayout outer = vbox(c);
        outer.setBackgroundColor(Ui.BG);

        // 头部：标题 + 搜索按钮
        LinearLayout headWrap = vbox(c);
        headWrap.setBackgroundColor(Ui.BG);
        LinearLayout head = hbox(c);
        head.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 6));
        LinearLayout tt = vbox(c);
        tt.addView(bold(c, "废料 · 招标", 18, Ui.INK));
        TextView sub = text(c, "回收商废料报价 · 工厂 / 钢厂招标竞价", 11, Ui.INK3);
        sub.setPadding(0, dp(c, 2), 0, 0);
        tt.addView(sub);
        head.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView searchBtn = Ui.iconBtn(c, R.drawable.ic_search, Ui.NAVY, false);
        head.addView(searchBtn);
        headWrap.addView(head);
        searchWrap = vbox(c);
        searchWrap.setVisibility(View.GONE);
        searchWrap.setPadding(dp(c, 16), 0, dp(c, 16), dp(c, 8));
        search = input(c, "搜索公司、品类、地区");
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int co, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int be, int co) {
                // Every keystroke updates kw. Only the tender tab redraws; on the scrap tab the
                // keyword is simply kept for later.
                kw = s.toString().trim();
                if (tab == 1) show(1);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        searchWrap.addView(search);
        headWrap.addView(searchWrap);
        searchBtn.setOnClickListener(v -> {
            boolean show = searchWrap.getVisibility() != View.VISIBLE;
            searchWrap.setVisibility(show ? View.VISIBLE : View.GONE);
            // Hiding the bar clears the keyword and redraws the current tab. On tab 1 the setText
            // also fires the watcher, so the list is rebuilt twice. On tab 0 the ScrapFragment is
            // replaced with a fresh one.
            if (!show) { search.setText(""); kw = ""; show(tab); }
        });
        LinearLayout segWrap = vbox(c);
        // The segment passes the tapped index straight to show.
        LinearLayout seg = segment(c, TABS, tab, this::show);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 12));
        segWrap.addView(seg, slp);
        headWrap.addView(segWrap);
        outer.addView(headWrap);

        host = new FrameLayout(c);
        // Child fragment transactions find their container by id, so the host needs a unique one.
        host.setId(View.generateViewId());
        outer.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 延后到视图挂载后再操作子 Fragment
        outer.post(() -> show(tab));
        return outer;
    }

    private void show(int index) {
        // Guards callbacks that run after detach, such as the post and the news fetch. Without it,
        // requireContext in bids() would throw.
        if (!isAdded()) return;
        tab = index;
        Fragment old = getChildFragmentManager().findFragmentById(host.getId());
        if (index == 0) {
            // The tender list is plain views, which the replace below would leave in place.
            if (old == null) host.removeAllViews();
            // Allowing state loss lets this commit run from a posted callback after state is saved
            // without throwing.
            getChildFragmentManager().beginTransaction()
                    .replace(host.getId(), ScrapFragment.embedded())
                    .commitAllowingStateLoss();
            return;
        }
        // The removal runs immediately, so the child's view is gone before the host's views are
        // cleared and the list is added.
        if (old != null) getChildFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        host.removeAllViews();
        host.addView(bids());
    }

    private View bids() {
        Context c = requireContext();
        ScrollView sv = new ScrollView(c);
        LinearLayout inner = vbox(c);
        inner.setPadding(0, 0, 0, dp(c, 16));
        // Counts only the news-derived rows; the fixed tenders are not limited by the cap.
        int added = 0;
        for (String[] t : TENDERS) {
            // Matches against title, unit and meta joined together; the status column is not
            // searched.
            if (!kw.isEmpty() && !(t[1] + t[2] + t[3]).contains(kw)) continue;
            inner.addView(tenderCard(c, t), ScrapFragment.listLp(c));
        }
        // 资讯中含招标/竞价/拍卖的条目，最多追加 8 条
        JSONArray arr = NewsRepo.load(c);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String all = o.optString("title") + o.optString("summary") + o.optString("meta");
            if (!any(all, "招标", "竞价", "拍卖")) continue;
            if (!kw.isEmpty() && !all.contains(kw)) continue;
            // Builds the same five-column row as TENDERS. The status is always the ongoing label
            // and the urgent flag is "0", so news rows never show as urgent.
            String[] row = new String[]{"进行中", o.optString("title"), sourceOf(o.optString("meta")), o.optString("meta"), "0"};
            inner.addView(tenderCard(c, row), ScrapFragment.listLp(c));
            // The eighth matching news row stops the loop. With all four fixed tenders matching,
            // the list holds at most 12 cards.
            if (++added >= 8) break;
        }
        // The empty message appears only when both the fixed rows and the news filter yield
        // nothing.
        if (inner.getChildCount() == 0) {
            TextView empty = text(c, "暂无招标信息", 13, Ui.INK3);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(c, 40), 0, 0);
            inner.addView(empty);
        }
        sv.addView(inner);
        if (!fetchedNews) {
            fetchedNews = true;
            NewsRepo.fetchRemote(c, () -> {
                // Redraws only if still attached and on tenders. Because fetchedNews is already
                // set, this rebuild does not fetch again.
                if (isAdded() && tab == 1) show(1);
            });
        }
        return sv;
    }

    /**
     * Returns at the first needle found; with no needles it returns false.
     */
    private static boolean any(String s, String... needles) {
        for (String n : needles) if (s.contains(n)) return true;
        return false;
    }

    /**
     * Uses a generic public-tender label when no source can be read from the meta.
     */
    private static String sourceOf(String meta) {
        String s = NewsDetailActivity.source(meta);
        return s.isEmpty() ? "公开招标信息" : s;
    }

    static View tenderCard(Context c, String[] t) {
        // A card is urgent when the flag column is "1" or the status already reads as closing
        // soon. It then gets the "up" tag style instead of "gold".
        boolean urgent = "1".equals(t[4]) || "即将截止".equals(t[0]);
        LinearLayout card = vbox(c);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(c, 14), dp(c, 14), dp(c, 14), dp(c, 12));

        LinearLayout top = hbox(c);
        top.setGravity(Gravity.TOP);
        TextView tag = tag(c, t[0], urgent ? "up" : "gold");
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.rightMargin = dp(c, 8);
        tp.topMargin = dp(c, 1);
        top.addView(tag, tp);
        TextView title = bold(c, t[1], 14, Ui.INK);
        title.setLineSpacing(dp(c, 2), 1.0f);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);

        LinearLayout co = hbox(c);
        co.setPadding(0, dp(c, 8), 0, 0);
        co.addView(icon(c, R.drawable.ic_building, Ui.NAVY_SOFT, 14));
        TextView cn = text(c, " " + t[2], 12, Ui.NAVY_SOFT);
        cn.setTypeface(null, Typeface.BOLD);
        // Keeps a long unit name to one line so the card height stays regular.
        cn.setSingleLine(true);
        co.addView(cn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(co);

        // 底部：截止时间（左、可弹性收缩）+ 详情按钮（右）
        LinearLayout meta = hbox(c);
        meta.setPadding(0, dp(c, 8), 0, 0);
        LinearLayout info = hbox(c);
        info.addView(icon(c, R.drawable.ic_clock, Ui.INK3, 12));
        TextView mt = text(c, " " + t[3], 11, Ui.INK3);
        // Weight 1 with width 0 lets long meta text shrink instead of pushing the details button
        // off the card.
        info.addView(mt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meta.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView det = ghostBtn(c, "详情");
        // The dialog text is built from the row captured when the card was made.
        det.setOnClickListener(v -> new AlertDialog.Builder(c)
                .setTitle(t[0] + " · 招标详情")
                .setMessage(t[1] + "\n\n" + t[2] + "\n" + t[3] + "\n\n信息仅供参考，请自行核实后再联系。")
                .setPositiveButton("确定", null)
                .show());
        meta.addView(det);
        card.addView(meta);
        return card;
    }
}
