/*
 * Shows one spot quote full-screen. open() packs a quote row's string fields into Intent extras,
 * and onCreate reads them back through extra(), which turns missing values into empty strings,
 * then builds the whole view tree in code. The page stacks a header with back and watchlist star,
 * a large price block, a BarSketch decoration seeded from name and price, and a card of related
 * quotes chosen by related() from PricesRepo.spot. PricesRepo.load has to run before related()
 * reads that list. Tapping a related row reopens this activity for that row and finishes the
 * current one, so detail pages replace one another rather than piling up.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevo.jin.R;
import com.zenrevo.jin.data.PricesRepo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 行情完整页。
 */
public class QuoteDetailActivity extends AppCompatActivity {

    /**
     * Row layout by index is 0 name, 1 price, 2 change, 3 unit, 4 category, 5 source, 6 date.
     * Index 0 is read unchecked, so item needs at least one element. A shorter array gets defaults
     * for its missing tail: a two-element row gets empty change, category and date, plus the
     * default unit and source.
     */
    public static void open(Context c, String[] item) {
        if (c == null || item == null) return;
        Intent it = new Intent(c, QuoteDetailActivity.class);
        it.putExtra("name",  item[0]);
        it.putExtra("price", item.length > 1 ? item[1] : "");
        it.putExtra("chg",   item.length > 2 ? item[2] : "");
        it.putExtra("unit",  item.length > 3 ? item[3] : "元/吨");
        it.putExtra("cat",   item.length > 4 ? item[4] : "");
        it.putExtra("src",   item.length > 5 ? item[5] : "上海金属网");
        it.putExtra("date",  item.length > 6 ? item[6] : "");
        c.startActivity(it);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Ui.navyStatus(this, false);
        // Loads the shared price list so that related() further down finds PricesRepo.spot filled.
        PricesRepo.load(this);

        // Every extra comes back as a non-null string, so the isEmpty() checks below stand in for
        // missing values.
        String name = extra("name"), price = extra("price"), chg = extra("chg");
        String unit = extra("unit"), cat = extra("cat"), src = extra("src"), date = extra("date");

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);

        /* header: back + title + star */
        LinearLayout hdr = Ui.hbox(this);
        hdr.setBackgroundColor(Ui.BG);
        hdr.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 10));
        ImageView back = Ui.iconBtn(this, R.drawable.ic_back, Ui.INK, false);
        back.setOnClickListener(v -> finish());
        hdr.addView(back);
        LinearLayout tt = Ui.vbox(this);
        tt.setPadding(Ui.dp(this, 4), 0, 0, 0);
        TextView t1 = Ui.bold(this, name.isEmpty() ? "行情详情" : name, 18, Ui.INK);
        t1.setSingleLine(true);
        tt.addView(t1);
        TextView t2 = Ui.text(this, "现货行情详情", 11, Ui.INK3);
        t2.setPadding(0, Ui.dp(this, 2), 0, 0);
        tt.addView(t2);
        hdr.addView(tt, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array holds the star state because the click lambda cannot reassign a
        // local. It starts from the stored watchlist and takes whatever toggle() returns on each
        // tap.
        final boolean[] starred = {WatchlistStore.has(this, name)};
        ImageView star = Ui.iconBtn(this,
                starred[0] ? R.drawable.ic_star_fill : R.drawable.ic_star, Ui.GOLD, false);
        star.setOnClickListener(v -> {
            starred[0] = WatchlistStore.toggle(this, name);
            star.setImageResource(starred[0] ? R.drawable.ic_star_fill : R.drawable.ic_star);
        });
        hdr.addView(star);
        root.addView(hdr);

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.vbox(this);
        sv.addView(body);

        /* big price block */
        LinearLayout big = Ui.vbox(this);
        big.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
        TextView sub = Ui.text(this, (src.isEmpty() ? "上海金属网" : src) + " · 中间价", 14, Ui.INK2);
        big.addView(sub);
        LinearLayout pr = Ui.hbox(this);
        pr.setPadding(0, Ui.dp(this, 4), 0, 0);
        TextView pv = Ui.bold(this, price.isEmpty() ? "--" : price, 36, Ui.INK);
        Ui.tabular(pv);
        pr.addView(pv);
        TextView un = Ui.text(this, unit.isEmpty() ? "元/吨" : unit, 13, Ui.INK3);
        un.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), 0, 0);
        pr.addView(un);
        big.addView(pr);
        LinearLayout cr = Ui.hbox(this);
        cr.setPadding(0, Ui.dp(this, 8), 0, 0);
        cr.addView(Ui.chgBadge(this, Ui.chgLabel(price, chg)));
        TextView cmp = Ui.text(this, "较上一报价日", 11, Ui.INK3);
        cmp.setPadding(Ui.dp(this, 10), 0, 0, 0);
        cr.addView(cmp);
        big.addView(cr);
        body.addView(big);

        /* bar sketch */
        BarSketch bs = new BarSketch(this, name + price);
        LinearLayout.LayoutParams bsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 72));
        bsLp.setMargins(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 16));
        body.addView(bs, bsLp);

        /* related */
        TextView t3 = Ui.bold(this, "相关报价", 13, Ui.INK);
        t3.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 8));
        body.addView(t3);

        LinearLayout rel = Ui.vbox(this);
        rel.setBackgroundResource(R.drawable.bg_card);
        List<String[]> rows = related(name, cat);
        // An empty result shows a single placeholder line instead of quote rows.
        if (rows.isEmpty()) {
            TextView nol = Ui.text(this, "暂无相关报价", 13, Ui.INK3);
            nol.setPadding(Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16));
            rel.addView(nol);
        } else {
            // When the passed date has the full yyyy-MM-dd length, every row shows its MM-dd.
            // Otherwise each row falls back to its own sixth field, or to this page's source when
            // the row is shorter.
            String pubShort = formatDate(date);
            for (int i = 0; i < rows.size(); i++) {
                // Hairlines go only between rows, so n rows get n - 1 separators.
                if (i > 0) rel.addView(Ui.hairline(this),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                Ui.dp(this, 1)));
                String[] r = rows.get(i);
                String pubDate = pubShort.isEmpty() ? (r.length > 5 ? r[5] : src) : pubShort;
                LinearLayout rr = Ui.quoteRow(this,
                        shortMark(r[0], r.length > 4 ? r[4] : cat),
                        r[0], pubDate, r[1], Ui.chgLabel(r[1], r[2]));
                // The row array goes straight to open(), so its fields map to extras by the same
                // index layout. Finishing here keeps back navigation from returning to the
                // previous detail page.
                rr.setOnClickListener(v -> {
                    open(this, r);
                    finish();
                });
                rel.addView(rr);
            }
        }
        LinearLayout.LayoutParams relLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relLp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        body.addView(rel, relLp);

        body.addView(Ui.footnote(this,
                "现货为上海金属网公开中间价，涨跌为较上一报价日。行情仅供参考，不构成交易建议。"));

        // Zero height with weight 1 lets the scroll area take exactly the space left under the
        // header.
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private String extra(String k) {
        String s = getIntent().getStringExtra(k);
        return s == null ? "" : s;
    }

    /** yyyy-MM-dd → MM-dd */
    private static String formatDate(String date) {
        // Drops the first five characters, so a yyyy-MM-dd value becomes MM-dd. Null, or anything
        // shorter than ten characters, gives an empty string, which the caller treats as no date.
        if (date == null || date.length() < 10) return "";
        return date.substring(5);
    }

    /** 列表左侧缩写：华南=南 / 上海、华东=沪 / 丝 / 杆 / 其余按品类 */
    private static String shortMark(String name, String cat) {
        // Checks run in order and the first match wins, so a name carrying both a south and a
        // Shanghai marker gets the south mark. Only when none match does Ui.markOf decide from the
        // category.
        if (name.contains("华南") || name.contains("/南")) return "南";
        if (name.contains("上海") || name.contains("/沪") || name.contains("华东"))
            return "沪";
        if (name.contains("丝")) return "丝";
        if (name.contains("杆")) return "杆";
        return Ui.markOf(cat, name);
    }

    /** 同名排首位，其余取同词干，不足 3 条时用同品类补，取 ≤8 条 */
    private List<String[]> related(String name, String cat) {
        List<String[]> rows = new ArrayList<>();
        String nameStem = stemOf(name);
        for (String[] r : PricesRepo.spot) {
            // The exact-name row is inserted at index 0, so it leads the list even when stem
            // matches appeared earlier in PricesRepo.spot.
            if (name.equals(r[0])) { rows.add(0, r); continue; }
            boolean sameCat = cat != null && !cat.isEmpty() && cat.equals(r.length > 4 ? r[4] : "");
            // stemOf returns an empty stem only for an empty name. The isEmpty() guard keeps that
            // stem from matching every row, since contains("") is always true.
            boolean stem = !nameStem.isEmpty() && r[0].contains(nameStem);
            if (stem || (sameCat && rows.size() < 6
                    && (r[0].contains(nameStem.isEmpty() ? "#####" : nameStem) || closeName(name, r[0]))))
                if (stem) rows.add(r);
        }
        // This fallback runs when fewer than three rows were found. It walks the list again and
        // adds same-category rows until six are held. contains() compares array identity, so rows
        // already collected from the same list are skipped.
        if (rows.size() < 3 && cat != null) {
            for (String[] r : PricesRepo.spot) {
                if (rows.contains(r)) continue;
                if (cat.equals(r.length > 4 ? r[4] : "")) rows.add(r);
                if (rows.size() >= 6) break;
            }
        }
        // Caps the list at eight. Copying the subList detaches the result from the longer list.
        if (rows.size() > 8) rows = new ArrayList<>(rows.subList(0, 8));
        return rows;
    }

    /**
     * True when other contains the first four characters of name, or all of name when it is
     * shorter. A six-character name is tested by its first four, and an empty or one-character
     * name never matches.
     */
    private static boolean closeName(String name, String other) {
        // 前缀匹配：取 name 前至多 4 字
        return name.length() >= 2 && other.contains(name.substring(0, Math.min(4, name.length())));
    }

    /**
     * Known metal names map to fixed stems so differently worded variants group together. Any
     * other name is cut at its first slash and kept to six characters: ABCDEFGH/xy gives ABCDEF. A
     * slash at index 0 leaves the whole name before trimming.
     */
    private static String stemOf(String name) {
        if (name.contains("电解铜")) return "电解铜";
        if (name.contains("A00")) return "A00";
        if (name.contains("电解镍")) return "电解镍";
        if (name.contains("锌锭") || name.contains("0#锌") || name.contains("1#锌")) return "锌";
        // 切到第一个 /，最多取前 6 字
        int slash = name.indexOf('/');
        String s = slash > 0 ? name.substring(0, slash) : name;
        s = s.length() > 6 ? s.substring(0, 6) : s;
        return s;
    }

    /**
     * 价格走势示意——按 seed 画 12 个确定性柱，末柱为金色渐变。
     */
    static class BarSketch extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Twelve relative bar heights in the range 28 to 72, fixed at construction and scaled
         * against 72 when drawn.
         */
        private final int[] h;
        private final int goldStart = 0xFFE8C547, goldEnd, mute = 0xFFD9E0EA;

        BarSketch(Context c, String seed) {
            super(c);
            Ui.init(c);
            goldEnd = Ui.GOLD;
            // A null seed falls back to 1; otherwise the string hash supplies the jitter bits.
            int s = seed == null ? 1 : seed.hashCode();
            int[] base = {38, 52, 46, 60, 55, 70, 64, 72, 58, 62, 54, 68};
            h = new int[base.length];
            for (int i = 0; i < base.length; i++) {
                // Each bar takes three bits of the seed, giving a jitter from -3 to +4. Java masks
                // int shift distances to five bits, so the last bar's shift of 33 acts as 1. For
                // example, bits 000 turn base 38 into 35 and bits 111 turn it into 42, and the
                // clamp keeps every height within 28 to 72.
                int jitter = ((s >> (i * 3)) & 7) - 3;
                h[i] = Math.max(28, Math.min(72, base[i] + jitter));
            }
        }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), ht = getHeight();
            int n = h.length;
            // Twelve bars share the width left after eleven 6dp gaps, so bw = (w - 66dp) / 12.
            float bw = (w - (n - 1) * dp(6)) / n;
            float r = dp(3);
            for (int i = 0; i < n; i++) {
                // A height of 72 spans the full view and 36 spans half of it.
                float bh = ht * (h[i] / 72f);
                float x = i * (bw + dp(6));
                float y = ht - bh;
                // Only the last bar gets the vertical gold gradient, running from its top to the
                // bottom. The shader is cleared for the other bars because a set shader would
                // override the plain colour.
                if (i == n - 1) {
                    p.setShader(new LinearGradient(0, y, 0, ht,
                            goldStart, goldEnd, Shader.TileMode.CLAMP));
                } else {
                    p.setShader(null);
                    p.setColor(mute);
                }
                cv.drawRoundRect(x, y, x + bw, ht, r, r, p);
            }
        }

        private float dp(float v) {
            return v * getResources().getDisplayMetrics().density;
        }
    }
}
