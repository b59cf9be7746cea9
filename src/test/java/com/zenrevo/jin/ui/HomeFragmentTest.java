/*
 * Exercises the home screen of MainActivity against a TestServer that has no routes at first, so
 * both fetches fail and the bundled price and news tables are shown. It then searches the news,
 * serves a price table and refreshes, and follows the grid links. The static helpers below are
 * shared with other tests in the package. main() seeds a token so MainActivity does not redirect
 * to login, and settle() waits out the background fetches. row() reads PricesRepo.spot, icon()
 * finds an image view by its drawable, and tap() clicks and drains the main looper.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.TestServer;
import com.zenrevo.jin.data.PricesRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** Indicators from the price table, news search, refresh, grid. */
    @Test public void home() throws Exception {
        try (TestServer s = new TestServer()) {
            MainActivity a = main();
            settle();   // price and news fetches get 404: the bundled tables apply
            // Each name must be on screen showing the price held in column 1 of its row in the
            // bundled table.
            for (String n : new String[]{"1#电解铜", "A00铝锭/华东", "1#电解镍"}) assertNotNull(n, text(a, row(n)[1]));

            tap(icon(root(a), R.drawable.ic_search));
            EditText e = first(root(a), EditText.class);
            e.setText("招标");
            // Search matches on the title or the category. 招标 keeps tender items and drops the
            // copper market item.
            assertNotNull(text(a, "「招标」相关资讯"));
            assertNotNull(text(a, "示例钢铁集团废钢招标公告：重废、中废共3000吨"));
            assertNotNull(text(a, "废铜线约50吨线上竞价销售"));   // matched by its category
            assertNull(text(a, "沪铜震荡走高，1#电解铜现货升至78650元/吨"));
            e.setText("钯金");
            // A query with no match shows the not-found line instead of an empty list.
            assertNotNull(text(a, "没有找到「钯金」相关资讯"));
            assertNull(text(a, "废铜线约50吨线上竞价销售"));

            // The route is registered only after the first fetch, so only the refresh below
            // receives this one-row table.
            s.on("/data/prices.json", 200, "{\"updated\":\"2026-01-02 09:30\",\"spot\":[[\"1#电解铜\",\"80000\",\"+100\"]]}");
            tap(icon(root(a), R.drawable.ic_refresh));
            settle();
            assertEquals("80000", row("1#电解铜")[1]);
            assertNotNull(text(a, "80000"));
            // The served 2026-01-02 09:30 is shown without its year, as 01-02 09:30.
            assertNotNull(text(a, "更新于 01-02 09:30"));

            click(a, "新闻资讯");
            assertEquals(NewsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            click(a, "供求信息");
            assertEquals(SupplyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            click(a, "价格行情");
            // 价格行情 swaps the price fragment into the main container instead of starting an
            // activity.
            assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PriceFragment);
        }
    }

    // ---- helpers shared by the tests of this package ----

    static MainActivity main() {
        // A stored token keeps MainActivity from sending the user to the login gate.
        RuntimeEnvironment.getApplication().getSharedPreferences("jhb_auth", 0).edit().putString("token", "t").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until no RemoteJson fetch thread runs and their callbacks have run. */
    static void settle() {
        // This works only because the fetch threads are named with the fetch- prefix. A fetch on a
        // thread with any other name would not be waited for.
        TestServer.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("fetch-")));
    }

    static String[] row(String name) {
        // Linear scan on column 0. It returns null when no row has the name, so callers that index
        // the result must know the row exists.
        for (String[] r : PricesRepo.spot) if (r[0].equals(name)) return r;
        return null;
    }

    /** The first visible ImageView showing drawable res. */
    static ImageView icon(View v, int res) {
        // Hidden subtrees are skipped whole, so an icon inside a hidden panel is never returned.
        // The search is depth-first and the first match wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView f = icon(((ViewGroup) v).getChildAt(i), res);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks the view or its nearest ancestor that has a click listener. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Callers must pass a view that has, or sits inside, a view with a click listener, because
        // the loop above has no stop at the top of the tree.
        v.performClick();
        // Runs the work the click posted to the main looper so the UI reflects it before any
        // assertion.
        ShadowLooper.idleMainLooper();
    }
}
