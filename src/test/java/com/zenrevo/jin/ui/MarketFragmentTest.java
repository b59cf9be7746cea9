/*
 * Covers the scrap trade screens. ScrapActivity lists scrap offers and dials a seller. In
 * MainActivity the 废料 tab has a 工厂招标 view showing tenders together with tender-category news, and
 * a region search narrows it. A 详情 dialog shows a tender's full text, and 废料价格 switches back to
 * the scrap list. The bundled news is parsed first because the tender view draws on NewsRepo's
 * static data.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.root;
import static com.zenrevo.jin.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrevo.jin.Views;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MarketFragmentTest {

    /** Scrap list and dial, then the 废料 tab: tenders with tender news, search, 详情, back to scrap. */
    @Test
    public void scrapAndTenders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NewsRepo's data is static: start from the bundled news.
        try (InputStream in = app.getAssets().open("news.json")) {
            NewsRepo.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ScrapActivity sa = Robolectric.buildActivity(ScrapActivity.class).setup().get();
        assertTrue(texts(root(sa)).contains("出售废铝边角料 20吨"));
        // The label is matched exactly as rendered, including its two leading spaces.
        click(sa, "  联系");
        Intent dial = shadowOf(sa).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The seller's number is handed to the dialler as a tel: URI. Nothing is called directly.
        assertEquals("tel:00000000001", dial.getDataString());

        // A token keeps MainActivity past the login gate.
        app.getSharedPreferences("jhb_auth", 0).edit().putString("token", "t").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "废料");
        click(a, "工厂招标");
        List<String> t = texts(root(a));
        assertFalse(t.contains("出售废铝边角料 20吨"));
        assertTrue(t.contains("一级重废 15 厚 2,160 元/吨"));
        assertTrue(t.contains("废铜线约50吨线上竞价销售"));
        // Only news in the tender category is mixed in, so a general market item stays out.
        assertFalse(t.contains("华东多家钢厂废钢收购价上调20元/吨"));

        EditText search = Views.first(root(a), EditText.class);
        // The search button sits beside the title, above the hidden search field.
        ((ViewGroup) ((ViewGroup) search.getParent().getParent()).getChildAt(0)).getChildAt(1).performClick();
        // The press reveals the container that holds the search field.
        assertEquals(View.VISIBLE, ((View) search.getParent()).getVisibility());
        search.setText("溧阳");
        ShadowLooper.idleMainLooper();
        t = texts(root(a));
        // 溧阳 leaves only the tender from that place and hides both the other tender and the news
        // item.
        assertTrue(t.contains("中废合格料收购 1,950–1,990 元/吨"));
        assertFalse(t.contains("一级重废 15 厚 2,160 元/吨"));
        assertFalse(t.contains("废铜线约50吨线上竞价销售"));
        click(a, "详情");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("即将截止 · 招标详情", shadowOf(d).getTitle().toString());
        // The dialog's title carries the urgency label, and its message puts the buyer and the
        // place on separate lines.
        assertTrue(shadowOf(d).getMessage().toString().contains("示例采购单位 B\n溧阳"));
        d.dismiss();

        click(a, "废料价格");
        t = texts(root(a));
        assertTrue(t.contains("出售废铝边角料 20吨"));
        assertFalse(t.contains("中废合格料收购 1,950–1,990 元/吨"));
    }
}
