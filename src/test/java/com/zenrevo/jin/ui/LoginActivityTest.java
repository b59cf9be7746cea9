/*
 * Drives LoginActivity in its register, login, relogin and gate modes, with TestServer standing in
 * for the auth and application endpoints. submit() fills the form and presses the button.
 * started() waits for the activity start that follows a network reply, and auth() exposes the
 * stored session. The tests cover local field checks that must send no request, and the fallback
 * from an already registered number to a login that reuses the typed password. They also cover
 * server errors, the password eye toggle and the CompanyStore status rules.
 */
package com.zenrevo.jin.ui;

import static com.zenrevo.jin.Views.click;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrevo.jin.R;
import com.zenrevo.jin.TestServer;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity open(String flag) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The flag becomes a boolean extra set to true, and null opens the plain login form.
        if (flag != null) i.putExtra(flag, true);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    private static TextView v(LoginActivity a, int id) {
        return a.findViewById(id);
    }

    /** Fills account, password and the company fields (credit, company, contact), then submits. */
    private static void submit(LoginActivity a, String phone, String pwd, String... company) {
        v(a, R.id.et_phone).setText(phone);
        v(a, R.id.et_password).setText(pwd);
        int[] ids = {R.id.et_credit, R.id.et_company, R.id.et_contact};
        // Values fill credit, company and contact in that order. Fields beyond the values given
        // keep whatever text the activity already holds, and more than three values would overrun
        // ids.
        for (int k = 0; k < company.length; k++) v(a, ids[k]).setText(company[k]);
        v(a, R.id.btn_login).performClick();
        // Draining the main looper lets toasts and field errors from the local checks appear
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String started(LoginActivity a) {
        // The activity is started from the network callback, so the test polls instead of reading
        // the start at once.
        TestServer.await(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        return Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jhb_auth", Context.MODE_PRIVATE);
    }

    @Test
    public void registerWithCompanyStoresSessionAndPendingApplication() throws Exception {
        try (TestServer s = new TestServer()) {
            s.on("/api/auth/register", 200, "{\"ok\":true,\"token\":\"t1\"}").on("/api/applications", 200, "");
            LoginActivity a = open(null);
            click(a, "注册");
            assertEquals("注册并进入", v(a, R.id.btn_login).getText().toString());
            // All three company fields are filled, which also files a pending company application.
            submit(a, "13800000001", "Abc1234", "91110000abcdefgh12", "金衡测试公司", "张三");
            assertEquals(MainActivity.class.getName(), started(a));

            JSONObject body = new JSONObject(TestServer.body(s.request("/api/auth/register")));
            assertEquals("13800000001", body.getString("account"));
            // The typed number is sent both as the account and as the phone.
            assertEquals("13800000001", body.getString("phone"));
            assertEquals("Abc1234", body.getString("password"));
            assertEquals("13800000001", auth().getString("phone", ""));
            assertEquals("t1", auth().getString("token", ""));
            CompanyStore cs = CompanyStore.load(a);
            assertEquals("pending", cs.status);
            assertEquals("金衡测试公司", cs.company);
            // The lower-case credit code typed at submit is stored in upper case.
            assertEquals("91110000ABCDEFGH12", cs.creditCode);
            assertEquals("张三", cs.contact);
            assertTrue(TestServer.body(s.request("/api/applications")).contains("金衡测试公司"));
        }
    }

    @Test
    public void registerCompanyChecksAndAlreadyRegisteredFallsBackToLogin() throws Exception {
        try (TestServer s = new TestServer()) {
            LoginActivity a = open(null);
            click(a, "注册");
            // Filling only some company fields is refused. The fields must be either all filled or
            // all left blank.
            submit(a, "13800000002", "Abc1234", "", "金衡测试公司");
            assertEquals("请填写完整公司信息，或全部留空稍后在「我的」中补全", ShadowToast.getTextOfLatestToast());
            // A credit code of 17 characters fails the length rule of 18, and the button stays
            // usable after a local failure.
            submit(a, "13800000002", "Abc1234", "91110000ABCDEFGH1", "金衡测试公司", "张三");
            assertEquals("统一社会信用代码应为18位", ShadowToast.getTextOfLatestToast());
            assertTrue(v(a, R.id.btn_login).isEnabled());

            // Two ways the server reports an existing number: HTTP 409 with any body, or HTTP 200
            // carrying code ALREADY_REGISTERED. Each one must fall through to a login that returns
            // L0 or L1.
            String[][] answers = {{"409", "{}"}, {"200", "{\"code\":\"ALREADY_REGISTERED\"}"}};
            for (int k = 0; k < answers.length; k++) {
                s.on("/api/auth/register", Integer.parseInt(answers[k][0]), answers[k][1]);
                s.on("/api/auth/login", 200, "{\"ok\":true,\"token\":\"L" + k + "\"}");
                LoginActivity b = open(null);
                click(b, "注册");
                // The fresh activity has blank company fields, which passes the all-blank rule.
                submit(b, "13800000002", "Xyz7890");
                assertEquals(MainActivity.class.getName(), started(b));
                assertEquals("L" + k, auth().getString("token", ""));
            }
            int reg = 0, login = 0;
            for (RecordedRequest r : s.seen) {
                if (r.getPath().startsWith("/api/auth/register")) reg++;
                if (r.getPath().startsWith("/api/auth/login")) {
                    login++;
                    assertEquals("Xyz7890", new JSONObject(TestServer.body(r)).getString("password"));
                }
            }
            // Only the two fallback rounds reached the register endpoint, so the two locally
            // rejected submits sent nothing.
            assertEquals(2, reg);
            assertEquals(2, login);
        }
    }

    @Test
    public void loginStoresSessionAndEntersMain() throws Exception {
        try (TestServer s = new TestServer()) {
            s.on("/api/auth/login", 200, "{\"ok\":true,\"token\":\"t9\"}");
            LoginActivity a = open("gate");
            submit(a, "13800000009", "aB3dE6g");
            assertEquals(MainActivity.class.getName(), started(a));
            assertEquals("aB3dE6g", new JSONObject(TestServer.body(s.request("/api/auth/login"))).getString("password"));
            assertEquals("t9", auth().getString("token", ""));
            assertEquals("13800000009", auth().getString("phone", ""));
        }
    }

    @Test
    public void loginFieldAndServerErrors() throws Exception {
        try (TestServer s = new TestServer()) {
            LoginActivity a = open(null);
            // Three local failures: a 10-digit phone, a 6-character password, and 7 characters
            // containing an underscore. Each is checked before any request is made.
            String[][] bad = {
                    {"1380000000", "Abc1234", "请输入 11 位电话号码"},
                    {"13800000003", "Abc123", "请输入 7 位密码"},
                    {"13800000003", "Abc_123", "密码须为 7 位，支持大小写字母和数字"}};
            for (String[] b : bad) {
                submit(a, b[0], b[1]);
                // A message that mentions the phone belongs to the phone field. Every other
                // message belongs to the password field.
                int field = b[2].contains("电话") ? R.id.et_phone : R.id.et_password;
                int help = b[2].contains("电话") ? R.id.tv_account_help : R.id.tv_password_help;
                assertEquals(b[2], v(a, help).getText().toString());
                // The error shows in the field's help line in the Ui.UP colour, on the error
                // background, and as a toast.
                assertEquals(Ui.UP, v(a, help).getCurrentTextColor());
                assertEquals(R.drawable.bg_input_error,
                        Shadows.shadowOf(v(a, field).getBackground()).getCreatedFromResId());
                assertEquals(b[2], ShadowToast.getTextOfLatestToast());
            }
            // None of the bad inputs reached an /api/ path.
            for (RecordedRequest r : s.seen) assertFalse(r.getPath().startsWith("/api/"));

            // On a 401 the server's error text is toasted, and the button comes back enabled with
            // its label restored.
            s.on("/api/auth/login", 401, "{\"error\":\"账号或密码错误\"}");
            submit(a, "13800000003", "Abc1234");
            TestServer.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(v(a, R.id.btn_login).isEnabled());
            assertEquals("登录", v(a, R.id.btn_login).getText().toString());

            // A 500 with an empty body is reported with its status code. There is no navigation
            // and no token is stored.
            s.on("/api/auth/login", 500, "");
            submit(a, "13800000003", "Abc1234");
            TestServer.await(() -> "登录失败 (500)".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(Shadows.shadowOf(a).getNextStartedActivity());
            assertEquals("", auth().getString("token", ""));
        }
    }

    @Test
    public void eyeToggleReloginAndGateBack() {
        LoginActivity a = open(null);
        EditText pwd = a.findViewById(R.id.et_password);
        // The password starts hidden, and each press of the eye switches between the password and
        // visible-password variations.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, pwd.getInputType());
        a.findViewById(R.id.btn_eye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        a.findViewById(R.id.btn_eye).performClick();
        assertEquals(hidden, pwd.getInputType());

        // Relogin mode retitles the screen, hides the register and login tab bar and labels the
        // button 登录.
        LoginActivity r = open(LoginActivity.EXTRA_RELOGIN);
        assertEquals("重新登录", v(r, R.id.tv_title).getText().toString());
        assertEquals(View.GONE, r.findViewById(R.id.tab_bar).getVisibility());
        assertEquals("登录", v(r, R.id.btn_login).getText().toString());

        LoginActivity g = open(LoginActivity.EXTRA_GATE);
        // Back on the gate finishes the activity itself.
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }

    @Test
    public void companyStatusRules() {
        CompanyStore cs = new CompanyStore();
        // Any status outside the four known ones shows the same label as none.
        String[][] labels = {{"none", "未认证"}, {"pending", "审核中"}, {"approved", "已认证"},
                {"rejected", "已驳回"}, {"other", "未认证"}};
        for (String[] l : labels) {
            cs.status = l[0];
            assertEquals(l[1], cs.statusLabel());
        }
        Context c = RuntimeEnvironment.getApplication();
        cs.status = "approved";
        cs.save(c);
        // An approved status saved with no company name loads back as none. Once a company is set,
        // the status is kept.
        assertEquals("none", CompanyStore.load(c).status);
        cs.company = "金衡测试公司";
        cs.save(c);
        assertEquals("approved", CompanyStore.load(c).status);
    }
}
