/*
 * Static factories that build this app's views in code. They all read one shared palette of static
 * colour fields, which init fills from colour resources; until init runs those fields are 0, a
 * transparent colour. Widgets are plain TextViews, ImageViews and LinearLayouts, styled with
 * drawable resources and dp sizes. The chips, tabs and segment selectors keep their item views in
 * arrays captured by click lambdas. A tap restyles every item, then reports the index through
 * OnPick. The quote helpers share one lenient parser, num, so chgLabel, chgColor and chgBadge
 * agree on what counts as up, down or flat.
 */
package com.zenrevo.jin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

import java.util.Locale;

/**
 * 代码建视图用的静态工具：调色板、尺寸、文本/按钮/标签、头栏、分段与行情行。
 * init(Context) must run before any other helper reads a colour.
 */
public final class Ui {

    /**
     * No instances are made; every member is static.
     */
    private Ui() {}

    /** Filled by init() from the colour resources; 0 until then. */
    public static int GOLD, GOLD_BRIGHT, GOLD_DEEP, GOLD_DIM, INK, INK2, INK3, BODY,
            NAVY, NAVY_DEEP, NAVY_SOFT, BG, WHITE, LINE, UP, SUB, TEXT, GREEN, RED;
    /**
     * These are private, so callers reach the fall colour only through the GREEN alias or
     * chgColor, and the flat colour only through chgColor.
     */
    private static int DOWN, FLAT;

    /** Picked index of chips / tabs / segment. */
    public interface OnPick { void pick(int i); }

    /**
     * Each call reads every colour again and overwrites the static fields, so calling it from each
     * Activity only refreshes the same values. It must come before any helper that reads a colour
     * field.
     */
    public static void init(Context c) {
        GOLD = C(c, R.color.gold); GOLD_BRIGHT = C(c, R.color.gold_bright);
        GOLD_DEEP = C(c, R.color.gold_deep); GOLD_DIM = C(c, R.color.gold_dim);
        INK = C(c, R.color.ink); INK2 = C(c, R.color.ink_2); INK3 = C(c, R.color.ink_3);
        BODY = C(c, R.color.body_text);
        NAVY = C(c, R.color.navy); NAVY_DEEP = C(c, R.color.navy_deep); NAVY_SOFT = C(c, R.color.navy_soft);
        BG = C(c, R.color.bg); WHITE = C(c, R.color.white); LINE = C(c, R.color.line);
        UP = C(c, R.color.up); DOWN = C(c, R.color.down); FLAT = C(c, R.color.flat);
        // 无独立资源的别名：正文/次要文字取墨色，红=涨、绿=跌
        TEXT = INK; SUB = INK2; RED = UP; GREEN = DOWN;
    }

    public static int C(Context c, int colorRes) {
        return ContextCompat.getColor(c, colorRes);
    }

    // ---- 尺寸 ----

    public static int dp(Context c, float v) {
        // Worked example: at density 2.75, dp(c, 16) is round(44.0) = 44 px. It rounds rather than
        // truncates, so 0.5dp at density 3 gives round(1.5) = 2 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static int dimen(Context c, int dimenRes) {
        // getDimensionPixelSize converts the resource to whole pixels and keeps any non-zero size
        // at least one pixel.
        return c.getResources().getDimensionPixelSize(dimenRes);
    }

    // ---- 盒子与文字 ----

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Horizontal, children centred vertically. */
    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centring on the cross axis lines up icons and text of different heights in headers and
        // rows.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** size in sp. */
    public static TextView text(Context c, CharSequence s, float size, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is set explicitly in sp, so it follows the user's font scale setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        t.setTextColor(color);
        return t;
    }

    public static TextView bold(Context c, CharSequence s, float size, int color) {
        TextView t = text(c, s, size, color);
        // A null typeface keeps the default family and only adds the bold style.
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    public static TextView fieldLabel(Context c, String s) {
        TextView t = bold(c, s, 13, INK2);
        t.setPadding(0, 0, 0, dp(c, 6));
        return t;
    }

    /** 页底灰色说明。 */
    public static TextView footnote(Context c, String s) {
        TextView t = text(c, s, 11, INK3);
        // The extra line spacing is a pixel amount from dp; the multiplier 1 leaves normal line
        // height otherwise unchanged.
        t.setLineSpacing(dp(c, 3), 1f);
        t.setPadding(dp(c, 20), dp(c, 14), dp(c, 20), dp(c, 16));
        return t;
    }

    /** Line-coloured view; the caller gives its height. */
    public static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        return v;
    }

    /** 等宽数字 */
    public static void tabular(TextView t) {
        // "tnum" is the OpenType tabular-figures feature: every digit takes the same width, so
        // numbers in a column do not shift as their values change.
        t.setFontFeatureSettings("tnum");
    }

    /** Rounded rectangle; stroke is a stroke colour, 0 for none. */
    public static Drawable round(int fill, int stroke, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // The stroke width is 1 raw pixel, not dp, so it stays a hairline on every density.
        // Passing 0 skips the stroke altogether.
        if (stroke != 0) g.setStroke(1, stroke);
        return g;
    }

    public static Drawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        // OVAL fills the view's bounds, so the shape is a true circle only when the view is
        // square.
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /** 列表卡片：两侧 16dp，上方 10dp。 */
    public static LinearLayout.LayoutParams cardLp(Context c) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // There is no bottom margin; in a vertical list, each card's 10dp top margin makes the gap
        // to the card above.
        p.setMargins(dp(c, 16), dp(c, 10), dp(c, 16), 0);
        return p;
    }

    // ---- 控件 ----

    private static TextView btn(Context c, String label, int bg, int color, float size) {
        // Shared base of the public buttons: bold, centred, single-line text in sp over a drawable
        // resource background.
        TextView t = bold(c, label, size, color);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(bg);
        t.setSingleLine(true);
        return t;
    }

    /** 海军蓝主按钮；高度由调用方的 LayoutParams 给。 */
    public static TextView primaryBtn(Context c, String label) {
        return btn(c, label, R.drawable.bg_btn_navy, WHITE, 16);
    }

    public static TextView goldBtn(Context c, String label) {
        return btn(c, label, R.drawable.bg_btn_gold, NAVY_DEEP, 16);
    }

    /** Small outlined button sized by its padding. */
    public static TextView ghostBtn(Context c, String label) {
        TextView t = btn(c, label, R.drawable.bg_btn_ghost, NAVY, 12);
        t.setPadding(dp(c, 14), dp(c, 5), dp(c, 14), dp(c, 5));
        return t;
    }

    public static TextView textBtn(Context c, String label) {
        TextView t = btn(c, label, R.drawable.bg_btn_text, INK3, 15);
        // This overrides the bold set by btn, so the text button is the one button drawn in
        // regular weight.
        t.setTypeface(null, Typeface.NORMAL);
        return t;
    }

    /** 联系按钮：电话图标 + 文字。 */
    public static TextView callBtn(Context c, String label) {
        TextView t = btn(c, label, R.drawable.bg_btn_call, WHITE, 12);
        t.setPadding(dp(c, 12), dp(c, 5), dp(c, 12), dp(c, 5));
        // tinted returns null when the drawable can't be loaded; the button then shows its label
        // without an icon.
        Drawable d = tinted(c, R.drawable.ic_phone, WHITE);
        if (d != null) {
            int s = dp(c, 12);
            // setCompoundDrawablesRelative draws with the bounds already on the drawable and does
            // not measure it, so without this call the icon would be 0 by 0.
            d.setBounds(0, 0, s, s);
            // Relative placement puts the icon on the start side: left in left-to-right layouts,
            // right in right-to-left ones.
            t.setCompoundDrawablesRelative(d, null, null, null);
        }
        return t;
    }

    private static Drawable tinted(Context c, int res, int tint) {
        Drawable d = ContextCompat.getDrawable(c, res);
        if (d == null) return null;
        // mutate gives this drawable its own state, so setTint does not recolour other drawables
        // loaded from the same resource.
        d = d.mutate();
        d.setTint(tint);
        return d;
    }

    /** Square icon_btn-sized button; its own LayoutParams let callers add it without any. */
    public static ImageView iconBtn(Context c, int icon, int tint, boolean onDark) {
        ImageView v = new ImageView(c);
        v.setImageResource(icon);
        v.setImageTintList(ColorStateList.valueOf(tint));
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setBackgroundResource(onDark ? R.drawable.bg_icon_btn_dark : R.drawable.bg_icon_btn_light);
        int p = dp(c, 8);
        v.setPadding(p, p, p, p);
        // The side length is the icon_btn dimension in pixels. The 8dp padding on each side leaves
        // the rest for the image, which CENTER_INSIDE shrinks to fit but never enlarges.
        int s = dimen(c, R.dimen.icon_btn);
        v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return v;
    }

    public static ImageView icon(Context c, int res, int tint, float sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(tint));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return v;
    }

    /** Single-line field on bg_input; callers change lines / input type as needed. */
    public static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(INK3);
        e.setTextColor(INK);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        e.setSingleLine(true);
        e.setBackgroundResource(R.drawable.bg_input);
        // This is a minimum height, not a fixed one, so callers that allow more lines let the
        // field grow.
        e.setMinHeight(dimen(c, R.dimen.input_height));
        e.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        return e;
    }

    public static TextView pill(Context c, String label, boolean on) {
        // When on, the text is navy and bold over bg_pill_on; when off, it is INK2 and regular
        // over bg_pill. With no vertical padding, the height comes from the text or the caller's
        // LayoutParams.
        TextView t = text(c, label, 13, on ? NAVY : INK2);
        t.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        t.setBackgroundResource(on ? R.drawable.bg_pill_on : R.drawable.bg_pill);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        return t;
    }

    /** on: bold text in color over bg_chip_on. */
    public static TextView chip(Context c, String label, boolean on, int color) {
        TextView t = text(c, label, 13, INK2);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setMinHeight(dimen(c, R.dimen.chip_height));
        t.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        // On/off styling lives in chipOn so that chips() can restyle existing chips when the
        // selection changes, without rebuilding them.
        chipOn(t, on, color);
        return t;
    }

    private static void chipOn(TextView t, boolean on, int color) {
        // The off state is always INK2, regular, over bg_chip, whatever colour is passed.
        t.setTextColor(on ? color : INK2);
        t.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
    }

    /** style: "up", "gold", "line" or "sale"; anything else looks like "line". */
    public static TextView tag(Context c, String label, String style) {
        // These defaults give the "line" look. Since equals is called on the literals, a null
        // style also keeps them.
        int bg = R.drawable.bg_tag_line, color = INK2;
        if ("up".equals(style)) { bg = R.drawable.bg_tag_up; color = UP; }
        else if ("gold".equals(style)) { bg = R.drawable.bg_tag_gold; color = GOLD_DEEP; }
        else if ("sale".equals(style)) { bg = R.drawable.bg_tag_sale; color = UP; }
        TextView t = bold(c, label, 10, color);
        t.setSingleLine(true);
        t.setBackgroundResource(bg);
        t.setPadding(dp(c, 6), dp(c, 2), dp(c, 6), dp(c, 2));
        return t;
    }

    // ---- 头栏与切换 ----

    private static LinearLayout titles(Context c, String title, String subtitle) {
        // The title stays on one line, cut with an ellipsis at the end. The subtitle row is added
        // only when the subtitle is non-null and non-empty.
        LinearLayout tt = vbox(c);
        TextView t1 = bold(c, title, 18, INK);
        t1.setSingleLine(true);
        t1.setEllipsize(TextUtils.TruncateAt.END);
        tt.addView(t1);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView t2 = text(c, subtitle, 11, INK3);
            t2.setPadding(0, dp(c, 2), 0, 0);
            tt.addView(t2);
        }
        return tt;
    }

    /** 页面标题 + 副标题。 */
    public static LinearLayout header(Context c, String title, String subtitle) {
        LinearLayout h = hbox(c);
        h.setBackgroundColor(BG);
        h.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // Zero width with weight 1 gives the title block all the width left in the bar.
        h.addView(titles(c, title, subtitle), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return h;
    }

    /** 返回箭头 + 标题；subtitle may be null. */
    public static LinearLayout headerWithBack(Context c, String title, String subtitle, Runnable back) {
        LinearLayout h = hbox(c);
        h.setBackgroundColor(BG);
        h.setPadding(dp(c, 8), dp(c, 4), dp(c, 16), dp(c, 8));
        ImageView b = iconBtn(c, R.drawable.ic_back, INK, false);
        // With a null back, the arrow does nothing when tapped.
        b.setOnClickListener(v -> { if (back != null) back.run(); });
        h.addView(b);
        LinearLayout tt = titles(c, title, subtitle);
        tt.setPadding(dp(c, 4), 0, 0, 0);
        // Weight 1 lets a long title ellipsize instead of pushing past the bar's end padding.
        h.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return h;
    }

    /** Back arrow of a standalone page: Back on the hosting activity. */
    @SuppressWarnings("deprecation")
    public static Runnable backFor(Fragment f) {
        return () -> {
            // getActivity is null once the fragment is detached, so a late tap then does nothing.
            Activity a = f.getActivity();
            // onBackPressed is deprecated, hence the suppression; it runs the activity's Back
            // handling, as the system Back button would.
            if (a != null) a.onBackPressed();
        };
    }

    /** 横向可滚动的选择 chip 条。 */
    public static View chips(Context c, String[] labels, int selected, OnPick l) {
        HorizontalScrollView sv = new HorizontalScrollView(c);
        // The scroll bar is hidden; the row still scrolls sideways when the chips are wider than
        // the screen.
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = hbox(c);
        row.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // Every click lambda captures this array, so one tap can restyle all the chips. The array
        // is filled completely before any tap can happen.
        TextView[] items = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int k = i;
            // A selected index outside 0 to length-1, such as -1, starts with no chip on.
            items[i] = chip(c, labels[i], i == selected, GOLD_DEEP);
            items[i].setOnClickListener(v -> {
                // Restyle first, then report, so the listener runs with the new state already
                // applied. l must be non-null, since a tap calls it directly.
                for (int j = 0; j < items.length; j++) chipOn(items[j], j == k, GOLD_DEEP);
                l.pick(k);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes between chips only, not before the first; the row's padding gives the
            // outer margins.
            if (i > 0) lp.leftMargin = dp(c, 8);
            row.addView(items[i], lp);
        }
        sv.addView(row);
        return sv;
    }

    /** 等分标签栏，选中项金色下划线。 */
    public static View tabs(Context c, String[] labels, int selected, OnPick l) {
        LinearLayout bar = hbox(c);
        bar.setBackgroundColor(WHITE);
        TextView[] ts = new TextView[labels.length];
        View[] lines = new View[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int k = i;
            LinearLayout cell = vbox(c);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, dp(c, 10), 0, 0);
            ts[i] = text(c, labels[i], 14, INK2);
            ts[i].setSingleLine(true);
            ts[i].setGravity(Gravity.CENTER);
            cell.addView(ts[i]);
            lines[i] = new View(c);
            // A 20 by 3dp gold bar with 2dp corners; a stroke of 0 makes round() draw no border.
            lines[i].setBackground(round(GOLD, 0, dp(c, 2)));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dp(c, 20), dp(c, 3));
            ll.topMargin = dp(c, 7);
            cell.addView(lines[i], ll);
            // The whole cell takes taps, not just its label.
            cell.setOnClickListener(v -> { tabOn(ts, lines, k); l.pick(k); });
            // Equal weights on zero width give every tab the same width, whatever its label
            // length.
            bar.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Initial styling. A selected index out of range leaves every tab grey and without an
        // underline.
        tabOn(ts, lines, selected);
        return bar;
    }

    private static void tabOn(TextView[] ts, View[] lines, int sel) {
        for (int i = 0; i < ts.length; i++) {
            ts[i].setTextColor(i == sel ? INK : INK2);
            ts[i].setTypeface(null, i == sel ? Typeface.BOLD : Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the underline's space, so the cell height does not
            // change when the selection moves.
            lines[i].setVisibility(i == sel ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** 分段控件：灰色轨道内白色滑块。 */
    public static LinearLayout segment(Context c, String[] labels, int selected, OnPick l) {
        LinearLayout track = hbox(c);
        track.setBackgroundResource(R.drawable.bg_seg_track);
        int pad = dimen(c, R.dimen.seg_pad);
        track.setPadding(pad, pad, pad, pad);
        // Each cell's height is seg_height minus the top and bottom padding, so the whole track
        // comes to seg_height. For example, 36 px with 3 px padding gives 30 px cells. The max
        // keeps the result at 0 when the padding is more than half the height.
        int h = Math.max(0, dimen(c, R.dimen.seg_height) - 2 * pad);
        TextView[] ts = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int k = i;
            ts[i] = text(c, labels[i], 13, INK2);
            ts[i].setGravity(Gravity.CENTER);
            ts[i].setSingleLine(true);
            ts[i].setMinHeight(h);
            // Same order as in chips: restyle every segment, then report the pick.
            ts[i].setOnClickListener(v -> { segOn(c, ts, k); l.pick(k); });
            track.addView(ts[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        segOn(c, ts, selected);
        return track;
    }

    private static void segOn(Context c, TextView[] ts, int sel) {
        for (int i = 0; i < ts.length; i++) {
            boolean on = i == sel;
            // Resource id 0 removes the background, so only the selected cell shows the slider
            // drawable.
            ts[i].setBackgroundResource(on ? R.drawable.bg_tab_selected : 0);
            ts[i].setTextColor(on ? NAVY : INK2);
            ts[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            // The 1dp elevation lifts only the selected segment above the track.
            ts[i].setElevation(on ? dp(c, 1) : 0f);
        }
    }

    // ---- 行情 ----

    /** 行情行：左侧品种标记，中间名称 + 来源，右侧价格 + 涨跌。 */
    public static LinearLayout quoteRow(Context c, String mark, String name, String subline,
                                        String price, String change) {
        LinearLayout row = hbox(c);
        row.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));

        // A mark longer than two characters drops to 10sp to fit inside the qmark square. A null
        // mark counts as short and gets 13sp.
        TextView m = bold(c, mark, mark != null && mark.length() > 2 ? 10 : 13, GOLD_DEEP);
        m.setGravity(Gravity.CENTER);
        m.setSingleLine(true);
        m.setBackgroundResource(R.drawable.bg_qmark);
        int q = dimen(c, R.dimen.qmark_size);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(q, q);
        mp.rightMargin = dp(c, 12);
        row.addView(m, mp);

        LinearLayout mid = vbox(c);
        TextView n = bold(c, name, 14, INK);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(n);
        TextView s = text(c, subline, 11, INK3);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        s.setPadding(0, dp(c, 3), 0, 0);
        mid.addView(s);
        // The middle column takes the remaining width, so the name and source ellipsize instead of
        // pushing the price column off the row.
        row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout right = vbox(c);
        right.setGravity(Gravity.END);
        right.setPadding(dp(c, 8), 0, 0, 0);
        TextView p = bold(c, price, 16, INK);
        tabular(p);
        right.addView(p);
        // The colour comes from chgColor, so the change text must start with a number to show as
        // up or down; otherwise it is neutral.
        TextView ch = bold(c, change, 11, chgColor(change));
        tabular(ch);
        ch.setPadding(0, dp(c, 3), 0, 0);
        right.addView(ch);
        row.addView(right);
        return row;
    }

    /** 行首短标记：按品类（无则按品名）取金属字。 */
    public static String markOf(String category, String name) {
        // A non-empty category takes priority over the name; a null name counts as "".
        String s = category != null && !category.isEmpty() ? category : (name == null ? "" : name);
        // Order matters because the first match wins. "不锈钢" matches "不锈" and gives "锈" before the
        // general "钢" entry is reached. "重废钢" matches "废钢" and gives "废".
        String[][] marks = {{"不锈", "锈"}, {"废钢", "废"}, {"重废", "废"}, {"铜", "铜"}, {"铝", "铝"},
                {"镍", "镍"}, {"锌", "锌"}, {"铅", "铅"}, {"锡", "锡"}, {"钢", "钢"}};
        for (String[] k : marks) if (s.contains(k[0])) return k[1];
        // When no key matches, the mark is the string's first UTF-16 unit, or "·" for an empty
        // string.
        return s.isEmpty() ? "·" : s.substring(0, 1);
    }

    /** Leading number of s (commas and + ignored), or null. */
    private static Double num(String s) {
        if (s == null) return null;
        String t = s.trim();
        // Only the text before the first space counts, so "+1,250  +1.50%" reads as 1250. After
        // trim the first character can't be a space, so sp > 0 means there is a second token.
        int sp = t.indexOf(' ');
        if (sp > 0) t = t.substring(0, sp);
        // Commas and plus signs are removed but minus is kept, so "-3,400" parses to -3400. An
        // empty or non-numeric token makes parseDouble throw, which gives null.
        t = t.replace(",", "").replace("+", "");
        try { return Double.parseDouble(t); } catch (NumberFormatException e) { return null; }
    }

    /** "+1,250  +1.50%": change and its percentage against price - change; unparsable change as given. */
    public static String chgLabel(String price, String change) {
        Double c = num(change);
        // An unparsable change is returned as given; a null change becomes "".
        if (c == null) return change == null ? "" : change;
        String sign = c > 0 ? "+" : c < 0 ? "-" : "";
        double a = Math.abs(c);
        // Whole values get grouping commas and no decimals, other values two decimals: 1250
        // becomes "1,250" and 1250.5 becomes "1,250.50". Locale.US fixes the comma and dot
        // whatever the device locale.
        String v = sign + (a == Math.rint(a) ? String.format(Locale.US, "%,.0f", a)
                : String.format(Locale.US, "%,.2f", a));
        Double p = num(price);
        // The percentage is left out when the price can't be parsed or equals the change, since
        // the base would then be zero.
        if (p == null || p - c == 0) return v;
        // The base is the previous price, p - c. Worked example: price "70,500" and change "+500"
        // give c = 500 and base 70000, and 100 × 500 / 70000 = 0.714, so the result is "+500
        // +0.71%". The sign is added again because both numbers are printed as absolute values.
        return v + "  " + sign + String.format(Locale.US, "%.2f%%", Math.abs(100.0 * c / (p - c)));
    }

    /** 涨红跌绿，持平或无法解析为中性色。 */
    public static int chgColor(String change) {
        Double c = num(change);
        // Null and exact zero are both neutral. A rise maps to UP and a fall to DOWN.
        if (c == null || c == 0) return FLAT;
        return c > 0 ? UP : DOWN;
    }

    /** 涨跌徽标：底色随符号，白字。 */
    public static TextView chgBadge(Context c, String label) {
        Double v = num(label);
        // The background follows the sign of the label's leading number; the label itself is shown
        // unchanged.
        int bg = v == null || v == 0 ? R.drawable.bg_chg_flat : v > 0 ? R.drawable.bg_chg_up : R.drawable.bg_chg_down;
        TextView t = bold(c, label, 13, WHITE);
        tabular(t);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(bg);
        t.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        return t;
    }

    // ---- 状态栏 ----

    /** navy: navy bar with light icons; otherwise a light bar with dark icons. */
    @SuppressWarnings("deprecation")
    public static void navyStatus(Activity a, boolean navy) {
        Window w = a.getWindow();
        // The bar colour comes from the palette, so init must have run first.
        w.setStatusBarColor(navy ? NAVY_DEEP : BG);
        View d = w.getDecorView();
        int f = d.getSystemUiVisibility();
        // Only the LIGHT_STATUS_BAR bit is changed, and the other system UI flags are kept. When
        // the bit is set, the system draws dark icons for the light bar.
        d.setSystemUiVisibility(navy ? f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
