/*
 * Builds a scrollable listing screen that merges the user's saved posts from PublishStore with a
 * fixed set of sample rows into one in-memory list of seven-field string arrays. onCreateView
 * fills that list, builds the search box, the two tabs and the category chips, then calls render.
 * Every control only updates one of three pieces of state (tab, category index, keyword) and calls
 * render again. render rebuilds the card list from scratch through card, which lays out one row
 * and adds a dial button when the row has a phone number.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Supply & demand listings 供求信息: own posts plus demo items, labelled 出售/求购. */
public class SupplyFragment extends Fragment {
    private static final String[] CATS = {"全部", "铜", "铝", "不锈钢", "锌", "镍", "铅", "电缆"};

    /**
     * cat indexes CATS, and 0 means no category filter; tab 0 shows rows whose type is 出售, tab 1
     * shows rows typed 求购.
     */
    private int cat = 0, tab = 0;       // 0=供应(出售) 1=求购
    /**
     * Kept trimmed and lowercased by the search watcher, so it can be compared directly with the
     * lowercased text that render builds.
     */
    private String kw = "";
    private LinearLayout catGrid, listContainer;
    /**
     * Each row must hold at least seven entries, because render and card read indices 0 through 6
     * without bounds checks.
     */
    private final List<String[]> data = new ArrayList<String[]>();
    // {公告类型, 标题, 摘要, 公司, 联系人, 电话, 地区}

    /** Creates an instance meant to be embedded in another screen (no back header). */
    public static SupplyFragment embedded() {
        // The flag is read back in onCreateView to decide whether the back header is added.
        SupplyFragment f = new SupplyFragment();
        Bundle b = new Bundle();
        b.putBoolean("embedded", true);
        f.setArguments(b);
        return f;
    }

    /**
     * Appends to whatever d already holds, so the caller decides what comes first; here the user's
     * own posts come first.
     */
    static void demo(List<String[]> d) {
        d.add(new String[]{"求购","求购废铜/废铝/电缆 厂家直收","珠三角 · 参考电议 · 约1000吨","示例商户A","联系人A","000-0000 0001","东莞"});
        d.add(new String[]{"求购","现金求购废铜 20吨起","佛山禅城 · 上门提货","示例商户B","联系人B","000-0000 0002","佛山"});
        d.add(new String[]{"求购","求购废铝6063/边角料 20吨","广州 · 参考价 20,700元/吨","示例商户C","联系人C","000-0000 0003","广州"});
        d.add(new String[]{"求购","求购304/316废不锈钢 15吨","深圳 · 参考价 8,950元/吨","示例商户D","联系人D","000-0000 0004","深圳"});
        d.add(new String[]{"求购","求购废旧电线电缆、变压器","广东全省 · 高价上门","示例商户E","联系人E","000-0000 0005","东莞"});
        d.add(new String[]{"求购","求购废马达铜 / 光亮铜","中山 · 可验货","示例商户F","联系人F","000-0000 0006","中山"});
        d.add(new String[]{"出售","出售废紫铜 25吨 Cu≥99%","佛山 · 参考价 68,200元/吨","示例商户G","联系人G","000-0000 0007","佛山"});
        d.add(new String[]{"出售","出售废铝边角料 / 门窗铝 18吨","广州 · 参考价 19,300元/吨","示例商户H","联系人H","000-0000 0008","广州"});
        d.add(new String[]{"出售","出售黄杂铜 H62 12吨","东莞 · 参考价 61,700元/吨","示例商户I","联系人I","000-0000 0009","东莞"});
        d.add(new String[]{"出售","出售201废不锈钢新料 8吨","深圳 · 参考价 4,250元/吨","示例商户J","联系人J","000-0000 0010","深圳"});
        d.add(new String[]{"出售","长期供应废铜线 约80吨/月","广东 · 适合贸易加工","示例商户K","联系人K","000-0000 0011","广州"});
        d.add(new String[]{"出售","出售废旧铜电机 38吨","湛江 · 设备更换清仓","示例商户L","联系人L","000-0000 0012","湛江"});
        d.add(new String[]{"求购","求购废铅酸电池 50吨","肇庆 · 参考价 9,800元/吨","示例商户M","联系人M","000-0000 0013","肇庆"});
        d.add(new String[]{"求购","求购废锌合金/锌渣 10吨","宁波 · 参考价 17,600元/吨","示例商户N","联系人N","000-0000 0014","宁波"});
        d.add(new String[]{"求购","求购废镍/镍板边角 5吨","苏州 · 价格电议","示例商户O","联系人O","000-0000 0015","苏州"});
        d.add(new String[]{"求购","求购铝屑/铝刨花 30吨","江门 · 参考价 15,900元/吨","示例商户P","联系人P","000-0000 0016","江门"});
        d.add(new String[]{"求购","长期求购废黄铜屑","台州 · 月需约40吨","示例商户Q","联系人Q","000-0000 0017","台州"});
        d.add(new String[]{"出售","出售废铝易拉罐压块 22吨","上海 · 参考价 16,800元/吨","示例商户R","联系人R","000-0000 0018","上海"});
        d.add(new String[]{"出售","出售316不锈钢冲压料 10吨","无锡 · 参考价 11,200元/吨","示例商户S","联系人S","000-0000 0019","无锡"});
        d.add(new String[]{"出售","出售铜米 Cu≥99.9% 6吨","惠州 · 参考价 72,500元/吨","示例商户T","联系人T","000-0000 0020","惠州"});
        d.add(new String[]{"出售","出售废旧铝合金轮毂 15吨","杭州 · 参考价 18,400元/吨","示例商户U","联系人U","000-0000 0021","杭州"});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Cleared because onCreateView can run again for the same fragment, and without this the
        // rows would be added twice.
        data.clear();
        // Personal ads first, then the demo marketplace.
        for (String[] ad : PublishStore.load(ctx)) {
            // Saved ads shorter than seven fields are skipped. Fields 6, 5 and 4 become the
            // summary line, and field 6 is also the region. The contact falls back to 本人 and the
            // phone to empty, so a nine-field ad shows no dial button.
            if (ad.length >= 7)
                data.add(new String[]{ad[0], ad[1],
                        ad[6] + " · " + ad[5] + " · " + ad[4], "我的发布",
                        ad.length > 9 ? ad[9] : "本人", ad.length > 10 ? ad[10] : "", ad[6]});
        }
        demo(data);

        LinearLayout root = Ui.vbox(ctx);
        root.setBackgroundColor(Ui.BG);
        // No arguments, or arguments without the flag, count as a standalone screen.
        boolean embedded = getArguments() != null && getArguments().getBoolean("embedded");

        // The back header is only shown when the screen stands alone.
        if (!embedded) {
            View header = Ui.headerWithBack(ctx, "供求信息", "信息参考同行平台整理，联系前请自行核实", Ui.backFor(this));
            if (header != null) root.addView(header);
        }

        LinearLayout sb = Ui.vbox(ctx);
        sb.setBackgroundColor(Ui.WHITE);
        sb.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 10));
        EditText search = new EditText(ctx);
        search.setHint("搜索品类、公司、地区、联系人");
        search.setTextSize(13);
        search.setSingleLine(true);
        search.setBackground(Ui.round(Ui.WHITE, 0, Ui.dp(ctx, 18)));
        search.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 7), Ui.dp(ctx, 14), Ui.dp(ctx, 7));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(ctx, 10);
        sb.addView(search, slp);
        root.addView(sb);

        // The tab callback stores the chosen index before calling render, because render reads tab
        // to choose the row type.
        root.addView(Ui.tabs(ctx, new String[]{"供应", "求购"}, tab, i -> { tab = i; render(); }));

        ScrollView scroll = new ScrollView(ctx);
        LinearLayout inner = Ui.vbox(ctx);
        scroll.addView(inner);

        catGrid = Ui.vbox(ctx);
        inner.addView(catGrid);
        paintCats();

        listContainer = Ui.vbox(ctx);
        listContainer.setPadding(0, 0, 0, Ui.dp(ctx, 24));
        inner.addView(listContainer);
        // Zero height with weight 1 lets the scroll area take whatever height the header, search
        // bar and tabs leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke filters the list again right away; a blank or whitespace-only
                // query becomes empty and turns the keyword filter off.
                kw = s.toString().trim().toLowerCase();
                render();
            }
        });
        // Must run after listContainer is created, because render clears and fills it.
        render();
        return root;
    }

    /**
     * Rebuilds the whole chip grid so that only the chip at index cat is drawn as selected.
     */
    private void paintCats() {
        Context ctx = requireContext();
        catGrid.removeAllViews();
        GridLayout g = new GridLayout(ctx);
        g.setColumnCount(4);
        g.setBackground(Ui.round(Ui.WHITE, 0, Ui.dp(ctx, 10)));
        g.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8));
        for (int i = 0; i < CATS.length; i++) {
            final int k = i;
            TextView t = Ui.chip(ctx, CATS[i], i == cat, Ui.GOLD);
            // Repaints first so the highlight moves, then filters the list with the new category.
            t.setOnClickListener(v -> { cat = k; paintCats(); render(); });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Zero width together with the weight-1 column spec gives four equal columns, so the
            // eight categories fill two rows.
            lp.width = 0;
            lp.setMargins(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
            g.addView(t, lp);
        }
        catGrid.addView(g, Ui.cardLp(ctx));
    }

    /**
     * A row is shown only if it passes three checks in turn: its type matches the tab, the keyword
     * appears in its text, and the chosen category name appears in its text.
     */
    private void render() {
        Context ctx = requireContext();
        listContainer.removeAllViews();
        String want = tab == 0 ? "出售" : "求购";
        int n = 0;
        for (String[] d : data) {
            if (!want.equals(d[0])) continue;
            // All seven fields are joined with no separator and lowercased, so one substring check
            // covers title, company, contact, phone and region.
            String blob = (d[0] + d[1] + d[2] + d[3] + d[4] + d[5] + d[6]).toLowerCase();
            if (!kw.isEmpty() && !blob.contains(kw)) continue;
            // The category test is a plain substring match. For example, choosing 铜 (index 1)
            // keeps both "出售废紫铜 25吨" and "出售黄杂铜 H62 12吨".
            if (cat > 0 && !blob.contains(CATS[cat])) continue;
            n++;
            listContainer.addView(card(ctx, d), Ui.cardLp(ctx));
        }
        // n counts rows that passed all checks, and a placeholder message replaces an empty
        // result.
        if (n == 0) {
            TextView empty = Ui.text(ctx, "未找到相关信息", 13, 0xFF999999);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(ctx, 30), 0, 0);
            listContainer.addView(empty);
        }
    }

    // Card view for a single listing, with a dial button when a phone number is present.
    static View card(Context ctx, String[] d) {
        LinearLayout card = Ui.hbox(ctx);
        card.setGravity(Gravity.NO_GRAVITY);
        card.setBackground(Ui.round(Ui.WHITE, 0, Ui.dp(ctx, 10)));
        card.setClipToOutline(true);

        View bar = new View(ctx);
        bar.setBackgroundColor(Ui.GOLD);
        card.addView(bar, new LinearLayout.LayoutParams(Ui.dp(ctx, 4), -1));

        LinearLayout body = Ui.vbox(ctx);
        body.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11));
        card.addView(body, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout top = Ui.hbox(ctx);
        top.setGravity(Gravity.TOP);
        TextView title = Ui.bold(ctx, d[1], 15, Ui.TEXT);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, 0, Ui.dp(ctx, 8), 0);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        // Any type other than 求购 gets the green-free style: a red 供应 tag.
        boolean buy = "求购".equals(d[0]);
        TextView tag = Ui.text(ctx, buy ? "求购" : "供应", 11, buy ? Ui.GREEN : Ui.RED);
        tag.setSingleLine(true);
        tag.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2));
        tag.setBackground(Ui.round(buy ? 0xFFE8F7EE : 0xFFFDECEC, 0, Ui.dp(ctx, 4)));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = Ui.dp(ctx, 1);
        top.addView(tag, tlp);
        body.addView(top);

        // A summary containing 元 carries a price, and it is drawn in red to stand out from plain
        // summaries.
        TextView meta = Ui.text(ctx, d[2], 13, d[2].contains("元") ? Ui.RED : Ui.SUB);
        meta.setPadding(0, Ui.dp(ctx, 5), 0, 0);
        body.addView(meta);
        TextView co = Ui.text(ctx, "🏢 " + d[3], 12, 0xFF374151);
        co.setPadding(0, Ui.dp(ctx, 5), 0, 0);
        body.addView(co);

        LinearLayout foot = Ui.hbox(ctx);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, Ui.dp(ctx, 8), 0, 0);
        TextView contact = Ui.text(ctx, "👤 " + d[4] + "  📍" + d[6] + "\n☎ " + d[5], 12, Ui.SUB);
        contact.setPadding(0, 0, Ui.dp(ctx, 8), 0);
        foot.addView(contact, new LinearLayout.LayoutParams(0, -2, 1));
        // Rows with an empty phone field, such as saved ads without field 10, get no dial button.
        if (!d[5].isEmpty()) {
            TextView call = Ui.bold(ctx, "拨打", 13, Ui.WHITE);
            call.setBackground(Ui.round(Ui.GOLD, 0, Ui.dp(ctx, 14)));
            call.setGravity(Gravity.CENTER);
            call.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 6), Ui.dp(ctx, 14), Ui.dp(ctx, 6));
            // Spaces and hyphens are removed before building the tel: URI, so "000-0000 0001"
            // becomes "tel:00000000001". ACTION_DIAL opens the dialer with the number filled in
            // and does not place the call.
            call.setOnClickListener(v -> ctx.startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + d[5].replace(" ", "").replace("-", "")))));
            foot.addView(call, new LinearLayout.LayoutParams(-2, -2));
        }
        body.addView(foot);
        return card;
    }
}
