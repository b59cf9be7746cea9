/*
 * Robolectric tests of the supply-and-demand list in SupplyActivity and of the publish form inside
 * MainActivity. Posts are String[] rows in PublishStore: index 0 holds the type (出售 or 求购), 1 the
 * title, 2 the category and 10 the phone. The list puts the user's own posts ahead of the listed
 * ones and filters them by tab, keyword and category. Publishing adds the newest post to the front
 * of the store, and the profile counts reflect it.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.edit;
import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.root;
import static com.zenrevo.jin.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zenrevo.jin.Views;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupplyFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores an auth token before building MainActivity, since both tests go through the logged-in
     * main screen. Callers seed PublishStore before calling this.
     */
    private MainActivity main() {
        app.getSharedPreferences("jhb_auth", 0).edit().putString("token", "t").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Home grid 供求信息 → own post plus listed ones, dial, tab × keyword × category. */
    @Test
    public void supplyAndDemand() {
        PublishStore.add(app, new String[]{"出售", "自有废铜 5吨", "铜", "", "5吨", "电议", "佛山", "", "2024-06-01 10:00", "张三", "138 0000-0000"});
        MainActivity m = main();
        click(m, "供求信息");
        Intent i = shadowOf(m).getNextStartedActivity();
        SupplyActivity a = Robolectric.buildActivity(SupplyActivity.class, i).setup().get();
        List<String> t = texts(root(a));
        // The own post must come before the listed item, carry the 我的发布 tag, and a listed demand
        // entry is absent on first view.
        assertTrue(t.indexOf("自有废铜 5吨") < t.indexOf("出售废紫铜 25吨 Cu≥99%"));
        assertTrue(t.contains("🏢 我的发布"));
        assertFalse(t.contains("现金求购废铜 20吨起"));
        // The first 拨打 belongs to the own post, so its number 138 0000-0000 is expected to dial as
        // tel:13800000000.
        click(a, "拨打");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000000", dial.getDataString());

        EditText search = Views.first(root(a), EditText.class);
        // " cU " is expected to be trimmed and matched regardless of case, so "Cu≥99%" matches.
        // The own post contains no "cu" and drops out.
        search.setText(" cU ");
        t = texts(root(a));
        assertTrue(t.contains("出售废紫铜 25吨 Cu≥99%"));
        assertFalse(t.contains("自有废铜 5吨"));
        click(a, "求购");
        // The same keyword on the 求购 tab matches nothing, so the empty message shows.
        assertTrue(texts(root(a)).contains("未找到相关信息"));
        search.setText("");
        // After the keyword is cleared with the 求购 tab still selected, the 铝 category keeps demand
        // items that mention aluminium, the mixed-metal one included. A copper-only demand and an
        // aluminium sale are both excluded.
        click(a, "铝");
        t = texts(root(a));
        assertTrue(t.contains("求购废铝6063/边角料 20吨"));
        assertTrue(t.contains("求购废铜/废铝/电缆 厂家直收"));
        assertFalse(t.contains("现金求购废铜 20吨起"));
        assertFalse(t.contains("出售废铝边角料 / 门窗铝 18吨"));
    }

    /** Title and phone required, post stored newest first and listed; supply and profile counts show it. */
    @Test
    public void publish() {
        // An older post is seeded so the new one can be checked to land ahead of it.
        PublishStore.add(app, new String[]{"出售", "旧的发布", "铜", "", "", "电议", "东莞", "", "2024-06-01 10:00", "", "13700000000"});
        MainActivity a = main();
        click(a, "发布");
        edit(root(a), "如：出售光亮铜 20吨").setText(" 求购废铝 3吨 ");
        // A title without a phone is rejected with a toast, and the store still holds only the
        // seeded row.
        click(a, "提交发布");
        assertEquals("请填写标题和联系电话", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PublishStore.load(app).size());

        click(a, "求购");
        click(a, "铝");
        edit(root(a), "手机或座机").setText("13900000000");
        click(a, "提交发布");
        assertEquals("提交成功，等待审核", ShadowToast.getTextOfLatestToast());
        List<String[]> l = PublishStore.load(app);
        // The title is stored trimmed, and column 5 holds 电议 even though the test never typed a
        // price.
        assertEquals("[求购, 求购废铝 3吨, 铝, , , 电议, , ]", Arrays.asList(l.get(0)).subList(0, 8).toString());
        assertEquals("13900000000", l.get(0)[10]);
        assertEquals("旧的发布", l.get(1)[1]);
        List<String> t = texts(root(a));
        // The publish screen lists the new post above the older one.
        assertTrue(t.indexOf("求购废铝 3吨") >= 0 && t.indexOf("求购废铝 3吨") < t.indexOf("旧的发布"));

        // A SupplyActivity built without an intent also lists the new post under 求购.
        SupplyActivity s = Robolectric.buildActivity(SupplyActivity.class).setup().get();
        click(s, "求购");
        assertTrue(texts(root(s)).contains("求购废铝 3吨"));
        click(a, "我的");
        // The counts read 2 in total, 1 supply (the seeded sale) and 1 demand (the new post).
        assertTrue(String.join("|", texts(root(a))).contains("2|我的发布|1|供应|1|求购"));
    }
}
