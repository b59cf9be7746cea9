/*
 * Hosts the app's five-tab shell. A login-token check comes first, then it builds the bottom bar,
 * lifts the bar above the system navigation bar, and shows one fragment per tab in
 * fragment_container. switchTab is the single path for every tab change: startup, cell taps, go()
 * and back presses all use it. It restyles all five cells and replaces the fragment. Other screens
 * can set pendingPriceSub or pendingMarketTab before switching, and switchTab reads each one and
 * resets it to 0. `current` is saved across recreation, and its starting value of -1 lets the
 * first switch reuse the fragment the manager restored.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.ui.Ui.dimen;
import static com.zenrevo.jin.ui.Ui.dp;
import static com.zenrevo.jin.ui.Ui.text;
import static com.zenrevo.jin.ui.Ui.vbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

public class MainActivity extends AppCompatActivity {

    /**
     * These values index LABELS, ICONS, icons and labels, so all five arrays must keep the same
     * order.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_PRICE = 1;
    public static final int TAB_PUBLISH = 2;
    public static final int TAB_MARKET = 3;
    public static final int TAB_MINE = 4;

    private static final String[] LABELS = {"首页", "价格", "发布", "废料", "我的"};
    private static final int[] ICONS = {R.drawable.ic_nav_home, R.drawable.ic_nav_price,
            R.drawable.ic_nav_publish, R.drawable.ic_nav_scrap, R.drawable.ic_nav_me};

    /** 跳转预设，供下个 Fragment 创建时读取，读取后清零 */
    public static int pendingPriceSub = 0;
    /**
     * This field is static, so a value set from any screen is read by the next market switch.
     * MarketFragment keeps only 1; any other value opens its first segment.
     */
    public static int pendingMarketTab = 0;

    private final ImageView[] icons = new ImageView[5];
    private final TextView[] labels = new TextView[5];
    /**
     * The value -1 means no tab has been shown yet. switchTab uses it to detect the first switch
     * after a recreate.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        // 强制登录门口：没有 token 直接拦回登录页，不进主页
        String t = getSharedPreferences("jhb_auth", MODE_PRIVATE).getString("token", "");
        // Returning before setContentView means the bar and tab arrays are never built for a gated
        // launch.
        if (t == null || t.isEmpty()) {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra(LoginActivity.EXTRA_GATE, true);
            startActivity(i);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        LinearLayout bar = findViewById(R.id.bottom_bar);
        // Width 0 with weight 1 gives the five cells equal widths.
        for (int i = 0; i < 5; i++) {
            bar.addView(item(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // 全面屏 / 手势导航：把底栏整体抬到系统导航栏之上
        View wrap = findViewById(R.id.bottom_wrap);
        ViewCompat.setOnApplyWindowInsetsListener(wrap, (v, in) -> {
            Insets nav = in.getInsets(WindowInsetsCompat.Type.navigationBars());
            // This replaces all padding, so left, top and right are forced to 0. Only the
            // navigation-bar height is applied at the bottom.
            v.setPadding(0, 0, 0, Math.max(0, nav.bottom));
            // The insets are returned unconsumed, so other views still receive them.
            return in;
        });
        // This asks for an insets pass now, so the padding is applied on first layout.
        ViewCompat.requestApplyInsets(wrap);

        // A recreated activity reopens the tab it was on.
        switchTab(savedInstanceState == null ? TAB_HOME : savedInstanceState.getInt("tab", TAB_HOME));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved value is read back in onCreate to reopen the same tab.
        outState.putInt("tab", current);
    }

    /**
     * Each cell's icon and label are stored at its index, so switchTab can restyle them later.
     */
    private View item(int index) {
        LinearLayout cell = vbox(this);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView ic = new ImageView(this);
        ic.setImageResource(ICONS[index]);
        ic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int s = dimen(this, R.dimen.tab_icon);
        cell.addView(ic, new LinearLayout.LayoutParams(s, s));
        icons[index] = ic;

        TextView lb = text(this, LABELS[index], 10, Ui.INK3);
        lb.setLetterSpacing(0.04f);
        lb.setGravity(Gravity.CENTER);
        lb.setPadding(0, dp(this, 3), 0, 0);
        labels[index] = lb;
        cell.addView(lb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cell.setOnClickListener(v -> switchTab(index));
        return cell;
    }

    /**
     * An index outside 1..4 opens HomeFragment. A new fragment is built on every call, so a tab's
     * state is not kept across switches; only a recreated activity keeps its restored one.
     */
    public void switchTab(int index) {
        Fragment f;
        switch (index) {
            // Reading a pending value and resetting it makes it apply once. For example,
            // pendingPriceSub = 2 opens PriceFragment.of(2), and the next tap opens sub 0. The
            // reset also happens when the restored fragment is used instead.
            case TAB_PRICE: f = PriceFragment.of(pendingPriceSub); pendingPriceSub = 0; break;
            case TAB_PUBLISH: f = PublishFragment.of(0); break;
            case TAB_MARKET: f = MarketFragment.of(pendingMarketTab); pendingMarketTab = 0; break;
            case TAB_MINE: f = new ProfileFragment(); break;
            default: f = new HomeFragment(); break;
        }
        // The first switch after a recreate keeps the fragment the manager restored, with its state.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current == -1 && restored != null) f = restored;
        current = index;
        // 首页/我的使用 navy 状态栏样式，其余页不使用
        boolean navy = (index == TAB_HOME || index == TAB_MINE);
        Ui.navyStatus(this, navy);
        // Every cell is restyled on each switch. The selected one gets a gold icon and a bold navy
        // label; the others get the INK3 color.
        for (int k = 0; k < 5; k++) {
            boolean on = k == index;
            icons[k].setImageTintList(ColorStateList.valueOf(on ? Ui.GOLD : Ui.INK3));
            labels[k].setTextColor(on ? Ui.NAVY : Ui.INK3);
            labels[k].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, f)
                .commit();
    }

    /** 供子 Fragment/子页切到主导航某 tab */
    public static void go(Context c, int tab) {
        // A context that is not a MainActivity does nothing.
        if (c instanceof MainActivity) ((MainActivity) c).switchTab(tab);
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab returns to home first; only back from home leaves the activity.
        if (current != TAB_HOME) {
            switchTab(TAB_HOME);
        } else {
            super.onBackPressed();
        }
    }
}
