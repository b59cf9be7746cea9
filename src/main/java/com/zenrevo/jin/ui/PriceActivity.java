/*
 * Shows PriceFragment full-screen inside a container built in code.
 */
package com.zenrevo.jin.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** 报价页 - 全屏宿主 PriceFragment */
public class PriceActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        Ui.navyStatus(this, false);
        FrameLayout root = new FrameLayout(this);
        // The fragment transaction needs a container id, and this one reuses a framework id.
        root.setId(android.R.id.edit);
        setContentView(root);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it.
        if (b == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(root.getId(), new PriceFragment()).commit();
        }
    }
}
