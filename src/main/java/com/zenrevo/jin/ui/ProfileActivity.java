/*
 * Hosts ProfileFragment in a full-screen FrameLayout after Ui setup.
 */
package com.zenrevo.jin.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** 以全屏容器承载 ProfileFragment。 */
public class ProfileActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        Ui.navyStatus(this, false);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs the container to have an id.
        container.setId(android.R.id.edit);
        setContentView(container);
        // After recreation the FragmentManager restores the fragment, so adding again would stack
        // a duplicate.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), new ProfileFragment()).commit();
    }
}
