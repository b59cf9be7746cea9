/*
 * A standalone screen that fills its whole window with SupplyFragment. It sets up the Ui colours
 * and a light status bar, then places the fragment in a single container built in code.
 */
package com.zenrevo.jin.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** 供求信息 · 独立页，全屏承载 SupplyFragment（带返回头栏）。 */
public class SupplyActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This must run before navyStatus, because the status bar colour is read from BG, which
        // stays 0 until init fills it.
        Ui.init(this);
        Ui.navyStatus(this, false);
        FrameLayout holder = new FrameLayout(this);
        holder.setId(android.R.id.edit);
        setContentView(holder);
        // After recreation the FragmentManager restores SupplyFragment itself.
        if (b == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(holder.getId(), new SupplyFragment()).commit();
        }
    }
}
