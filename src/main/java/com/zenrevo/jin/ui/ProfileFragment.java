/*
 * Builds the profile screen entirely in code as a scroll view: a dark header with the company
 * name, masked phone and review-status badge, a stats card, two menu cards and a version footer.
 * Company data comes from CompanyStore, publish counts from PublishStore, the favourite count from
 * WatchlistStore, and the phone and session token from the "jhb_auth" preferences. Menu rows and
 * the badge route through onMenu or openCompany, which either shows the stored profile or opens
 * companyForm. A successful submit saves, posts and then calls refresh, which asks MainActivity to
 * switch to the mine tab.
 */
package com.zenrevo.jin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 个人中心：会话头部 + 我的发布统计 + 入口 + 企业认证 + 反馈 + 账户注销 */
public class ProfileFragment extends Fragment {

    // 隐私协议页面
    public static final String PRIVACY_URL = "https://app-site.example/privacy";
    // 关于弹窗打开的公司官网
    public static final String SITE_URL = "https://app-site.example/";

    /**
     * The inflater, container and saved state are not used; the whole tree is created here and the
     * ScrollView is returned as the fragment's root.
     */
    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        Context ctx = requireContext();
        Ui.init(ctx);

        ScrollView sv = new ScrollView(ctx);
        sv.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.vbox(ctx);
        // Clipping is turned off so that views drawn past their slot are not cut off, such as the
        // stats card pulled 18dp up over the header.
        page.setClipChildren(false);
        page.setClipToPadding(false);
        sv.addView(page);

        // 数据
        CompanyStore cs = CompanyStore.load(ctx);
        // The stored "phone" key wins whenever it exists, even if it is empty; the company phone
        // is used only when the key is absent. An empty value makes mask return "".
        String phone = ctx.getSharedPreferences("jhb_auth", Context.MODE_PRIVATE).getString("phone", cs.phone);
        // When cs.has() is false, the header shows a placeholder line instead of a company name.
        String company = cs.has() ? cs.company : "未填写企业资料";

        // ───── 深色头部 ─────
        LinearLayout head = Ui.vbox(ctx);
        head.setBackgroundColor(Ui.NAVY_DEEP);

        LinearLayout user = Ui.hbox(ctx);
        // The 28dp bottom padding leaves room for the stats card's -18dp top margin to overlap the
        // header without covering the status badge.
        user.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 8), Ui.dp(ctx, 20), Ui.dp(ctx, 28));
        ImageView avatar = new ImageView(ctx);
        avatar.setImageResource(R.drawable.splash_logo);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setClipToOutline(true);
        avatar.setBackground(Ui.round(Ui.NAVY_DEEP, 0, Ui.dp(ctx, 18)));
        avatar.setElevation(Ui.dp(ctx, 2));
        int avS = Ui.dimen(ctx, R.dimen.avatar);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(avS, avS);
        ap.rightMargin = Ui.dp(ctx, 14);
        user.addView(avatar, ap);

        LinearLayout nm = Ui.vbox(ctx);
        TextView nick = Ui.bold(ctx, company, 17f, Ui.WHITE);
        nick.setMaxLines(2);
        nick.setEllipsize(TextUtils.TruncateAt.END);
        nick.setLetterSpacing(0.02f);
        nm.addView(nick);
        TextView acct = Ui.text(ctx, mask(phone), 12f, 0x9EFFFFFF);
        acct.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        Ui.tabular(acct);                       // 手机号 tnum
        nm.addView(acct);
        // 胶囊状态徽（点击进企业认证）
        LinearLayout statusRow = Ui.hbox(ctx);
        statusRow.setPadding(0, Ui.dp(ctx, 8), 0, 0);
        // An approved status shows a fixed label in gold. Pending also uses gold, rejected uses
        // the "up" style, and any other status uses "line", each with cs.statusLabel() as its
        // text.
        TextView badge = Ui.tag(ctx, CompanyStore.APPROVED.equals(cs.status) ? "  已认证" : "  " + cs.statusLabel(),
                CompanyStore.APPROVED.equals(cs.status) ? "gold" : (CompanyStore.PENDING.equals(cs.status) ? "gold" : (CompanyStore.REJECTED.equals(cs.status) ? "up" : "line")));
        // Tapping the badge opens the same company dialog as the menu row.
        badge.setOnClickListener(v -> openCompany());
        statusRow.addView(badge);
        nm.addView(statusRow);
        // A zero width with weight 1 makes the text column fill the width left after the avatar.
        user.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(user);
        page.addView(head);

        // ───── 我的发布统计（浮起 stat 卡，叠在头部下缘）─────
        List<String[]> pubs = PublishStore.load(ctx);
        // Only entries whose first field is "求购" count as buy requests. Every other entry,
        // including an empty array, counts as supply. For example, 5 entries with 2 buys give 5, 3
        // and 2.
        int myBuy = 0; for (String[] p : pubs) if (p.length > 0 && "求购".equals(p[0])) myBuy++;
        int favSize = WatchlistStore.size(ctx);
        // Each stat holds the displayed value, its label and a target code read by the click
        // handler below.
        String[][] stats = {
                { String.valueOf(pubs.size()),     "我的发布", "p" },
                { String.valueOf(pubs.size() - myBuy), "供应", "p" },
                { String.valueOf(myBuy),           "求购", "p" },
                { String.valueOf(favSize),         "自选金属", "m" } };
        LinearLayout statRow = Ui.hbox(ctx);
        statRow.setBackgroundResource(R.drawable.bg_card);
        statRow.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), Ui.dp(ctx, 4), Ui.dp(ctx, 14));
        for (String[] s : stats) {
            LinearLayout cell = Ui.vbox(ctx);
            cell.setGravity(Gravity.CENTER);
            TextView num = Ui.bold(ctx, s[0], 18f, Ui.NAVY);
            Ui.tabular(num);
            num.setGravity(Gravity.CENTER);
            cell.addView(num);
            TextView lab = Ui.text(ctx, s[1], 11f, Ui.INK3);
            lab.setGravity(Gravity.CENTER);
            lab.setPadding(0, Ui.dp(ctx, 2), 0, 0);
            cell.addView(lab);
            // "m" cells open the price tab and every other cell opens the publish tab. The loop
            // variable s is captured per cell.
            cell.setOnClickListener(v -> MainActivity.go(getActivity(), "m".equals(s[2]) ? MainActivity.TAB_PRICE : MainActivity.TAB_PUBLISH));
            statRow.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin pulls the card up over the header's bottom padding.
        sp.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, -18), Ui.dp(ctx, 16), Ui.dp(ctx, 12));
        page.addView(statRow, sp);

        // ───── 菜单主卡（功能入口：发布管理 / 自选 / 企业资料 / 反馈）─────
        page.addView(menuCard(ctx, cs, new Object[][]{
                { R.drawable.ic_doc,      "发布管理", "",                          false },
                { R.drawable.ic_star,     "自选金属", "",                          false },
                { R.drawable.ic_building, "企业资料与认证", cs.statusLabel(),       false },
                { R.drawable.ic_chat,     "意见反馈", "",                            false },
        }));

        // ───── 账户卡：账户注销 / 隐私协议 / 关于 ─────
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
        sp2.setMargins(Ui.dp(ctx, 16), Ui.dp(ctx, 10), Ui.dp(ctx, 16), 0);
        // Passing sp2 replaces the layout params menuCard set on the card, so this card gets a
        // 10dp top gap as well as the 16dp side margins.
        page.addView(menuCard(ctx, cs, new Object[][]{
                { R.drawable.ic_trash, "账户注销",   "",          true },
                { R.drawable.ic_doc,   "隐私协议",   "",          false },
                { R.drawable.ic_info,  "关于金衡宝", "",          false },
        }), sp2);

        // 版本号页脚
        TextView foot = Ui.text(ctx, "金衡宝 · 行情仅供参考 · " + verName(), 11f, Ui.INK3);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 24));
        page.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        return sv;
    }

    /** 圆角白卡 + 图标圆 + 项间细线。items: [drawableRes, title, rightText, isDanger] */
    private LinearLayout menuCard(Context ctx, CompanyStore cs, Object[][] items) {
        LinearLayout card = Ui.vbox(ctx);
        card.setBackgroundResource(R.drawable.bg_card);
        for (int i = 0; i < items.length; i++) {
            // Each item array must hold, in order, an int drawable, a title String, a right-hand
            // String and a flag; any other type in these slots throws ClassCastException.
            int res = (int) items[i][0];
            String title = (String) items[i][1];
            // A null or non-Boolean flag counts as not dangerous.
            boolean danger = Boolean.TRUE.equals(items[i][3]);
            LinearLayout row = Ui.hbox(ctx);
            row.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
            ImageView ic = new ImageView(ctx);
            ic.setImageResource(res);
            // Danger rows get the UP tint and the danger icon background; every other row uses
            // GOLD_DEEP.
            ic.setImageTintList(ColorStateList.valueOf(danger ? Ui.UP : Ui.GOLD_DEEP));
            ic.setBackgroundResource(danger ? R.drawable.bg_menu_icon_danger : R.drawable.bg_menu_icon);
            int iS = Ui.dimen(ctx, R.dimen.menu_icon);
            int iP = Ui.dp(ctx, 8);
            ic.setPadding(iP, iP, iP, iP);
            ic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iS, iS);
            ip.rightMargin = Ui.dp(ctx, 12);
            row.addView(ic, ip);

            TextView t = Ui.text(ctx, title, 14f, Ui.INK);
            t.setTypeface(null, Typeface.BOLD);
            row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

            String right = (String) items[i][2];
            // The right-hand text appears only when it is non-empty. If statusLabel() returns an
            // empty string, the company row shows no text even when approved.
            if (right != null && !right.isEmpty()) {
                TextView r = Ui.text(ctx, right, 12f, Ui.INK3);
                // 企业资料已通过认证 → 角标点亮
                if ("企业资料与认证".equals(title) && CompanyStore.APPROVED.equals(cs.status)) {
                    r.setText("已认证"); r.setTextColor(Ui.GOLD_DEEP);
                }
                r.setPadding(0, 0, Ui.dp(ctx, 6), 0);
                row.addView(r);
            }
            row.addView(Ui.icon(ctx, R.drawable.ic_chevron, Ui.C(ctx, R.color.icon_muted), 16));
            // The title is captured per row, so each row dispatches its own entry.
            row.setOnClickListener(v -> onMenu(title));
            card.addView(row);
            // A hairline separates rows but is never added after the last row.
            if (i < items.length - 1) {
                View hl = Ui.hairline(ctx);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, 1);
                hp.leftMargin = Ui.dp(ctx, 58);              // 与标题左缘对齐
                card.addView(hl, hp);
            }
        }
        // These params give the card 16dp side margins and no vertical margin, unless the caller
        // passes its own params to addView.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.setMargins(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0);
        card.setLayoutParams(pp);
        return card;
    }

    /**
     * Null or empty input gives "", and values shorter than 7 characters are shown unmasked.
     * Otherwise the first 3 and last 4 characters are kept, so "13812345678" becomes
     * "138****5678", and a 7-character "1234567" becomes "123****4567".
     */
    private static String mask(String p) {
        return (p == null || p.isEmpty()) ? "" : (p.length() < 7 ? p : p.substring(0, 3) + "****" + p.substring(p.length() - 4));
    }

    /**
     * Nothing happens when the fragment is not hosted by MainActivity.
     */
    private void refresh() { if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).switchTab(MainActivity.TAB_MINE); }
    /**
     * Zero or negative timestamps show a dash. Other values are formatted as year-month-day
     * hour:minute in the device's default time zone.
     */
    private static String fmt(long ts) { return ts <= 0 ? "—" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts)); }

    /** 无资料 → 直接进填写；有资料 → 展示审核状态 + 修改入口。不要求先登录 */
    private void openCompany() {
        // The store is reloaded here instead of reusing the copy from onCreateView, so the dialog
        // shows what was last saved.
        Context ctx = requireContext();
        CompanyStore cs = CompanyStore.load(ctx);
        // With no profile stored, the summary is skipped and the form opens straight away.
        if (!cs.has()) { companyForm(cs); return; }

        StringBuilder m = new StringBuilder();
        m.append("认证状态：").append(cs.statusLabel()).append("\n\n");
        m.append("企业名称：").append(cs.company).append("\n");
        // Empty fields are shown as a dash; these calls assume the store's strings are non-null.
        m.append("统一社会信用代码：").append(cs.creditCode.isEmpty() ? "—" : cs.creditCode).append("\n");
        m.append("联系人：").append(cs.contact.isEmpty() ? "—" : cs.contact).append("\n");
        m.append("手机：").append(cs.phone.isEmpty() ? "—" : cs.phone).append("\n");
        m.append("提交时间：").append(fmt(cs.submittedAt));
        // The review time is listed only when it is set, and the rejection reason only for a
        // rejected status with a non-empty reason.
        if (cs.reviewedAt > 0) m.append("\n审核时间：").append(fmt(cs.reviewedAt));
        if (CompanyStore.REJECTED.equals(cs.status) && !cs.rejectReason.isEmpty())
            m.append("\n驳回原因：").append(cs.rejectReason);
        if (!cs.note.isEmpty()) m.append("\n备注：").append(cs.note);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle("企业资料与认证").setMessage(m)
                .setPositiveButton("确定", null);
        // Every status except approved gets an edit button that opens the form with the loaded
        // store; its label changes for a rejected profile.
        if (!CompanyStore.APPROVED.equals(cs.status))
            b.setNeutralButton(CompanyStore.REJECTED.equals(cs.status) ? "修改并重新提交" : "修改资料",
                    (d, w) -> companyForm(cs));
        b.show();
    }

    /** 填写/编辑提交表 → 本地保存 + 上报审核 */
    private void companyForm(CompanyStore cs) {
        Context ctx = requireContext();
        LinearLayout f = Ui.vbox(ctx);
        int pad = Ui.dp(ctx, 18); f.setPadding(pad, Ui.dp(ctx, 8), pad, 0);
        // Each field is prefilled from the store, so editing starts from the saved values.
        EditText company = input(ctx, f, "企业名称", cs.company, InputType.TYPE_CLASS_TEXT);
        EditText credit  = input(ctx, f, "统一社会信用代码（18位）", cs.creditCode, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText contact = input(ctx, f, "联系人", cs.contact, InputType.TYPE_CLASS_TEXT);
        EditText phone   = input(ctx, f, "电话号码", cs.phone, InputType.TYPE_CLASS_PHONE);

        ScrollView sv = new ScrollView(ctx); sv.addView(f);
        // The positive button is created with a null listener and rebound in onShowListener,
        // because the button exists only once the dialog is shown. Its default handling would also
        // close the dialog even when validation fails.
        AlertDialog d = new AlertDialog.Builder(ctx)
                .setTitle("提交企业认证").setView(sv)
                .setPositiveButton("提交", null)
                .setNegativeButton("取消", null)
                .create();
        // 自定义提交按钮点击，校验失败时不关闭对话框
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String comp = company.getText().toString().trim();
            // The credit code is upper-cased before the check, which tests only that it is 18
            // characters long.
            String cc   = credit.getText().toString().trim().toUpperCase();
            String ct   = contact.getText().toString().trim();
            String ph   = phone.getText().toString().trim();
            // The checks run in field order. The first failure marks that field and returns,
            // leaving the dialog open.
            if (comp.isEmpty())         { company.setError("请填写企业名称"); return; }
            if (cc.length() != 18)      { credit.setError("信用代码应为18位"); return; }
            if (ct.isEmpty())           { contact.setError("请填写联系人"); return; }
            // The phone must be "1" followed by exactly 10 digits: "13812345678" passes, while
            // "23812345678" and "1381234567" fail.
            if (!ph.matches("1\\d{10}")){ phone.setError("请填写 11 位手机号"); return; }
            cs.company = comp; cs.creditCode = cc; cs.contact = ct; cs.phone = ph;
            // A resubmission resets the profile to pending, clears the rejection reason and review
            // time, and stamps the current submit time.
            cs.status = CompanyStore.PENDING; cs.rejectReason = ""; cs.reviewedAt = 0; cs.submittedAt = System.currentTimeMillis();
            // The store is saved locally before it is posted for review.
            cs.save(ctx);                  // 本地保存
            cs.post(ctx);                  // 上报审核
            Toast.makeText(ctx, "已提交，审核中", Toast.LENGTH_SHORT).show();
            // The dialog is closed before refresh, so the mine tab is switched to without the form
            // still showing.
            d.dismiss(); refresh();
        }));
        d.show();
    }

    private static EditText input(Context ctx, LinearLayout parent, String label, String text, int type) {
        // The label view is added above its input, so fields appear in the order the calls are
        // made.
        parent.addView(Ui.fieldLabel(ctx, label));
        EditText e = Ui.input(ctx, label);
        e.setText(text); e.setInputType(type);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(ctx, 10);
        parent.addView(e, lp);
        return e;
    }

    /** 当前是否持有会话 token（仅读本地存储，不发请求） */
    private boolean isLoggedIn() {
        // A missing key falls back to "", so both an absent token and an empty token count as
        // logged out.
        String tk = requireContext().getSharedPreferences("jhb_auth", Context.MODE_PRIVATE).getString("token", "");
        return tk != null && !tk.isEmpty();
    }

    /** 重新登录：短信找回暂不可用 → 引导至登录页重新输入账号密码 */
    private void openRelogin() {
        new AlertDialog.Builder(requireContext())
                .setTitle("重新登录")
                .setMessage("短信找回暂不可用。请使用 11 位电话号码账户和 7 位密码重新登录；忘记密码请联系客服。")
                .setPositiveButton("去登录", (d, w) -> {
                    // The extra tells LoginActivity this launch is a re-login.
                    Intent it = new Intent(requireContext(), LoginActivity.class);
                    it.putExtra(LoginActivity.EXTRA_RELOGIN, true);
                    startActivity(it);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 账户注销：未登录先要求登录，已登录进入注销页 */
    private void openDeleteAccount() {
        // Without a local token, a toast is shown and the re-login dialog opens instead of the
        // deletion page.
        if (!isLoggedIn()) {                              // 未持有会话：先要求登录
            Toast.makeText(requireContext(), "请先登录后再注销", Toast.LENGTH_SHORT).show();
            openRelogin();
            return;
        }
        startActivity(new Intent(requireContext(), DeleteAccountActivity.class));
    }

    /** 菜单分发（按标题） */
    private void onMenu(String item) {
        // Titles with no matching case do nothing.
        switch (item) {
            case "发布管理": MainActivity.go(getActivity(), MainActivity.TAB_PUBLISH); break;
            // The sub-page index is set before navigating, so it is in place when the price tab
            // opens.
            case "自选金属": MainActivity.pendingPriceSub = 0; MainActivity.go(getActivity(), MainActivity.TAB_PRICE); break;
            case "企业资料与认证": openCompany(); break;
            case "意见反馈": startActivity(new Intent(requireContext(), FeedbackActivity.class)); break;
            case "找回登录": openRelogin(); break;
            case "账户注销": openDeleteAccount(); break;
            case "隐私协议": WebActivity.open(requireContext(), "隐私协议", PRIVACY_URL); break;
            case "关于金衡宝": {
                new AlertDialog.Builder(requireContext())
                        .setTitle("关于金衡宝")
                        .setMessage("金衡宝 · 金属行情与废料信息平台\n版本 " + verName()
                                + "\n\n运营主体：示例信息服务公司"
                                + "\nAPP备案号：湘ICP备00000000号-3A"
                                + "\n网站备案号：湘ICP备00000000号-1")
                        .setPositiveButton("确定", null)
                        .setNeutralButton("访问官网", (d, w) -> openUrl(SITE_URL))
                        .show();
                break;
            }
        }
    }

    /** 打开外链；无可用浏览器时提示而不崩溃 */
    private void openUrl(String url) {
        // Any failure to start the view intent, for example when no app can handle the link, is
        // caught and shown as a long toast with the URL.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(requireContext(), "无法打开浏览器：" + url, Toast.LENGTH_LONG).show(); }
    }

    private String verName() {
        // The name comes from the installed package info; if the lookup throws, the fixed fallback
        // string is returned.
        try { return requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0.6"; }
    }
}
