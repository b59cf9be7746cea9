/*
 * Screen that lets a signed-in user delete their account. onCreate reads phone and token from the
 * "jhb_auth" preferences and sends the user to LoginActivity if either is missing, otherwise it
 * builds the whole form in code. A tap on the delete button goes through confirmDelete (last four
 * digits, checkbox, then a dialog) into doDelete, which posts the token on a worker thread. On
 * success clearLocal wipes both "jhb_auth" and "jhb_company" and the app returns to MainActivity;
 * on failure the button is restored. The deleting flag, read and written only on the main thread,
 * blocks a second submission while one is running.
 */
package com.zenrevo.jin.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrevo.jin.R;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** 账户注销页：输入手机号后四位并勾选确认后提交注销。 */
public class DeleteAccountActivity extends AppCompatActivity {

    /**
     * Uses the same "jin.api" system property and default host as CompanyStore.API, with a
     * different path.
     */
    private static final String API = System.getProperty("jin.api", "https://api.app.example") + "/api/auth/delete";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();
    /**
     * The worker thread in doDelete posts all view and Toast updates through this handler, because
     * views may only be touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EditText etTail;
    private CheckBox cbAgree;
    private Button btnDelete;
    /**
     * Set in doDelete before the thread starts and cleared only on failure; on success the
     * activity finishes, so the flag stays set.
     */
    private boolean deleting;
    private String phone = "";
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        Ui.navyStatus(this, false);
        setTitle("账户注销");

        SharedPreferences auth = getSharedPreferences("jhb_auth", MODE_PRIVATE);
        phone = auth.getString("phone", "");
        token = auth.getString("token", "");
        // Both values are needed: the token goes into the delete request and the phone is the
        // value the user must confirm. finish() after startActivity removes this screen, so Back
        // does not return to it.
        if (phone.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "请先登录后再注销", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.vbox(this);
        int p = Ui.dp(this, 20);
        root.setPadding(p, p, p, p);
        sv.addView(root);

        root.addView(Ui.bold(this, "注销账户", 20, Ui.INK));
        TextView tip = Ui.text(this,
                "注销后将清除本机登录状态，并作废当前会话。企业认证申请记录可能保留供合规审计，但会标注已注销。\n\n当前手机号："
                        + mask(phone), 14, Ui.SUB);
        tip.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 18));
        root.addView(tip);

        root.addView(Ui.text(this, "请输入手机号后四位以确认", 12, Ui.SUB));
        etTail = new EditText(this);
        etTail.setHint("后四位");
        etTail.setInputType(InputType.TYPE_CLASS_NUMBER);
        etTail.setBackgroundResource(R.drawable.bg_input);
        etTail.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        etTail.setSingleLine(true);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.topMargin = Ui.dp(this, 6);
        elp.bottomMargin = Ui.dp(this, 14);
        root.addView(etTail, elp);

        cbAgree = new CheckBox(this);
        cbAgree.setText("我已了解注销后果，确认注销本账户");
        cbAgree.setTextColor(Ui.TEXT);
        root.addView(cbAgree);

        btnDelete = new Button(this);
        btnDelete.setText("确认注销");
        btnDelete.setBackgroundResource(R.drawable.bg_btn_danger);
        btnDelete.setTextColor(Ui.UP);
        btnDelete.setAllCaps(false);
        btnDelete.setStateListAnimator(null);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dimen(this, R.dimen.btn_height));
        blp.topMargin = Ui.dp(this, 24);
        root.addView(btnDelete, blp);

        Button btnCancel = new Button(this);
        btnCancel.setText("取消");
        btnCancel.setTextColor(Ui.INK);
        btnCancel.setBackgroundResource(R.drawable.bg_btn_ghost);
        btnCancel.setAllCaps(false);
        btnCancel.setStateListAnimator(null);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dimen(this, R.dimen.btn_height));
        clp.topMargin = Ui.dp(this, 10);
        root.addView(btnCancel, clp);

        TextView foot = Ui.text(this, "此操作不可撤销。注销后可用同一手机号重新注册。", 11, 0xFFAAAAAA);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(this, 16), 0, 0);
        root.addView(foot);

        btnDelete.setOnClickListener(x -> confirmDelete());
        btnCancel.setOnClickListener(x -> finish());

        setContentView(sv);
    }

    private static String mask(String p) {
        // Values shorter than 7 characters are shown unmasked and null becomes "". Example:
        // "12345678901" keeps the first 3 and last 4 characters, giving "123****8901".
        if (p == null || p.length() < 7) return p == null ? "" : p;
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    private void confirmDelete() {
        if (deleting) return;
        String tail = etTail.getText().toString().trim();
        // expect is the phone number's last four characters; the input is trimmed first, so
        // surrounding spaces do not cause a mismatch.
        String expect = phone.length() >= 4 ? phone.substring(phone.length() - 4) : "";
        if (!tail.equals(expect)) {
            Toast.makeText(this, "后四位不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!cbAgree.isChecked()) {
            Toast.makeText(this, "请勾选确认注销", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the positive button leads to doDelete; the negative button has a null listener and
        // just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("最后确认")
                .setMessage("确定注销账户 " + mask(phone) + " 吗？")
                .setPositiveButton("注销", (d, w) -> doDelete())
                .setNegativeButton("取消", null)
                .show();
    }

    private void doDelete() {
        // Checked again because tapping the button twice before confirming opens two dialogs; the
        // second confirmation is dropped here.
        if (deleting) return;
        deleting = true;
        btnDelete.setEnabled(false);
        btnDelete.setText("注销中…");
        // Copied into a final local so the worker thread's lambda can capture it.
        final String tok = token;
        new Thread(() -> {
            String err = null;
            boolean ok = false;
            try {
                JSONObject body = new JSONObject().put("token", tok);
                Request req = new Request.Builder()
                        .url(API)
                        .addHeader("Authorization", "Bearer " + tok)
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                try (Response resp = HTTP.newCall(req).execute()) {
                    // A missing or empty body becomes an empty JSONObject, so optBoolean("ok") is
                    // false and the error falls back to the status code; a 500 with no body yields
                    // "注销失败 (500)".
                    String raw = resp.body() != null ? resp.body().string() : "";
                    JSONObject j = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                    // Success needs both a 2xx status and "ok": true in the body; a 2xx without
                    // that flag is treated as a failure.
                    if (resp.isSuccessful() && j.optBoolean("ok")) {
                        ok = true;
                    } else {
                        // The server's "error" text is shown when present; otherwise the message
                        // carries the HTTP status code.
                        err = j.optString("error", "注销失败 (" + resp.code() + ")");
                    }
                }
            } catch (Exception e) {
                // Any exception lands here, including a connection failure or a body that is not
                // valid JSON, and all of them show the same network message.
                err = "网络异常，请稍后重试";
            }
            if (!ok) {
                final String msg = err != null ? err : "注销失败";
                // Restores the button and clears deleting on the main thread so the user can
                // retry.
                MAIN.post(() -> {
                    deleting = false;
                    btnDelete.setEnabled(true);
                    btnDelete.setText("确认注销");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
                return;
            }
            // Runs on the worker thread before navigation is posted, so both preference files are
            // already cleared in memory when MainActivity starts.
            clearLocal();
            MAIN.post(() -> {
                Toast.makeText(this, "账户已注销", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and drops the screens
                // above it in the task, including this one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            });
        }, "auth-delete").start();
    }

    private void clearLocal() {
        // clear() removes every key in each file, not only phone and token; "jhb_company" is the
        // file CompanyStore loads from, so its fields read back as defaults afterwards.
        getSharedPreferences("jhb_auth", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("jhb_company", MODE_PRIVATE).edit().clear().apply();
    }
}
