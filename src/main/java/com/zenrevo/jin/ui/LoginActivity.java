/*
 * Shows a sign-in and sign-up screen that checks an 11-digit phone account and a 7-character
 * alphanumeric password, then posts them as JSON to a login or register endpoint on a worker
 * thread. onCreate binds the views, fills the phone and company fields from saved preferences and
 * the company store, and picks either the tabbed mode or the relogin mode. applyMode redraws the
 * labels for whichever mode loginMode holds. doSubmit validates on the main thread, sets the
 * submitting flag and starts runAuth, which calls postAuth once or twice and then posts either
 * enterApp or an error reset back through the main-thread handler. On success the token and phone
 * go into the jhb_auth preferences, which onBackPressed and the next onCreate read back.
 */
package com.zenrevo.jin.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevo.jin.R;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The base address comes from the jin.auth system property when it is set, otherwise from the
     * built-in default. Both endpoints below are built from it once at class load, so changing the
     * property later does not affect them.
     */
    public static final String API_BASE = System.getProperty("jin.auth", "https://api.auth-backend.example");
    private static final String AUTH_LOGIN = API_BASE + "/api/auth/login";
    private static final String AUTH_REGISTER = API_BASE + "/api/auth/register";

    /**
     * When this intent extra is true, onCreate hides the tab bar and locks the screen to login
     * mode with its own title and hint.
     */
    public static final String EXTRA_RELOGIN = "relogin";
    /** 启动门禁模式：返回键直接退出 */
    public static final String EXTRA_GATE = "gate";

    /**
     * Requires exactly 11 ASCII digits. The saved-phone checks in onCreate apply the same rule
     * through String.matches, which also anchors the whole string.
     */
    private static final Pattern ACCOUNT_RE = Pattern.compile("^\\d{11}$");
    /**
     * Requires exactly 7 letters or digits, case-sensitive. "Ab3dE9z" passes, while "Ab3dE9!"
     * passes the length check but fails here.
     */
    private static final Pattern PASSWORD_RE = Pattern.compile("^[A-Za-z0-9]{7}$");

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by every request from this screen. callTimeout caps a whole call at 45
     * seconds, even where connect (20) plus read (30) could run longer.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build();
    /**
     * This handler is bound to the main looper; runAuth and toast use it to reach views from the
     * worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EditText etPhone;
    private EditText etPassword;
    private EditText etCompany;
    private EditText etCredit;
    private EditText etContact;
    private EditText etPosition;
    private LinearLayout sectionCompany;
    private LinearLayout tabBar;
    private Button btnLogin;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvHint;
    private TextView tabLogin;
    private TextView tabRegister;
    private TextView tvAccountHelp;
    private TextView tvPasswordHelp;
    private ImageView btnEye;
    private ImageView ivLogo;

    /**
     * loginMode picks which form applyMode shows. submitting blocks a second doSubmit until
     * runAuth posts back. relogin and gate are set once in onCreate from the launch intent, and
     * passwordVisible tracks the eye toggle.
     */
    private boolean loginMode = true;
    private boolean submitting;
    private boolean relogin;
    private boolean gate;
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        Ui.navyStatus(this, false);
        setContentView(R.layout.activity_login);

        // A missing intent counts as false for both flags.
        relogin = getIntent() != null && getIntent().getBooleanExtra(EXTRA_RELOGIN, false);
        gate = getIntent() != null && getIntent().getBooleanExtra(EXTRA_GATE, false);

        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        etCompany = findViewById(R.id.et_company);
        etCredit = findViewById(R.id.et_credit);
        etContact = findViewById(R.id.et_contact);
        etPosition = findViewById(R.id.et_position);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setAllCaps(false);
        // Clearing the tint and the state-list animator lets the navy drawable show as drawn,
        // without the theme tint over it or the default animator changing its elevation.
        btnLogin.setBackgroundTintList(null);
        btnLogin.setBackgroundResource(R.drawable.bg_btn_navy);
        btnLogin.setStateListAnimator(null);
        sectionCompany = findViewById(R.id.section_company);
        tabBar = findViewById(R.id.tab_bar);
        tvTitle = findViewById(R.id.tv_title);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvHint = findViewById(R.id.tv_hint);
        tabLogin = findViewById(R.id.tab_login);
        tabRegister = findViewById(R.id.tab_register);
        tvAccountHelp = findViewById(R.id.tv_account_help);
        tvPasswordHelp = findViewById(R.id.tv_password_help);
        btnEye = findViewById(R.id.btn_eye);
        ivLogo = findViewById(R.id.iv_logo);

        // The eye icon, logo and help texts are null-checked at every use, so the layout may leave
        // them out.
        if (btnEye != null) btnEye.setOnClickListener(v -> togglePassword());

        // The phone saved by persistSession at the last successful sign-in is restored only if it
        // is still a valid 11-digit account.
        SharedPreferences sp = getSharedPreferences("jhb_auth", MODE_PRIVATE);
        String savedPhone = sp.getString("phone", "");
        if (savedPhone != null && savedPhone.matches("\\d{11}")) etPhone.setText(savedPhone);

        // 回填已保存的公司资料与账户
        CompanyStore cs = CompanyStore.load(this);
        // Company data is filled in only when a company name was saved. Its phone fills the
        // account only when the preferences gave none, so the last signed-in phone takes
        // precedence.
        if (!cs.company.isEmpty()) {
            etCompany.setText(cs.company);
            etCredit.setText(cs.creditCode);
            etContact.setText(cs.contact);
            if (!cs.phone.isEmpty() && etPhone.getText().length() == 0
                    && cs.phone.matches("\\d{11}")) {
                etPhone.setText(cs.phone);
            }
        }

        // Relogin mode sets its texts here and then calls applyMode, whose login branch skips
        // title, subtitle and hint while relogin is set, so these texts stay. The tab listeners
        // are never attached in this mode.
        if (relogin) {
            setTitle("重新登录");
            tvTitle.setText("重新登录");
            tvSubtitle.setText("请输入账户和密码");
            tabBar.setVisibility(LinearLayout.GONE);
            loginMode = true;
            applyMode();
            tvHint.setText("请输入 11 位电话号码和 7 位密码\n忘记密码请联系客服");
        } else {
            tabLogin.setOnClickListener(v -> switchMode(true));
            tabRegister.setOnClickListener(v -> switchMode(false));
            // Calling switchMode here runs applyMode once, so the login form and tab styles are
            // drawn on first show.
            switchMode(true);
        }
        btnLogin.setOnClickListener(v -> doSubmit());
    }

    private void switchMode(boolean login) {
        loginMode = login;
        applyMode();
    }

    /**
     * Setting a new input type moves the cursor, so the selection is put back at the end of the
     * text.
     */
    private void togglePassword() {
        passwordVisible = !passwordVisible;
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        etPassword.setSelection(etPassword.getText().length());
        if (btnEye != null) {
            btnEye.setImageResource(passwordVisible ? R.drawable.ic_eye_off : R.drawable.ic_eye);
        }
    }

    /**
     * Redraws every mode-dependent view from loginMode and relogin. It also clears the red error
     * state left by showFieldError by restoring the plain input backgrounds and help colors.
     */
    private void applyMode() {
        if (loginMode) {
            sectionCompany.setVisibility(LinearLayout.GONE);
            btnLogin.setText("登录");
            if (!relogin) {
                tvTitle.setText("欢迎使用金衡宝");
                tvSubtitle.setText("金属行情 · 企业供需");
                styleTab(tabLogin, true);
                styleTab(tabRegister, false);
                tvHint.setText("请输入 11 位电话号码和 7 位密码登录\n忘记密码请联系客服");
            }
            if (tvAccountHelp != null) {
                tvAccountHelp.setVisibility(View.VISIBLE);
            }
            if (tvPasswordHelp != null) {
                tvPasswordHelp.setVisibility(View.VISIBLE);
            }
            // The logo is resized from a dimension resource: auth_logo here, auth_logo_sm in
            // register mode.
            if (ivLogo != null) {
                ViewGroup.LayoutParams lp = ivLogo.getLayoutParams();
                int logo = Ui.dimen(this, R.dimen.auth_logo);
                lp.width = logo;
                lp.height = logo;
                ivLogo.setLayoutParams(lp);
            }
        } else {
            sectionCompany.setVisibility(LinearLayout.VISIBLE);
            btnLogin.setText("注册并进入");
            tvTitle.setText("创建账户");
            tvSubtitle.setText("账户与密码提交后即可使用");
            styleTab(tabRegister, true);
            styleTab(tabLogin, false);
            tvHint.setText("账户须为 11 位电话号码，密码为 7 位（区分大小写，支持字母和数字）\n"
                    + "企业资料可稍后在「我的」中补全");
            if (tvAccountHelp != null) tvAccountHelp.setVisibility(View.GONE);
            if (tvPasswordHelp != null) tvPasswordHelp.setVisibility(View.GONE);
            if (ivLogo != null) {
                ViewGroup.LayoutParams lp = ivLogo.getLayoutParams();
                int logo = Ui.dimen(this, R.dimen.auth_logo_sm);
                lp.width = logo;
                lp.height = logo;
                ivLogo.setLayoutParams(lp);
            }
        }
        etPhone.setBackgroundResource(R.drawable.bg_input);
        etPassword.setBackgroundResource(R.drawable.bg_input);
        if (tvAccountHelp != null) {
            tvAccountHelp.setTextColor(Ui.INK3);
            // Help texts are rewritten only in login mode; in register mode they are hidden, so
            // their old text is not seen.
            if (loginMode) tvAccountHelp.setText("账户须为恰好 11 位电话号码");
        }
        if (tvPasswordHelp != null) {
            tvPasswordHelp.setTextColor(Ui.INK3);
            if (loginMode) tvPasswordHelp.setText("密码须为恰好 7 位，支持字母和数字");
        }
    }

    /**
     * The selected tab gets the background drawable, bold text and 1dp elevation. A resource id of
     * 0 removes the background from the other tab.
     */
    private void styleTab(TextView tab, boolean on) {
        tab.setBackgroundResource(on ? R.drawable.bg_tab_selected : 0);
        tab.setTextColor(on ? Ui.NAVY : Ui.INK2);
        tab.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        tab.setElevation(on ? Ui.dp(this, 1f) : 0f);
    }

    /**
     * Marks the field red and shows the message twice: under the field when its help view exists,
     * and as a toast.
     */
    private void showFieldError(EditText field, TextView help, String msg) {
        field.setBackgroundResource(R.drawable.bg_input_error);
        if (help != null) {
            help.setVisibility(View.VISIBLE);
            help.setTextColor(Ui.UP);
            help.setText(msg);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gate mode closes the whole task. Otherwise, when a token is saved, back behaves normally.
     * Without a token, a login screen at the task root closes the task, and one that is not at the
     * root returns to the previous screen.
     */
    @Override
    public void onBackPressed() {
        if (gate) {
            finishAffinity();
            return;
        }
        SharedPreferences sp = getSharedPreferences("jhb_auth", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token != null && !token.isEmpty()) {
            super.onBackPressed();
            return;
        }
        if (isTaskRoot()) finishAffinity();
        else super.onBackPressed();
    }

    /**
     * Posts through MAIN so the toast is shown on the main thread, whatever thread calls this.
     */
    private void toast(String msg) {
        MAIN.post(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    private String account() {
        // The account is trimmed but the password is not. A password with a leading or trailing
        // space therefore fails validation instead of being altered.
        return etPhone.getText().toString().trim();
    }

    private String password() {
        return etPassword.getText().toString();
    }

    private String validateAccount(String account) {
        if (!ACCOUNT_RE.matcher(account).matches()) return "请输入 11 位电话号码";
        return null;
    }

    /**
     * Length is checked first so that a wrong length and a wrong character get different messages:
     * "abc123" gets the length message, "abc12#x" the character message.
     */
    private String validatePassword(String password) {
        if (password.length() != 7) return "请输入 7 位密码";
        if (!PASSWORD_RE.matcher(password).matches()) return "密码须为 7 位，支持大小写字母和数字";
        return null;
    }

    private void doSubmit() {
        // Ignores taps while an earlier request is still running. The flag is cleared only by the
        // posted success or failure code.
        if (submitting) return;
        String account = account();
        String password = password();
        String company = etCompany.getText().toString().trim();
        String credit = etCredit.getText().toString().trim();
        String contact = etContact.getText().toString().trim();
        String position = etPosition.getText().toString().trim();
        // Relogin is excluded explicitly, as well as through loginMode.
        boolean registering = !loginMode && !relogin;

        // Both backgrounds are reset so that an error from an earlier attempt goes away once that
        // field is valid.
        etPhone.setBackgroundResource(R.drawable.bg_input);
        etPassword.setBackgroundResource(R.drawable.bg_input);

        String accErr = validateAccount(account);
        if (accErr != null) {
            showFieldError(etPhone, tvAccountHelp, accErr);
            return;
        }
        String pwdErr = validatePassword(password);
        if (pwdErr != null) {
            showFieldError(etPassword, tvPasswordHelp, pwdErr);
            return;
        }
        // Company fields are all-or-nothing. Leaving company, credit and contact all empty passes,
        // but filling any one requires all three, and then the credit code must have 18
        // characters. Position plays no part in this check.
        if (registering) {
            boolean anyCompany = !company.isEmpty() || !credit.isEmpty() || !contact.isEmpty();
            if (anyCompany && (company.isEmpty() || credit.isEmpty() || contact.isEmpty())) {
                Toast.makeText(this, "请填写完整公司信息，或全部留空稍后在「我的」中补全",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (anyCompany && credit.length() != 18) {
                Toast.makeText(this, "统一社会信用代码应为18位", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        submitting = true;
        btnLogin.setEnabled(false);
        btnLogin.setText(registering ? "注册中…" : "登录中…");

        // registering is passed both as the mode and as companyInfo, so the full company record is
        // written only after a registration. All field values are captured as strings here, so the
        // worker never reads the views.
        new Thread(() -> runAuth(registering, account, password, registering,
                company, credit, contact, position), registering ? "auth-register" : "auth-login").start();
    }

    /**
     * Holds the parsed outcome of one auth POST. On a network or parse failure only error is set,
     * and http stays 0.
     */
    private static final class AuthResult {
        boolean ok;
        int http;
        String token = "";
        String error = "";
        String code = "";

        boolean hasToken() {
            return token != null && !token.isEmpty();
        }

        /**
         * Decides whether a register reply without a token is followed by a login with the same
         * credentials. An ok reply without a token, an ALREADY_REGISTERED code or HTTP 409 each
         * lead to that login.
         */
        boolean shouldFallbackLogin() {
            if (ok) return true;
            if ("ALREADY_REGISTERED".equals(code)) return true;
            return http == 409;
        }
    }

    /**
     * Runs on the worker thread that doSubmit starts, so it reaches views only through MAIN.
     * Exceptions inside postAuth are already turned into error text there.
     */
    private void runAuth(boolean registering, String account, String password,
                         boolean companyInfo, String company, String credit, String contact, String position) {
        String errMsg = null;
        String token = null;
        try {
            if (registering) {
                AuthResult reg = postAuth(AUTH_REGISTER, account, password);
                if (reg.hasToken()) {
                    token = reg.token;
                } else if (reg.shouldFallbackLogin()) {
                    // 已注册：尝试同密码登录
                    AuthResult login = postAuth(AUTH_LOGIN, account, password);
                    if (login.hasToken()) {
                        token = login.token;
                    } else {
                        // Prefers the login error, then the register error. For example, a 409 on
                        // register followed by a wrong-password login shows the login failure
                        // text.
                        errMsg = firstMessage(login.error, reg.error, "注册失败");
                    }
                } else {
                    errMsg = firstMessage(reg.error, "注册失败");
                }
            } else {
                AuthResult login = postAuth(AUTH_LOGIN, account, password);
                if (login.hasToken()) {
                    token = login.token;
                } else {
                    errMsg = firstMessage(login.error, "登录失败");
                }
            }
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName();
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                detail += ": " + e.getMessage();
            }
            errMsg = "网络异常: " + detail;
        }
        // Any non-empty token counts as success, whichever request supplied it.
        if (token != null && !token.isEmpty()) {
            persistSession(account, token);
            try {
                // Saves the entered company only when all three required fields are present, and
                // stores the credit code upper-cased. A status that is null, empty or NONE becomes
                // PENDING with the current time, while any other status is kept.
                if (companyInfo && !company.isEmpty() && !credit.isEmpty() && !contact.isEmpty()) {
                    CompanyStore cs = CompanyStore.load(this);
                    cs.company = company;
                    cs.creditCode = credit.toUpperCase();
                    cs.contact = contact;
                    cs.phone = account;
                    if (cs.status == null || CompanyStore.NONE.equals(cs.status) || cs.status.isEmpty()) {
                        cs.status = CompanyStore.PENDING;
                        cs.submittedAt = System.currentTimeMillis();
                    }
                    // Position is put in front of the note: with an existing note "abc" and
                    // position "manager", the note becomes "职位:manager | abc".
                    if (!position.isEmpty()) {
                        cs.note = "职位:" + position + (cs.note.isEmpty() ? "" : " | " + cs.note);
                    }
                    cs.save(this);
                    cs.post(this);
                } else {
                    // 未填公司资料：沿用已存资料，并把账户同步为当前登录账户
                    CompanyStore cs = CompanyStore.load(this);
                    // Only a company record that already exists is updated to the signed-in
                    // account.
                    if (cs.has()) {
                        cs.phone = account;
                        cs.save(this);
                    }
                }
            } catch (Exception ignored) {
                // 公司资料保存失败不影响进入应用
            }
            // enterApp runs on the main thread, after the session has been saved.
            MAIN.post(() -> enterApp(registering));
            return;
        }
        // Falls back to a generic failure text when no error message was collected.
        final String msg = errMsg != null ? errMsg : (registering ? "注册失败" : "登录失败");
        // On failure, submitting is cleared and the button re-enabled. applyMode() restores the
        // button text that doSubmit replaced with the "…ing" label.
        MAIN.post(() -> {
            submitting = false;
            btnLogin.setEnabled(true);
            applyMode();
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Returns the first argument that is neither null nor empty, or null if there is none. Every
     * caller passes a literal default last, so callers always get text.
     */
    private static String firstMessage(String... messages) {
        if (messages == null) return null;
        for (String m : messages) {
            if (m != null && !m.isEmpty()) return m;
        }
        return null;
    }

    private void persistSession(String account, String token) {
        // commit writes synchronously on this worker thread and reports whether it succeeded. If
        // it returns false, the same values are queued again with apply, which writes in the
        // background and reports nothing.
        boolean ok = getSharedPreferences("jhb_auth", MODE_PRIVATE).edit()
                .putString("phone", account)
                .putString("token", token)
                .putLong("loginAt", System.currentTimeMillis())
                .commit();
        if (!ok) {
            getSharedPreferences("jhb_auth", MODE_PRIVATE).edit()
                    .putString("phone", account)
                    .putString("token", token)
                    .putLong("loginAt", System.currentTimeMillis())
                    .apply();
        }
    }

    private void enterApp(boolean registering) {
        submitting = false;
        Toast.makeText(LoginActivity.this,
                registering ? "注册成功" : "登录成功",
                Toast.LENGTH_SHORT).show();
        Intent it = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this screen and everything below it, so back
        // from the main screen cannot return here.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }

    /**
     * Sends the account under both the account and phone keys. The result is ok only for a 2xx
     * status whose JSON body has ok set to true. An empty body parses as an empty object, so every
     * field falls back to its default; a body that is not JSON throws and is reported like a
     * network error.
     */
    private AuthResult postAuth(String url, String account, String password) {
        AuthResult r = new AuthResult();
        try (Response resp = HTTP.newCall(new Request.Builder()
                .url(url)
                .post(RequestBody.create(new JSONObject()
                        .put("account", account)
                        .put("phone", account)
                        .put("password", password)
                        .toString(), JSON))
                .build()).execute()) {
            String raw = resp.body() != null ? resp.body().string() : "";
            JSONObject obj = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            r.http = resp.code();
            r.ok = resp.isSuccessful() && obj.optBoolean("ok");
            r.token = obj.optString("token", "");
            // optString turns a JSON null into the text "null", so that text is treated as no
            // token.
            if ("null".equals(r.token)) r.token = "";
            r.error = obj.optString("error", "");
            r.code = obj.optString("code", "");
            // A failed reply without a usable error text gets one built from the URL and status;
            // for example, a 500 on register gives "注册失败 (500)".
            if (!r.ok && (r.error == null || r.error.isEmpty() || "null".equals(r.error))) {
                String base = url.contains("/register") ? "注册失败" : "登录失败";
                r.error = base + " (" + resp.code() + ")";
            }
            return r;
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName();
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                detail += ": " + e.getMessage();
            }
            r.error = "网络异常: " + detail;
            return r;
        }
    }
}
