/*
 * Robolectric tests of the profile tab inside MainActivity, the menu of ProfileActivity and the
 * feedback form in FeedbackActivity. Each test first seeds state through the application: auth
 * preferences, CompanyStore and PublishStore. It then drives the screens by visible text through
 * the Views helpers. A TestServer gets its canned replies from on() before any activity is built,
 * and each posted body is read back with request() and body(). Assertions cover what is shown,
 * which activity or fragment comes next, what is stored and the JSON that was sent.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.edit;
import static com.zenrevo.jin.Views.click;
import static com.zenrevo.jin.Views.root;
import static com.zenrevo.jin.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.TestServer;
import com.zenrevo.jin.Views;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Robolectric's application; anything stored through it here is what the activities built in
     * the same test read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Header, counts and menu; a rejected company is resubmitted as pending and POSTed. */
    @Test
    public void profile() throws Exception {
        // The phone stored here is the one the profile header is expected to show masked, keeping
        // the first three and last four digits: 13812345678 becomes 138****5678.
        app.getSharedPreferences("jhb_auth", 0).edit().putString("token", "t").putString("phone", "13812345678").commit();
        CompanyStore cs = new CompanyStore();
        cs.company = "示例金属公司"; cs.contact = "李四"; cs.phone = "13900001111";
        // A rejected status with a reason drives both the 已驳回 badge in the header and the reason
        // line of the company dialog.
        cs.status = "rejected"; cs.rejectReason = "执照模糊";
        cs.save(app);
        // One demand (求购) post, so the expected counts are 1 in total, 0 supply and 1 demand.
        PublishStore.add(app, new String[]{"求购", "x"});
        try (TestServer s = new TestServer()) {
            // The reply is registered before MainActivity is built, so the later resubmission has
            // a 200 answer waiting.
            s.on("/api/applications", 200, "{}");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(a, "我的");
            // texts() follows layout order, so the joined string fixes both content and order. It
            // holds the company name, the masked phone, the status badge with two leading spaces,
            // and then each count followed by its label.
            assertTrue(String.join("|", texts(root(a))).contains("示例金属公司|138****5678|  已驳回|1|我的发布|0|供应|1|求购"));
            click(a, "自选金属");
            // shown() reads whichever fragment occupies the container, so this checks that the
            // 自选金属 entry switches to PriceFragment.
            assertTrue(shown(a) instanceof PriceFragment);
            // Going back to the 我的 tab is needed before each menu click, because the previous
            // click replaced the profile fragment.
            click(a, "我的");
            click(a, "发布管理");
            assertTrue(shown(a) instanceof PublishFragment);

            click(a, "我的");
            click(a, "企业资料与认证");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(d).getMessage().toString().contains("认证状态：已驳回"));
            assertTrue(shadowOf(d).getMessage().toString().contains("驳回原因：执照模糊"));
            // The neutral button is expected to open a second dialog with the form. Idling the
            // looper lets that dialog appear before getLatestAlertDialog() fetches it.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
            EditText credit = edit(f.getWindow().getDecorView(), "统一社会信用代码（18位）");
            // This code has 17 characters, one short of 18. Submitting it should set the field
            // error and leave the dialog open.
            credit.setText("91440300MA5ABCDE1");
            f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("信用代码应为18位", credit.getError().toString());
            assertTrue(f.isShowing());
            credit.setText("91440300ma5abcde1x");
            f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The POST result only reaches the main thread after idling, and the toast and dialog
            // dismissal depend on it.
            ShadowLooper.idleMainLooper();
            assertEquals("已提交，审核中", ShadowToast.getTextOfLatestToast());
            assertFalse(f.isShowing());
            assertEquals("pending", CompanyStore.load(app).status);
            assertTrue(texts(root(a)).contains("  审核中"));
            // The phone in the body comes from the CompanyStore contact (13900001111), not from
            // the login phone stored in the auth preferences.
            JSONObject b = new JSONObject(TestServer.body(s.request("/api/applications")));
            assertEquals("示例金属公司", b.getString("company"));
            assertEquals("91440300MA5ABCDE1X", b.getString("creditCode"));
            assertEquals("13900001111", b.getString("phone"));
        }

        // Built after the server is closed. These menu entries only start activities or show a
        // dialog, and no request is checked here.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(p, "意见反馈");
        // getNextStartedActivity() removes the intent it returns, so each assertion sees only the
        // activity started by the click just before it.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        click(p, "账户注销");
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        click(p, "隐私协议");
        Intent w = shadowOf(p).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), w.getComponent().getClassName());
        // The privacy entry is expected to pass its page to WebActivity through the "url" extra.
        assertEquals(ProfileFragment.PRIVACY_URL, w.getStringExtra("url"));
        click(p, "关于金衡宝");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("版本 1.0.0"));
    }

    /** Content required and capped at 500, at most 3 picked images, POST; success closes, failure re-enables. */
    @Test
    public void feedback() throws Exception {
        // The media permission is granted up front, so clicking 添加图片 is expected to start the
        // picker directly through startActivityForResult.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File png = new File(app.getCacheDir(), "p.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            // A 4×4 PNG in the cache directory serves as every picked image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(png)));
        // One URI from newRawUri plus three more gives four picks, one over the limit of three.
        for (int i = 0; i < 3; i++) picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(png)));
        try (TestServer s = new TestServer()) {
            s.on("/api/feedback", 200, "{}");
            FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            EditText content = Views.first(root(a), EditText.class);
            TextView submit = Views.text(a, "提交反馈");
            // Submitting with empty content sets the field error and leaves the button enabled,
            // with no request made.
            submit.performClick();
            assertEquals("请填写反馈内容", content.getError().toString());
            assertTrue(submit.isEnabled());

            click(a, "添加图片");
            // The picker intent is taken from the for-result queue and answered with the four-URI
            // result.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
            ShadowLooper.idleMainLooper();
            assertEquals("最多上传 3 张图片", ShadowToast.getTextOfLatestToast());
            // Once three images are attached, the add button is gone: the text lookup returns
            // null.
            assertNull(Views.text(a, "添加图片"));

            // 600 copies of one character are typed, and the body is expected to carry exactly
            // 500.
            content.setText(new String(new char[600]).replace('\0', '铜'));
            edit(root(a), "手机号 / 微信，方便我们回复您").setText("wx123");
            submit.performClick();
            // The button is disabled at once when clicked, before the reply arrives.
            assertFalse(submit.isEnabled());
            JSONObject b = new JSONObject(TestServer.body(s.request("/api/feedback")));
            assertEquals(500, b.getString("content").length());
            assertEquals("wx123", b.getString("contact"));
            JSONArray im = b.getJSONArray("images");
            assertEquals(3, im.length());
            // The source files are PNGs, yet each entry is expected as a JPEG data URI, so the
            // images are re-encoded before sending.
            assertTrue(im.getString(2).startsWith("data:image/jpeg;base64,"));
            assertTrue(b.getLong("createdAt") > 0);
            assertEquals("android", b.getString("source"));
            // await() polls until the activity finishes, which only happens after a successful
            // reply.
            TestServer.await(a::isFinishing);
            assertEquals("已提交，我们会尽快处理", ShadowToast.getTextOfLatestToast());

            // The second FeedbackActivity's POST is meant to meet a 500 reply.
            s.on("/api/feedback", 500, "");
            a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            Views.first(root(a), EditText.class).setText("x");
            TextView again = Views.text(a, "提交反馈");
            again.performClick();
            // On failure the button comes back enabled, the activity stays open and a retry toast
            // is shown.
            TestServer.await(again::isEnabled);
            assertEquals("提交失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
    }

    /**
     * Returns the fragment now in R.id.fragment_container, so a test can tell which tab or page
     * MainActivity is showing.
     */
    private static Object shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
