/*
 * Robolectric tests of the splash screen's first-run privacy consent. A bottom sheet is expected
 * after a delay of more than 1000 ms and at most 1500 ms. Both privacy links open WebActivity on
 * the bundled asset page. Agreeing stores privacy_accepted in jhb_prefs and routes to
 * LoginActivity with a gate extra, or to MainActivity when jhb_auth holds a token. Each test
 * builds a fresh SplashActivity through start() and advances the main looper by fixed amounts.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.containing;
import static com.zenrevo.jin.Views.first;
import static com.zenrevo.jin.Views.text;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstRunShowsSheetOpensPrivacyAndAgreeGoesToLogin() {
        SplashActivity a = start();
        assertNotNull(text(a, "金衡宝"));
        assertNotNull(text(a, "金属行情 · 企业供需"));
        // At 1000 ms the sheet must not be up yet. Another 500 ms brings it, so the delay lies
        // between those two marks.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(text(a, "用户隐私保护提示"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(text(a, "用户隐私保护提示"));

        // The 《隐私协议》 span in the body and the 点击查看完整 line both open the bundled page.
        Spanned body = (Spanned) containing(a, "请阅读并同意").getText();
        // The first ClickableSpan in the body text must cover exactly 《隐私协议》.
        ClickableSpan span = body.getSpans(0, body.length(), ClickableSpan.class)[0];
        assertEquals("《隐私协议》", body.subSequence(body.getSpanStart(span), body.getSpanEnd(span)).toString());
        span.onClick(containing(a, "请阅读并同意"));
        click(a, "点击查看完整");
        // The span click and the 点击查看完整 click each queued an intent. The loop drains both and
        // builds each as a WebActivity to check its WebView loaded the asset page.
        for (int i = 0; i < 2; i++) {
            Intent web = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            WebActivity w = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            WebView v = first(w.getWindow().getDecorView(), WebView.class);
            assertEquals("file:///android_asset/privacy.html", Shadows.shadowOf(v).getLastLoadedUrl());
        }

        click(a, "同意并继续");
        assertTrue(app().getSharedPreferences("jhb_prefs", 0).getBoolean("privacy_accepted", false));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // With no token stored, agreeing goes to LoginActivity with gate=true and the splash
        // finishes.
        assertTrue(next.getBooleanExtra("gate", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void agreeWithTokenGoesToMainAndLaterRunsSkipTheSheet() {
        // A token stored before launch makes agreeing route to MainActivity instead of login.
        app().getSharedPreferences("jhb_auth", 0).edit().putString("token", "t").commit();
        SplashActivity a = start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(a, "同意并继续");
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Consent is stored: the next launch routes straight on, without the sheet.
        SplashActivity b = start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // After the full 1500 ms no sheet appears, yet routing to MainActivity still happens and
        // the splash finishes.
        assertNull(text(b, "用户隐私保护提示"));
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }
}
