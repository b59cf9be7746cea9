/*
 * Hosts ScrapFragment full-screen in its standalone form with the back header, inside a frame that
 * uses the platform's android.R.id.edit as its id.
 */
package com.zenrevo.jin.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 废料报价 · 独立页。
 * 内嵌用 {@link ScrapFragment#embedded()}（不带返回头栏）。
 */
public class ScrapActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Ui.navyStatus(this, false);
        FrameLayout holder = new FrameLayout(this);
        holder.setId(android.R.id.edit);
        setContentView(holder);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (b == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(holder.getId(), new ScrapFragment())
                    .commit();
        }
    }
}
