/*
 * Shows NewsFragment full screen as a standalone page, opening on the tab passed as an Intent
 * extra.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** 承载 NewsFragment 的独立页面，初始 tab 由 Intent 传入。 */
public class NewsActivity extends AppCompatActivity {

    public static void open(Context c, int tab) {
        // A null context is ignored.
        if (c != null) c.startActivity(new Intent(c, NewsActivity.class).putExtra("tab", tab));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        // 二级页不使用 navy 状态栏样式
        Ui.navyStatus(this, false);
        FrameLayout f = new FrameLayout(this);
        // The container reuses a framework id, since the fragment transaction needs an id.
        f.setId(android.R.id.empty);
        setContentView(f);
        // The fragment is added only on first creation; after recreation the manager restores the
        // existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(f.getId(), NewsFragment.of(getIntent().getIntExtra("tab", 0))).commit();
        }
    }
}
