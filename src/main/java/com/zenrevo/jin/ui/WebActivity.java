/*
 * Shows a page in a full-height WebView below a header with a back button, reading the title and
 * URL from the intent extras that open sets. A page counts as a privacy page when its URL contains
 * "privacy", or when the URL is non-null and the title contains the privacy word. Privacy pages
 * load the bundled asset directly. Other pages load from the network. Main-frame load errors and
 * HTTP status 400 or above go to loadFallback, which acts at most once per activity through
 * fellBack.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {
    public static final String ASSET_PRIVACY = "file:///android_asset/privacy.html";

    private WebView web;
    private String url;
    private boolean isPrivacy;
    private boolean fellBack;

    public static void open(Context c, String title, String url) {
        c.startActivity(new Intent(c, WebActivity.class).putExtra("title", title).putExtra("url", url));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.init(this);
        Ui.navyStatus(this, false);
        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // A null url makes this false even if the title matches; a title match with any non-null
        // url makes it true.
        isPrivacy = url != null && (url.contains("privacy") || (title != null && title.contains("隐私")));

        // 以 privacy.html 结尾的地址改为以 privacy 结尾
        if (url != null && url.endsWith("privacy.html")) {
            url = url.substring(0, url.length() - "privacy.html".length()) + "privacy";
        }

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.WHITE);
        col.addView(Ui.headerWithBack(this, title != null ? title : "", null, this::onBackPressed));

        web = new WebView(this);
        WebSettings set = web.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setLoadsImagesAutomatically(true);
        set.setAllowFileAccess(true);
        set.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return false;
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures trigger the fallback, so a failed image or script on a
                // loaded page is ignored.
                if (req != null && req.isForMainFrame()) loadFallback();
            }

            @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                // This older callback has no request to inspect, so every error it reports
                // triggers the fallback.
                loadFallback();
            }

            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                // Only main-frame responses with status 400 or higher count; a 3xx or 2xx response
                // does not.
                if (req != null && req.isForMainFrame() && res != null && res.getStatusCode() >= 400)
                    loadFallback();
            }

            @Override public void onPageFinished(WebView v, String finishedUrl) {
                if (!isPrivacy || fellBack || finishedUrl == null || !finishedUrl.startsWith("http")) return;
                v.evaluateJavascript("(function(){var t=document.body&&document.body.innerText?document.body.innerText.trim():''; return t.length>40?'1':'0';})()",
                        r -> {
                            if ("\"0\"".equals(r) || "0".equals(r)) loadFallback();
                        });
            }
        });
        // Width -1 matches the parent, and a height of 0 with weight 1 makes the WebView fill all
        // the space below the header.
        col.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(col);

        // With no URL, a non-privacy page only gets a toast and the WebView stays empty.
        if (url == null || url.isEmpty()) {
            loadFallback();
        } else if (isPrivacy) {
            // 隐私协议直接加载内置 HTML，不走网络
            web.loadUrl(ASSET_PRIVACY);
            // Marking the fallback as used keeps later errors from showing a toast or reloading
            // the asset.
            fellBack = true;
        } else {
            web.loadUrl(url);
        }
    }

    private void loadFallback() {
        // The guard limits the fallback to one run, even when several error callbacks fire for the
        // same failure.
        if (fellBack || web == null) return;
        fellBack = true;
        if (isPrivacy) {
            Toast.makeText(this, "网络异常，已加载本地隐私协议", Toast.LENGTH_SHORT).show();
            web.loadUrl(ASSET_PRIVACY);
        } else {
            Toast.makeText(this, "页面加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onBackPressed() {
        // Back steps through the WebView's history first, and closes the activity only when there
        // is no earlier page.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
