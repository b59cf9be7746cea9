/*
 * Tests the news centre and its data. NewsActivity is shown with no served news, so the bundled 13
 * items are used, and the test filters them with metal chips and category tabs. It opens the
 * detail page from a clicked row and follows 查看原文. It also tests the static helpers that split a
 * body into paragraphs and pick the source out of a meta line, and how NewsRepo.parse replaces or
 * keeps its data.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.*;
import static com.zenrevo.jin.ui.HomeFragmentTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.TestServer;
import com.zenrevo.jin.data.RemoteJson;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * T0 is a copper market item and T7 is a copper tender item. T7 is the one item matching both
     * the 铜 chip and the 招标 tab.
     */
    private static final String T0 = "沪铜震荡走高，1#电解铜现货升至78650元/吨", T7 = "废铜线约50吨线上竞价销售";

    /** Chips and tabs filter, rows with images, detail with paragraphs, source, 查看原文. */
    @Test public void newsCentre() throws Exception {
        try (TestServer s = new TestServer()) {
            Activity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
            settle();
            ImageView iv = a.findViewById(R.id.iv_news);
            // The first row's picture comes from the copper drawable.
            assertEquals(R.drawable.news_copper, shadowOf(iv.getDrawable()).getCreatedFromResId());
            assertNotNull(text(a, "共 13 条 · 点击阅读全文"));
            click(a, "铜");
            // Picking the 铜 chip cuts the 13 items down to 4.
            assertNotNull(text(a, "共 4 条 · 点击阅读全文"));
            click(a, "招标");
            // The tab applies on top of the chip, so 铜 with 招标 leaves T7 alone.
            assertNotNull(text(a, "共 1 条 · 点击阅读全文"));
            assertNotNull(text(a, T7));
            assertNull(text(a, T0));
            click(a, "镍");   // nothing matches 镍 + 招标: all items with a notice
            assertNotNull(text(a, "该分类暂无内容，已显示全部资讯"));

            click(a, T0);
            // The detail activity is built from the intent the click recorded, so it gets the same
            // extras.
            Activity d = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            assertNotNull(text(d, T0));
            assertNotNull(text(d, "今日要点："));
            assertNotNull(text(d, "下游线缆企业按需采购。"));
            assertNotNull(text(d, "来源：有色金属资讯"));
            click(d, "查看原文");
            Intent v = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, v.getAction());
            // 查看原文 opens the item's link with ACTION_VIEW.
            assertEquals("https://news.example/a/1001", v.getDataString());
        }
    }

    @Test public void detailText() {
        // A lead phrase ending in ： becomes its own paragraph, text is split after ； and 。 and at
        // blank lines, and pieces are trimmed with empty ones dropped.
        assertEquals(Arrays.asList("要点：", "a；", "b。", "c", "二段"), NewsDetailActivity.paragraphs("要点：a；b。c\n\n 二段\n"));
        // With no ； present the lead is not split off, though the split after 。 still happens.
        assertEquals(Arrays.asList("注：一句。", "二句"), NewsDetailActivity.paragraphs("注：一句。二句"));   // no ；
        assertEquals(Arrays.asList("：a；", "b"), NewsDetailActivity.paragraphs("：a；b"));          // colon first
        // The source is the text after a · or | separator, or the whole string when there is none.
        assertEquals("有色金属资讯", NewsDetailActivity.source("06-12 · 有色金属资讯"));
        assertEquals("某报", NewsDetailActivity.source("2025/6/12 | 某报"));
        assertEquals("新华社", NewsDetailActivity.source("新华社"));
        assertFalse(NewsDetailActivity.source("06-12").isEmpty());   // no source: the fallback label
    }

    @Test public void repoParse() {
        Context c = RuntimeEnvironment.getApplication();
        // The first load starts a fetch, and settle() waits for it so the next load returns the
        // settled array.
        NewsRepo.load(c);
        settle();
        JSONArray before = NewsRepo.load(c);
        assertFalse(NewsRepo.parse("[]"));
        assertFalse(NewsRepo.parse("{}"));
        assertFalse(NewsRepo.parse("x"));
        // An empty array, an object and non-JSON are each rejected with false, and the held array
        // stays the same instance.
        assertSame(before, NewsRepo.load(c));
        assertTrue(NewsRepo.parse("[{\"title\":\"t\"}]"));
        assertEquals("t", NewsRepo.load(c).optJSONObject(0).optString("title"));
        // Restores the bundled news, because NewsRepo's data is static and shared with later
        // tests.
        NewsRepo.parse(RemoteJson.asset(c, NewsRepo.FILE));
    }
}
