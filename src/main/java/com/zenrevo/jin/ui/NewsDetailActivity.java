/*
 * Shows one news item on a full screen built entirely in code. A caller passes a JSON item to
 * open, which copies six string fields into intent extras. onCreate reads them back through s and
 * builds three parts: a top bar, a scrolling body and a footer. The body holds an optional cover
 * image, the title, a meta line, a divider and the summary split by paragraphs. The footer shows
 * the source, which source derives from meta, and a button that opens the original link.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 资讯详情页 */
public class NewsDetailActivity extends AppCompatActivity {

    /** 在应用内打开资讯详情 */
    public static void open(Context ctx, JSONObject n) {
        Intent i = new Intent(ctx, NewsDetailActivity.class);
        // optString yields "" for a missing key, so each of these six extras is always present,
        // though possibly empty. Other fields of the item are not passed on.
        for (String k : new String[]{"title", "meta", "category", "summary", "url", "imageKey"}) {
            i.putExtra(k, n.optString(k));
        }
        ctx.startActivity(i);
    }

    private String s(String k) {
        String v = getIntent().getStringExtra(k);
        // Returns "" rather than null, so onCreate can call isEmpty and string concatenation on
        // every field without null checks.
        return v == null ? "" : v.trim();
    }

    /** 从 meta（日期 · 来源）拆出来源 */
    static String source(String meta) {
        // Strips a leading date-like prefix: one to four digits, a - / or . separator, one or two
        // digits, an optional second separator with one or two digits, then an optional · or |
        // separator and surrounding spaces.
        String t = meta.replaceAll("^\\s*\\d{1,4}[-/.]\\d{1,2}([-/.]\\d{1,2})?\\s*[·|]?\\s*", "").trim();
        // When nothing is left, because meta was empty or held only the date, a fixed default
        // source label is shown instead.
        return t.isEmpty() ? "鑫达资讯" : t;
    }

    /** 把摘要规整成段落：换行拆段；要点型用「：」+「；」分句，长文再按「。」分段 */
    static List<String> paragraphs(String summary) {
        List<String> out = new ArrayList<>();
        // Splits on runs of newlines, so several blank lines between blocks produce no empty
        // paragraphs.
        for (String block : summary.split("\\n+")) {
            block = block.trim();
            if (block.isEmpty()) continue;
            int c = block.indexOf('：');
            // A heading is split off only when a full-width colon sits at index 1 to 59 and a
            // full-width semicolon follows it. Example: "A：b；c。" has the colon at 1 and the
            // semicolon at 3, so "A：" becomes its own paragraph and "b；c。" continues below.
            if (c > 0 && c < 60 && block.indexOf('；') > c) {
                out.add(block.substring(0, c + 1));
                block = block.substring(c + 1);
            }
            // Lookbehind splits after each full-width semicolon or full stop and keeps the mark on
            // the preceding segment, so "b；c。" yields "b；" and "c。".
            for (String seg : block.split("(?<=；)|(?<=。)")) {
                seg = seg.trim();
                if (!seg.isEmpty()) out.add(seg);
            }
        }
        return out;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Ui.navyStatus(this, false);

        String title = s("title"), meta = s("meta"), category = s("category");
        String summary = s("summary"), url = s("url"), imageKey = s("imageKey");

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);

        // —— 顶栏：返回 + 标题 ——
        LinearLayout bar = Ui.hbox(this);
        bar.setBackgroundColor(Ui.WHITE);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        TextView back = Ui.bold(this, "‹", 26, Ui.INK);
        back.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 14), 0);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        bar.addView(Ui.bold(this, "资讯详情", 17, Ui.INK));
        root.addView(bar);

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.vbox(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 20));
        sv.addView(body);

        // —— 封面头图 ——
        int resId = imageKey.isEmpty() ? 0 : getResources()
                .getIdentifier(imageKey, "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and an empty key is skipped
        // before the lookup. The cover is added only for a key that resolves.
        if (resId != 0) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(resId);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clipping to the outline lets the rounded background set just below trim the cropped
            // image's corners.
            iv.setClipToOutline(true);
            iv.setBackground(Ui.round(Ui.WHITE, 0, Ui.dp(this, 10)));
            // -1 is MATCH_PARENT, so the cover spans the body width at a fixed height.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, Ui.dp(this, 170));
            ip.bottomMargin = Ui.dp(this, 14);
            body.addView(iv, ip);
        }

        // —— 标题 + 元信息 ——
        TextView tvT = Ui.bold(this, title.isEmpty() ? "资讯" : title, 20, Ui.INK);
        tvT.setLineSpacing(Ui.dp(this, 3), 1f);
        body.addView(tvT);
        // The " · " separator appears only when both parts are non-empty. Meta "X" with an empty
        // category shows just "X".
        TextView tvM = Ui.text(this, meta + (meta.isEmpty() || category.isEmpty() ? "" : " · ") + category,
                12, Ui.SUB);
        tvM.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        body.addView(tvM);

        // —— 金色分隔条 ——
        View gold = new View(this);
        gold.setBackgroundColor(Ui.GOLD);
        body.addView(gold, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 3)));

        // —— 正文段落 ——
        List<String> paras = paragraphs(summary);
        // An empty or blank summary yields no paragraphs. The list is a mutable ArrayList, so the
        // title and a fixed placeholder line can be added in place.
        if (paras.isEmpty()) {
            paras.add(title);
            paras.add("暂无更多正文内容，可点击下方「查看原文」阅读。");
        }
        for (String p : paras) {
            TextView tv = Ui.text(this, p, 16, 0xFF374151);
            tv.setLineSpacing(Ui.dp(this, 5), 1f);
            tv.setPadding(0, Ui.dp(this, 12), 0, 0);
            body.addView(tv);
        }

        // Zero height with weight 1 makes the scroll view take all space left between the top bar
        // and the footer. It must be added before the footer so the footer stays at the bottom.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // —— 底栏：来源 + 查看原文 ——
        LinearLayout foot = Ui.hbox(this);
        foot.setBackgroundColor(Ui.WHITE);
        foot.setElevation(Ui.dp(this, 6));
        foot.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout src = Ui.vbox(this);
        src.addView(Ui.bold(this, "来源：" + source(meta), 13, Ui.INK));
        if (!url.isEmpty()) {
            // getHost returns null for a string without an authority part, and the raw url is
            // shown then.
            String host = Uri.parse(url).getHost();
            TextView tvU = Ui.text(this, host != null ? host : url, 11, Ui.SUB);
            tvU.setSingleLine(true);
            tvU.setEllipsize(TextUtils.TruncateAt.END);
            src.addView(tvU);
        }
        // Width 0 with weight 1 gives the source column the leftover width, so the button keeps
        // its natural size. -2 is WRAP_CONTENT.
        foot.addView(src, new LinearLayout.LayoutParams(0, -2, 1));
        if (!url.isEmpty()) {
            TextView orig = Ui.bold(this, "查看原文", 13, Ui.WHITE);
            orig.setGravity(Gravity.CENTER);
            orig.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
            orig.setBackground(Ui.round(Ui.GOLD, 0, Ui.dp(this, 16)));
            orig.setOnClickListener(v -> {
                // If no app can handle the URI, the exception is swallowed and the tap does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            });
            foot.addView(orig);
        }
        root.addView(foot);

        setContentView(root);
    }
}
