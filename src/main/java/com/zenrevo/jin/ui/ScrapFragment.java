/*
 * Renders scrap buy and sell listings from the fixed items table as a scrolling column of cards.
 * Each row is read by index: 0 kind, 1 title, 2 company, 3 contact, 4 phone, 5 place and age.
 * embedded() sets an argument that onCreateView reads to drop the back header and shrink the
 * bottom padding; without it the fragment renders as the standalone page. scrapCard builds one
 * card and listLp gives each card its margins, and both are static so they need only a Context.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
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

public class ScrapFragment extends Fragment {

    /**
     * Every row needs at least six entries, since scrapCard reads index 5 unchecked.
     */
    final String[][] items = {
        {"求购","求购电解铜边料 / 光亮铜","示例商户一","联系人一","000-0000 0001","东莞 · 2小时前"},
        {"出售","出售废铝边角料 20吨","示例商户二","联系人二","000 0000 0002","佛山 · 5小时前"},
        {"求购","求购废不锈钢 201 / 304","示例商户三","联系人三","000-0000 0003","深圳 · 昨天"},
        {"出售","出售废铜线 / 马达铜","示例商户四","联系人四","000 0000 0004","东莞 · 昨天"},
        {"求购","现金回收废铜废铝","示例商户五","联系人五","000 0000 0005","佛山 · 昨天"},
        {"出售","出售黄杂铜 H62 约12吨","示例商户六","联系人六","000 0000 0006","广州 · 前天"},
        {"求购","求购废铅酸电池 50吨","示例商户七","联系人七","000-0000 0007","肇庆 · 前天"},
        {"出售","出售废铝易拉罐压块 22吨","示例商户八","联系人八","000-0000 0008","上海 · 3天前"},
        {"求购","求购铝屑/铝刨花 30吨","示例商户九","联系人九","000 0000 0009","江门 · 3天前"},
        {"出售","出售铜米 Cu≥99.9% 6吨","示例商户十","联系人十","000 0000 0010","惠州 · 4天前"},
        {"求购","求购废镍/镍板边角","示例商户十一","联系人十一","000 0000 0011","苏州 · 5天前"},
    };

    public static ScrapFragment embedded() {
        ScrapFragment f = new ScrapFragment();
        Bundle b = new Bundle();
        b.putBoolean("embedded", true);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent,
                             Bundle state) {
        Context c = requireContext();
        Ui.init(c);
        // Missing arguments count as standalone, so a plain new ScrapFragment() shows the header.
        boolean embedded = getArguments() != null
                && getArguments().getBoolean("embedded");

        LinearLayout col = Ui.vbox(c);
        col.setBackgroundColor(Ui.BG);
        if (!embedded) {
            col.addView(Ui.headerWithBack(c, "废料报价", "回收商求购/出售信息 · 一键联系",
                    Ui.backFor(this)));
        }
        // 底部留白：内嵌 16dp，独立页 24dp
        col.setPadding(0, 0, 0, Ui.dp(c, embedded ? 16 : 24));

        for (String[] it : items) {
            col.addView(scrapCard(c, it), listLp(c));
        }

        // Wrapping the column in a ScrollView makes the whole list scroll together, header
        // included.
        ScrollView sv = new ScrollView(c);
        sv.setBackgroundColor(Ui.BG);
        sv.addView(col);
        return sv;
    }

    static LinearLayout.LayoutParams listLp(Context c) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 10dp bottom margin is the gap between stacked cards, with 16dp on each side.
        p.setMargins(Ui.dp(c, 16), 0, Ui.dp(c, 16), Ui.dp(c, 10));
        return p;
    }

    static View scrapCard(Context c, String[] it) {
        // Only the exact value 求购 counts as a buy; any other kind shows the sale tag.
        boolean buy = "求购".equals(it[0]);
        LinearLayout box = Ui.vbox(c);
        box.setBackgroundResource(R.drawable.bg_card);
        box.setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 12));

        LinearLayout top = Ui.hbox(c);
        top.setGravity(Gravity.TOP);
        TextView tag = Ui.tag(c, buy ? "求购" : "供应", buy ? "line" : "sale");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.rightMargin = Ui.dp(c, 8);
        tlp.topMargin = Ui.dp(c, 1);
        top.addView(tag, tlp);
        TextView title = Ui.bold(c, it[1], 14, Ui.INK);
        title.setLineSpacing(Ui.dp(c, 2), 1f);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(top);

        LinearLayout co = Ui.hbox(c);
        co.setPadding(0, Ui.dp(c, 8), 0, 0);
        ImageView ci = Ui.icon(c, R.drawable.ic_building,
                Ui.NAVY_SOFT, 14);
        co.addView(ci);
        TextView cname = Ui.text(c, " " + it[2], 12, Ui.NAVY_SOFT);
        cname.setTypeface(null, Typeface.BOLD);
        cname.setSingleLine(true);
        co.addView(cname, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(co);

        LinearLayout meta = Ui.hbox(c);
        meta.setPadding(0, Ui.dp(c, 8), 0, 0);
        LinearLayout info = Ui.hbox(c);
        info.addView(Ui.icon(c, R.drawable.ic_user, Ui.INK3, 12));
        TextView who = Ui.text(c, " " + it[3], 11, Ui.INK3);
        info.addView(who);
        View gap = new View(c);
        // A blank 12dp-wide view spaces the contact name from the location icon.
        info.addView(gap,
                new LinearLayout.LayoutParams(Ui.dp(c, 12), 1));
        info.addView(Ui.icon(c, R.drawable.ic_pin, Ui.INK3, 12));
        TextView t = Ui.text(c, " " + it[5], 11, Ui.INK3);
        info.addView(t);
        meta.addView(info, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The call button appears only when a phone value exists, so a row with an empty phone
        // offers no way to dial.
        if (it[4] != null && !it[4].isEmpty()) {
            TextView call = Ui.callBtn(c, "  联系");
            call.setOnClickListener(v -> {
                try {
                    // Spaces and hyphens are stripped so both stored formats dial the same digits.
                    // ACTION_DIAL only opens the dialer prefilled, and when no app handles it the
                    // exception is swallowed and the tap does nothing.
                    c.startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + it[4]
                                    .replace(" ", "").replace("-", ""))));
                } catch (Exception e) { /* 无拨号盘则静默 */ }
            });
            meta.addView(call);
        }
        box.addView(meta);
        return box;
    }
}
