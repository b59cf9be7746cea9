/*
 * Tests the price centre in PriceActivity and the quote detail page. TestServer serves a futures
 * feed under /quotes/ and price tables at /data/prices.json. The tests walk the 现货, 企业报价 and 期货
 * segments and the metal and 自选 chips. They check that a failed futures refresh falls back to the
 * cache, and that rows without a category are matched by name. They also check the detail page,
 * whose star writes WatchlistStore, and that the profile count and the 自选 list follow it.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.*;
import static com.zenrevo.jin.ui.HomeFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.TestServer;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PriceFragmentTest {

    /**
     * Builds one feed line in the var hq_str_nf_ form. Against the 70000 it carries, a last price
     * of 70500 shows as 70,500 with +500 and +0.71%, since 500 / 70000 is about 0.714%.
     */
    private static String feed(String code, String name, String last) {
        return "var hq_str_nf_" + code + "=\"" + name + ",150000,70000,71000,69000,0,0,0," + last
                + ",0,70000,0,0,0,0,0,0,2026-12-16\";\n";
    }

    /** Segments, metal chips, 自选 from the watchlist, futures feed with cache fallback. */
    @Test public void priceCentre() throws Exception {
        try (TestServer s = new TestServer()) {
            String body = feed("CU0", "沪铜", "70500") + feed("AL0", "沪铝", "20500");
            // The body is sent as GBK bytes, the encoding the feed is read in.
            s.on("/quotes/", new MockResponse().setBody(new Buffer().write(body.getBytes("GBK"))));
            // The watchlist is seeded before the activity is built, so 自选 already holds 0#锌锭.
            WatchlistStore.toggle(RuntimeEnvironment.getApplication(), "0#锌锭");
            Activity a = Robolectric.buildActivity(PriceActivity.class).setup().get();
            settle();
            // Waits for the header built from the feed's date before checking the futures rows.
            TestServer.await(() -> null != containing(a, "更新于 2026-12-16 15:00 · 刷新 "));

            // The screen opens on 现货 with the 铜 chip selected.
            assertNotNull(text(a, "1#电解铜"));          // 现货, 铜
            assertNull(text(a, "A00铝锭/华东"));
            click(a, "铝");
            assertNotNull(text(a, "A00铝锭/华东"));
            assertNull(text(a, "1#电解铜"));
            click(a, "自选");
            // 自选 lists only watchlisted names and ignores the metal chip.
            assertNotNull(text(a, "0#锌锭"));
            assertNull(text(a, "A00铝锭/华东"));
            click(a, "铜");
            click(a, "企业报价");
            assertNotNull(text(a, "电解铜/示例铜业"));
            assertNull(text(a, "1#电解铜"));
            click(a, "期货");
            assertNotNull(text(a, "沪铜连续"));
            assertNotNull(text(a, "70,500"));
            assertNotNull(text(a, "+500  +0.71%"));
            // The 铜 chip hides the aluminium future even though the feed has it.
            assertNull(text(a, "沪铝连续"));

            s.on("/quotes/", 500, "");
            tap(icon(root(a), R.drawable.ic_refresh));
            // After a 500 the last good futures rows stay on screen, and the header shows the
            // cached time.
            TestServer.await(() -> null != containing(a, "网络失败，显示缓存 · 2026-12-16 15:00"));
            assertNotNull(text(a, "沪铜连续"));
        }
    }

    /** Rows without a category match by name; futures: no feed and no cache, then a filter that leaves nothing. */
    @Test public void priceRules() throws Exception {
        try (TestServer s = new TestServer()) {
            // The served rows carry no category, so each is placed by its name: 304冷轧 under 不锈钢,
            // 钢板料 under 废钢, and 铜线 under 铜.
            s.on("/data/prices.json", 200, "{\"spot\":[[\"304冷轧\",\"9000\"],[\"钢板料\",\"2000\"],[\"铜线\",\"70000\"]]}");
            Activity a = Robolectric.buildActivity(PriceActivity.class).setup().get();
            settle();
            // No /quotes/ route is registered, so the feed fails and there is no cache to fall
            // back on.
            TestServer.await(() -> null != containing(a, "期货行情暂不可用"));
            assertNotNull(text(a, "铜线"));
            click(a, "不锈钢");
            assertNotNull(text(a, "304冷轧"));
            assertNull(text(a, "钢板料"));
            click(a, "废钢");
            assertNotNull(text(a, "钢板料"));
            assertNull(text(a, "304冷轧"));
            click(a, "锌");
            // A chip with no rows shows a placeholder instead of an empty list.
            assertNotNull(text(a, "该品种暂无报价"));
            click(a, "期货");
            assertNotNull(containing(a, "行情暂不可用（"));
            // The feed names the contract Cu, yet 沪铜连续 is what gets shown below.
            s.on("/quotes/", 200, feed("CU0", "Cu", "70500"));
            tap(icon(root(a), R.drawable.ic_refresh));
            TestServer.await(() -> null != containing(a, "更新于 "));
            assertNotNull(text(a, "沪铜连续"));   // no 锌 future: all are shown
        }
    }

    /** The detail page, and its star feeding 价格 → 自选 and the profile count. */
    @Test public void quoteDetail() throws Exception {
        try (TestServer s = new TestServer()) {
            MainActivity m = main();
            settle();
            // Nothing is watchlisted yet, so the profile count is 0.
            assertEquals("0", favCount(m));
            QuoteDetailActivity.open(m, row("1#电解铜"));
            Activity d = Robolectric.buildActivity(QuoteDetailActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
            // big price block and the quote's own row in 相关报价
            assertEquals(2, Collections.frequency(texts(root(d)), "78650"));
            assertEquals(2, Collections.frequency(texts(root(d)), "+320  +0.41%"));
            TextView badge = text(d, "+320  +0.41%");   // its text must not vanish into its fill
            // The change badge's fill colour must differ from its text colour.
            assertNotEquals(((GradientDrawable) badge.getBackground()).getColor().getDefaultColor(),
                    badge.getCurrentTextColor());
            assertNotNull(text(d, "1#电解铜/华南"));
            assertNull(text(d, "A00铝锭/华东"));

            View star = icon(root(d), R.drawable.ic_star);
            // The first tap adds the quote to the watchlist. The profile count and the 自选 list
            // reflect it on their next showing.
            tap(star);
            assertTrue(WatchlistStore.has(d, "1#电解铜"));
            assertEquals("1", favCount(m));
            assertTrue(favView(m, "1#电解铜"));
            // With a non-empty watchlist, 自选 shows only the starred name and no default rows.
            assertNull(text(m, "1#电解铜/华南"));

            tap(star);
            assertFalse(WatchlistStore.has(d, "1#电解铜"));
            assertEquals("0", favCount(m));
            assertTrue(favView(m, "1#电解铜/华南"));   // empty watchlist: default copper/aluminium rows
        }
    }

    private static String favCount(MainActivity m) {
        // Switches MainActivity to the 我的 tab and drains the looper so the profile view is
        // current.
        m.switchTab(MainActivity.TAB_MINE);
        ShadowLooper.idleMainLooper();
        TextView label = text(m, "自选金属");
        // The count is the first child of the container that holds the 自选金属 label.
        return ((TextView) ((ViewGroup) label.getParent()).getChildAt(0)).getText().toString();
    }

    private static boolean favView(MainActivity m, String name) {
        // Shows the 价格 tab's 自选 list and reports whether a row with the given name is present.
        m.switchTab(MainActivity.TAB_PRICE);
        ShadowLooper.idleMainLooper();
        click(m, "自选");
        return text(m, name) != null;
    }
}
