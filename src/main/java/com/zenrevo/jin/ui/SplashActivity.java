/*
 * Shows a launch screen built in code, then after a fixed delay on the main thread decides where
 * to go next. If the privacy flag in shared preferences is unset, it lays a consent sheet over the
 * splash. Agreeing stores the flag and routes. Declining closes the task's activities and ends the
 * process. Routing opens the main screen when a non-empty token is stored in a separate
 * preferences file, otherwise the login screen. The routed flag and isFinishing checks allow at
 * most one route per instance.
 */
package com.zenrevo.jin.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevo.jin.R;

/**
 * 启动屏:logo + 品牌名 + 副标题。停留约 1.4s 后:未同意隐私协议时弹出隐私协议,同意后进入;
 * 之后有登录凭证直达主页,否则进登录页。
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Read in afterSplash and written by the agree button. A missing key reads as false, so a
     * fresh install always sees the consent sheet.
     */
    public static final String PREFS = "jhb_prefs";
    public static final String KEY_PRIVACY = "privacy_accepted";
    /**
     * Delay in milliseconds before afterSplash runs: 1400 ms is 1.4 s.
     */
    private static final long SPLASH_MS = 1400L;

    /**
     * Holds the splash column and, when needed, the consent overlay. The overlay is added later,
     * so it stacks above the splash.
     */
    private FrameLayout root;
    /**
     * Set once in goNext, so a repeated tap or a late callback cannot start a second screen.
     */
    private boolean routed;
    /**
     * Bound to the main looper so afterSplash runs on the UI thread. Keeping it in a field lets
     * onDestroy cancel the pending callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        Ui.navyStatus(this, true);

        root = new FrameLayout(this);
        LinearLayout splash = Ui.vbox(this);
        splash.setGravity(Gravity.CENTER_HORIZONTAL);
        splash.setBackgroundResource(R.drawable.bg_splash);

        View sp1 = new View(this);
        // Zero-height spacers of weight 1 above and below the content share the free height
        // equally, which centers the column vertically.
        splash.addView(sp1, new LinearLayout.LayoutParams(-1, 0, 1));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundResource(R.drawable.bg_logo_shadow); // 轻阴影托住图标
        logo.setClipToOutline(true);
        logo.setElevation(Ui.dp(this, 8));
        int logoSz = Ui.dimen(this, R.dimen.splash_logo);
        splash.addView(logo, new LinearLayout.LayoutParams(logoSz, logoSz));

        TextView name = Ui.bold(this, "金衡宝", 32, Ui.GOLD_BRIGHT);
        name.setGravity(Gravity.CENTER);
        name.setLetterSpacing(0.22f);
        name.setPadding(0, Ui.dp(this, 28), 0, 0);
        splash.addView(name);

        TextView sub = Ui.text(this, "金属行情 · 企业供需", 14, 0xFFE8C547);
        sub.setTypeface(Typeface.DEFAULT_BOLD);
        sub.setGravity(Gravity.CENTER);
        sub.setLetterSpacing(0.14f);
        sub.setPadding(0, Ui.dp(this, 10), 0, 0);
        splash.addView(sub);

        TextView motto = Ui.text(this, "专业  ·  可信  ·  高效", 12, Ui.C(this, R.color.splash_gold_soft));
        motto.setGravity(Gravity.CENTER);
        motto.setLetterSpacing(0.22f);
        motto.setPadding(0, Ui.dp(this, 64), 0, 0);
        splash.addView(motto);
        View sp2 = new View(this);
        splash.addView(sp2, new LinearLayout.LayoutParams(-1, 0, 1));

        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Fires once after SPLASH_MS unless onDestroy removes it first.
        handler.postDelayed(this::afterSplash, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        // A recreated instance posts its own delay, so this one must not route as well.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void afterSplash() {
        // Bails out when the activity is closing or has already routed, so a stale callback starts
        // nothing.
        if (isFinishing() || routed) return;
        boolean accepted = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_PRIVACY, false);
        if (!accepted) {
            showPrivacySheet();
        } else {
            goNext();
        }
    }

    private void openPrivacy() {
        // 隐私协议为外链文档(WebActivity 二级页)
        WebActivity.open(this, "隐私协议",
                        "https://privacy-host.example/privacy");
    }

    /** 隐私协议底部弹窗。 */
    private void showPrivacySheet() {
        // Fills the root and is clickable, so taps on the dimmed area are consumed and never reach
        // the splash beneath.
        FrameLayout dim = new FrameLayout(this);
        dim.setBackgroundColor(Ui.C(this, R.color.scrim));
        dim.setClickable(true);

        LinearLayout modal = Ui.vbox(this);
        modal.setBackgroundResource(R.drawable.bg_modal);
        modal.setPadding(Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 20));
        modal.setElevation(Ui.dp(this, 16));

        TextView title = Ui.bold(this, "用户隐私保护提示", 18, Ui.INK);
        title.setLetterSpacing(0.02f);
        modal.addView(title);

        TextView body = new TextView(this);
        body.setTextSize(14);
        body.setTextColor(Ui.BODY);
        body.setLineSpacing(0, 1.7f);
        body.setPadding(0, Ui.dp(this, 12), 0, 0);
        String a = "欢迎使用金衡宝。为保障您的合法权益，请阅读并同意";
        String b = "《隐私协议》";
        String c = "后再继续使用。不同意将退出应用。";
        SpannableString ss = new SpannableString(a + b + c);
        // Span offsets: s is where b starts and e is where it ends, so only the bracketed title in
        // b is clickable.
        int s = a.length(), e = s + b.length();
        ss.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) { openPrivacy(); }
            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(Ui.GOLD_DEEP); ds.setUnderlineText(false); ds.setFakeBoldText(true);
            }
        }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        body.setText(ss);
        // ClickableSpan.onClick fires only with a link movement method. The transparent highlight
        // hides the tap background.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setHighlightColor(0x00000000);
        modal.addView(body);

        TextView viewLink = Ui.bold(this, "点击查看完整《隐私协议》  ›", 13, Ui.GOLD_DEEP);
        viewLink.setPadding(0, Ui.dp(this, 12), 0, 0);
        viewLink.setOnClickListener(v -> openPrivacy());
        modal.addView(viewLink);

        TextView agree = Ui.primaryBtn(this, "同意并继续");
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, Ui.dimen(this, R.dimen.btn_height));
        ap.topMargin = Ui.dp(this, 20);
        agree.setOnClickListener(v -> {
            // apply() writes in the background. goNext reads a different preferences file, so
            // routing does not wait on this write.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, true).apply();
            goNext();
        });
        modal.addView(agree, ap);

        TextView deny = Ui.textBtn(this, "不同意");
        // finishAffinity closes this task's activities before System.exit ends the process.
        deny.setOnClickListener(v -> { finishAffinity(); System.exit(0); });
        modal.addView(deny, new LinearLayout.LayoutParams(-1, Ui.dp(this, 40)));

        // -2 is wrap content height. Bottom gravity plus the margins anchor the sheet 28 dp above
        // the bottom edge.
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        mlp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 28));
        dim.addView(modal, mlp);
        root.addView(dim, new FrameLayout.LayoutParams(-1, -1));
    }

    /** 同意后:有登录凭证进主页,否则进登录页。 */
    private void goNext() {
        // routed is set before starting the next screen, so a second agree tap returns here and
        // does nothing.
        if (routed || isFinishing()) return;
        routed = true;
        // A missing key yields the empty default, which sends the user to login.
        String token = getSharedPreferences("jhb_auth", MODE_PRIVATE).getString("token", "");
        Intent next;
        if (token != null && !token.isEmpty()) {
            next = new Intent(this, MainActivity.class);
        } else {
            next = new Intent(this, LoginActivity.class);
            // Only the login route sets EXTRA_GATE to true.
            next.putExtra(LoginActivity.EXTRA_GATE, true);
        }
        startActivity(next);
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }
}
