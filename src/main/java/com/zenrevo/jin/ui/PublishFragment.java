/*
 * Builds a two-tab posting screen in code: a form for supply or demand listings, and a list of the
 * user's saved postings. The selected tab lives in tab, which is seeded from the "tab" argument
 * and restored from saved state. show switches between form and mine, and each of those clears and
 * refills the shared scrolling body. The form keeps type and product in fields that its pill click
 * handlers rewrite and repaint. On submit it writes an 11-element string array through
 * PublishStore.add, then repaints the segment and switches to the list, which reads the same
 * arrays back through PublishStore.load.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenrevo.jin.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Posting: supply / demand listings saved locally, plus the list of the user's own postings. */
public class PublishFragment extends Fragment {
    /**
     * Product categories shown as pills in this order; paintPills wraps after index 5, so these
     * eight give one row of six and one row of two.
     */
    private static final String[] CATS = {"铜", "铝", "不锈钢", "锌", "镍", "铅", "废钢", "其他"};
    private LinearLayout body, tabHost;
    /**
     * Current form selections, kept across tab switches because form only rebuilds views; type
     * holds the stored word 出售 or 求购, while the pills display 供应 and 求购.
     */
    private String type = "出售", product = "铜";
    private int tab = 0; // 0 发布供求, 1 我的发布

    /**
     * Passes the initial tab through arguments so it survives fragment recreation; onCreate turns
     * anything but 1 into 0.
     */
    public static PublishFragment of(int tab) {
        PublishFragment f = new PublishFragment();
        Bundle b = new Bundle();
        b.putInt("tab", tab);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int t = getArguments() != null ? getArguments().getInt("tab", 0) : 0;
        // Saved state wins over the argument, so after a rotation the fragment keeps the tab the
        // user last chose rather than the one it was opened with.
        if (savedInstanceState != null) t = savedInstanceState.getInt("tab", t);
        // Any value other than 1, such as 5 or -1, becomes 0, so show starts on one of the two
        // known tabs.
        tab = (t == 1) ? 1 : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = requireContext();
        Ui.init(c);
        // Resize mode lets the scroll view shrink above the keyboard, so lower fields such as
        // phone and content can still be scrolled into view.
        if (getActivity() != null) getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout outer = Ui.vbox(c);
        outer.setBackgroundColor(Ui.BG);
        LinearLayout head = Ui.vbox(c);
        head.setBackgroundColor(Ui.BG);
        head.setPadding(Ui.dp(c, 16), Ui.dp(c, 4), Ui.dp(c, 16), Ui.dp(c, 6));
        head.addView(Ui.bold(c, "发布 · 供求", 18, Ui.INK));
        TextView sub = Ui.text(c, "认证企业发布供求，审核后展示", 11, Ui.INK3);
        sub.setPadding(0, Ui.dp(c, 2), 0, 0);
        head.addView(sub);
        outer.addView(head);

        // Segmented switch between the posting form and the user's own postings.
        tabHost = new LinearLayout(c);
        tabHost.setOrientation(LinearLayout.VERTICAL);
        outer.addView(tabHost);
        paintTabs(tab);

        // Everything below (form card, submit button, my-publish list) scrolls as one.
        body = Ui.vbox(c);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll view all the space left under the header and the
        // tabs.
        outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Filling the body is deferred until this runnable comes off the view's message queue;
        // show rechecks isAdded because the fragment may have been detached by then.
        outer.post(() -> show(tab));
        return outer;
    }

    /**
     * Rebuilds the segmented control from scratch with sel highlighted, and gives it show as its
     * callback; it must be called again whenever tab changes in code, as after submit, because the
     * segment is built only with the selection it is given.
     */
    private void paintTabs(int sel) {
        tabHost.removeAllViews();
        LinearLayout seg = Ui.segment(requireContext(), new String[]{"发布供求", "我的发布"}, sel, this::show);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 4),
                Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 8));
        tabHost.addView(seg, lp);
    }

    /**
     * Records the tab and rebuilds body for it; any k other than 0 shows the list.
     */
    private void show(int k) {
        if (!isAdded()) return;
        tab = k;
        if (k == 0) form(); else mine();
    }

    /**
     * Adds a label and then an input to parent, with a 10dp gap below, and returns the input so
     * the submit handler can read it later.
     */
    private EditText field(Context c, LinearLayout parent, String label, String hint, int input) {
        parent.addView(Ui.fieldLabel(c, label));
        EditText e = Ui.input(c, hint);
        e.setInputType(input);
        e.setMinHeight(Ui.dp(c, 42));
        e.setTextSize(13f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(c, 10);
        parent.addView(e, lp);
        return e;
    }

    private LinearLayout twin(Context c) {
        // Row of two columns, aligned to the top.
        LinearLayout row = Ui.hbox(c);
        row.setGravity(Gravity.TOP);
        return row;
    }

    /**
     * Width 0 with weight 1 gives each column of a twin row an equal share of the width; callers
     * then add a left margin to the second column.
     */
    private LinearLayout col(Context c, LinearLayout parent) {
        LinearLayout col = Ui.vbox(c);
        parent.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        return col;
    }

    /**
     * Rebuilds the whole form from the current type and product values; text typed earlier is not
     * kept, because each call creates fresh inputs.
     */
    private void form() {
        Context c = requireContext();
        body.removeAllViews();
        body.setPadding(0, 0, 0, Ui.dp(c, 16));

        LinearLayout card = Ui.vbox(c);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 8));

        // 类型: 供应 / 求购 as two tappable pills (Ui.pill).
        TextView typeLab = Ui.fieldLabel(c, "类型");
        card.addView(typeLab);
        final LinearLayout typeRow = Ui.hbox(c);
        typeRow.setPadding(0, 0, 0, Ui.dp(c, 10));
        // A one-element array lets the lambda call itself to repaint after a tap, which a plain
        // local variable could not do because it is not definitely assigned inside its own
        // initializer.
        final Runnable[] paintType = new Runnable[1];
        paintType[0] = () -> {
            boolean sale = "出售".equals(type);
            typeRow.removeAllViews();
            TextView a = Ui.pill(c, "供应", sale);
            TextView b = Ui.pill(c, "求购", !sale);
            a.setOnClickListener(v -> { type = "出售"; paintType[0].run(); });
            b.setOnClickListener(v -> { type = "求购"; paintType[0].run(); });
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-2, Ui.dimen(c, R.dimen.pill_height));
            LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-2, Ui.dimen(c, R.dimen.pill_height));
            pb.leftMargin = Ui.dp(c, 8);
            typeRow.addView(a, pa);
            typeRow.addView(b, pb);
        };
        paintType[0].run();
        card.addView(typeRow);

        EditText title = field(c, card, "标题", "如：出售光亮铜 20吨", InputType.TYPE_CLASS_TEXT);

        // 品类: product pills, wrapped into a second row after the first six.
        card.addView(Ui.fieldLabel(c, "品类"));
        final LinearLayout pillBox = Ui.vbox(c);
        paintPills(c, pillBox);
        LinearLayout.LayoutParams ppl = new LinearLayout.LayoutParams(-1, -2);
        ppl.bottomMargin = Ui.dp(c, 10);
        card.addView(pillBox, ppl);

        EditText spec = field(c, card, "规格", "如：Cu≥99% / 6063 / 304", InputType.TYPE_CLASS_TEXT);
        // quantity ‖ price
        LinearLayout qRow = twin(c);
        LinearLayout qCol = col(c, qRow);
        LinearLayout prCol = col(c, qRow);
        ((LinearLayout.LayoutParams) prCol.getLayoutParams()).leftMargin = Ui.dp(c, 12);
        EditText qty = field(c, qCol, "数量", "吨", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText price = field(c, prCol, "价格", "元/吨，可填电议", InputType.TYPE_CLASS_TEXT);
        card.addView(qRow);
        EditText place = field(c, card, "地点", "如：广东佛山", InputType.TYPE_CLASS_TEXT);
        // contact_name ‖ contact_phone
        LinearLayout cRow = twin(c);
        LinearLayout cCol = col(c, cRow);
        LinearLayout phCol = col(c, cRow);
        ((LinearLayout.LayoutParams) phCol.getLayoutParams()).leftMargin = Ui.dp(c, 12);
        EditText contact = field(c, cCol, "联系人", "姓名", InputType.TYPE_CLASS_TEXT);
        EditText phone = field(c, phCol, "电话", "手机或座机", InputType.TYPE_CLASS_PHONE);
        card.addView(cRow);

        // content: multi-line text area with a min/max line band and top gravity.
        EditText content = field(c, card, "内容", "补充说明：货况、交收方式等（选填）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Content grows from three to six lines, wraps instead of scrolling sideways, and starts
        // its text at the top left.
        content.setSingleLine(false);
        content.setMinLines(3);
        content.setMaxLines(6);
        content.setGravity(Gravity.TOP | Gravity.START);
        content.setMinHeight(Ui.dp(c, 72));
        content.setHorizontallyScrolling(false);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(Ui.dp(c, 16), 0, Ui.dp(c, 16), 0);
        body.addView(card, clp);

        TextView submit = Ui.goldBtn(c, "提交发布");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dimen(c, R.dimen.btn_height));
        sp.setMargins(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 8));
        submit.setOnClickListener(v -> {
            String t = title.getText().toString().trim();
            // Title and phone are the only required fields; whitespace-only input counts as empty
            // because the text is trimmed.
            if (t.isEmpty() || phone.getText().toString().trim().isEmpty()) {
                Toast.makeText(c, "请填写标题和联系电话", Toast.LENGTH_SHORT).show();
                return;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
            // Field order is the storage layout that mine reads back: 0 type, 1 title, 2 product,
            // 3 spec, 4 quantity, 5 price, 6 place, 7 content, 8 date, 9 contact, 10 phone. A
            // quantity of 12.5 is stored as 12.5吨 and an empty one stays empty; an empty price is
            // stored as 电议.
            PublishStore.add(c, new String[]{
                    type, t, product, s(spec), s(qty).isEmpty() ? "" : s(qty) + "吨",
                    s(price).isEmpty() ? "电议" : s(price), s(place), s(content), date,
                    s(contact), s(phone)});
            Toast.makeText(c, "提交成功，等待审核", Toast.LENGTH_SHORT).show();
            // Repaints the segment first so its highlight moves to the second tab, then shows the
            // list, where the new posting now comes first.
            paintTabs(1);
            show(1);
        });
        body.addView(submit, sp);
    }

    // Rows of product pills, the selected one highlighted; a new row starts after six.
    private void paintPills(Context c, LinearLayout box) {
        // Each tap sets product and rebuilds the whole box, so only the pill for the current
        // product is highlighted.
        box.removeAllViews();
        LinearLayout row = Ui.hbox(c);
        box.addView(row);
        int count = 0;
        for (int i = 0; i < CATS.length; i++) {
            if (i == 6) { // wrap after the first six
                row = Ui.hbox(c);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = Ui.dp(c, 8);
                box.addView(row, rp);
                // Resetting count makes the first pill of the new row skip the left margin, as the
                // first pill of the first row does.
                count = 0;
            }
            final String cat = CATS[i];
            TextView p = Ui.pill(c, cat, cat.equals(product));
            p.setOnClickListener(v -> { product = cat; paintPills(c, box); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Ui.dimen(c, R.dimen.pill_height));
            if (count > 0) lp.leftMargin = Ui.dp(c, 8);
            row.addView(p, lp);
            count++;
        }
    }

    /**
     * Trimmed text of an input, used both for the stored values and for the emptiness checks on
     * quantity and price.
     */
    private static String s(EditText e) {
        return e.getText().toString().trim();
    }

    /**
     * Lists postings in stored order, which is newest first, or shows a hint when nothing is
     * stored.
     */
    private void mine() {
        Context c = requireContext();
        body.removeAllViews();
        body.setPadding(0, 0, 0, Ui.dp(c, 16));
        List<String[]> l = PublishStore.load(c);
        if (l.isEmpty()) {
            TextView e = Ui.text(c, "还没有发布记录，去「发布供求」发一条吧", 13f, Ui.INK3);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dp(c, 40), 0, 0);
            body.addView(e);
            return;
        }
        for (String[] p : l) {
            // The card's tag is the type word (供应/求购), then title, contact name and phone,
            // and place + 审核中 + date on the last line.
            String typeLabel = "出售".equals(p[0]) ? "供应" : p[0];
            // Length checks let shorter records through: a missing contact shows 本人 and a missing
            // phone shows blank. With place 广东佛山 and a date, the last line reads 广东佛山 · 审核中 ·
            // followed by the date; without a date it is just the place and · 审核中.
            body.addView(ScrapFragment.scrapCard(c, new String[]{
                    typeLabel, p.length > 1 ? p[1] : "", "我的发布",
                    p.length > 9 ? p[9] : "本人",
                    p.length > 10 ? p[10] : "",
                    (p.length > 6 ? p[6] : "") + (p.length > 8 ? " · 审核中 · " + p[8] : " · 审核中")
            }), ScrapFragment.listLp(c));
        }
    }

    // joins product, price and quantity of a posting into one line
    private static String companyLine(String[] p) {
        StringBuilder sb = new StringBuilder();
        if (p.length > 2 && !p[2].isEmpty()) sb.append(p[2]);
        if (p.length > 5 && !p[5].isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(p[5]); }
        if (p.length > 4 && !p[4].isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(p[4]); }
        return sb.toString();
    }
}
