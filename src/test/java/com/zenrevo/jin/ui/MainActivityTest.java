/*
 * Checks the shell around the tabs. With a session, MainActivity shows five tab labels and opens
 * on HomeFragment. Tapping 我的 swaps in ProfileFragment, and back presses return to home before
 * finishing. With no session it starts LoginActivity with the gate extra and finishes at once.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.root;
import static com.zenrevo.jin.Views.text;
import static com.zenrevo.jin.Views.texts;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity a) {
        // Tab switches commit their fragment through the main looper, so it is drained before the
        // container is read.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void fiveTabsSwapFragmentsAndBackReturnsHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("jhb_auth", 0).edit()
                .putString("phone", "13800000001").putString("token", "t").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(root(a)).containsAll(Arrays.asList("首页", "价格", "发布", "废料", "我的")));
        assertTrue(shown(a) instanceof HomeFragment);

        click(a, "我的");
        assertTrue(shown(a) instanceof ProfileFragment);
        assertNotNull(text(a, "账户注销"));

        // Back from any other tab returns to home without leaving. Only a back press on home
        // finishes the activity.
        a.onBackPressed();
        assertTrue(shown(a) instanceof HomeFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutTokenGoesToLoginGate() {
        // Nothing is written to jhb_auth in this test, so there is no token.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("gate", false));
        assertTrue(a.isFinishing());
    }
}
