/*
 * Holds a company verification application and its approval status as public mutable fields. load
 * reads every field from the "jhb_company" preferences file with empty or zero defaults, and save
 * writes them all back. statusLabel and statusColor map the status string to display text and a
 * colour through matching switches. post turns the form fields into a JSON body and sends it on a
 * new thread, ignoring the response and any error.
 */
package com.zenrevo.jin.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 企业信息持久化（SharedPreferences） + 认证审批状态模型。
 *
 * <p>数据说明：
 * <ul>
 *   <li>企业信息存于设备本地 (SP:jhb_company)。</li>
 *   <li>{@link #post} 是<b>尽力而为</b>：把申请 POST 到 API，失败则静默丢弃。</li>
 * </ul>
 */
public final class CompanyStore {

    // 审批状态常量
    public static final String NONE = "none",
            PENDING = "pending",
            APPROVED = "approved",
            REJECTED = "rejected";

    // 申请提交地址
    public static final String API = System.getProperty("jin.api", "https://api.app.example") + "/api/applications";

    /**
     * DeleteAccountActivity clears a preferences file with this same name when an account is
     * deleted, so a rename here must be made there too.
     */
    private static final String SP = "jhb_company";

    public String company = "";
    public String creditCode = "";
    public String contact = "";
    public String phone = "";
    /**
     * statusLabel and statusColor send any value other than PENDING, APPROVED or REJECTED to their
     * default branch, so NONE and an unknown string display the same way.
     */
    public String status = NONE;
    public String note = "";
    public String rejectReason = "";
    /**
     * Both timestamps default to 0 when nothing was saved; post sends submittedAt exactly as
     * stored, while reviewedAt is only persisted.
     */
    public long submittedAt = 0;
    public long reviewedAt = 0;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 读取持久化的企业信息/状态 */
    public static CompanyStore load(Context c) {
        SharedPreferences p = prefs(c);
        CompanyStore s = new CompanyStore();
        s.company = p.getString("company", "");
        s.creditCode = p.getString("creditCode", "");
        s.contact = p.getString("contact", "");
        s.phone = p.getString("phone", "");
        s.status = p.getString("status", NONE);
        s.note = p.getString("note", "");
        s.rejectReason = p.getString("rejectReason", "");
        s.submittedAt = p.getLong("submittedAt", 0);
        s.reviewedAt = p.getLong("reviewedAt", 0);
        // 没填过企业名 → 视为未认证(NONE)
        if (s.company.isEmpty()) s.status = NONE;
        return s;
    }

    /** 持久化企业信息/状态 */
    public void save(Context c) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a load
        // right after save in the same process already sees the new values.
        prefs(c).edit()
                .putString("company", company)
                .putString("creditCode", creditCode)
                .putString("contact", contact)
                .putString("phone", phone)
                .putString("status", status)
                .putString("note", note)
                .putString("rejectReason", rejectReason)
                .putLong("submittedAt", submittedAt)
                .putLong("reviewedAt", reviewedAt)
                .apply();
    }

    /** 是否已填写企业名 */
    public boolean has() {
        return !company.isEmpty();
    }

    public String statusLabel() {
        switch (status) {
            case PENDING: return "审核中";
            case APPROVED: return "已认证";
            case REJECTED: return "已驳回";
            default: return "未认证";
        }
    }

    public int statusColor() {
        switch (status) {
            case PENDING: return Ui.GOLD;
            case APPROVED: return Ui.GOLD_DEEP;
            case REJECTED: return Ui.UP;
            default: return Ui.INK3;
        }
    }

    /** 尽力而为：把申请 POST 到后端（失败则静默丢弃） */
    public void post(Context c) {
        JSONObject body;
        try {
            // JSONObject.put throws a checked JSONException; on failure the method returns and
            // nothing is sent. status, rejectReason and reviewedAt are not part of the body.
            body = new JSONObject()
                    .put("company", company)
                    .put("creditCode", creditCode)
                    .put("contact", contact)
                    .put("phone", phone)
                    .put("note", note)
                    .put("submittedAt", submittedAt)
                    .put("source", "android");
        } catch (Exception e) { return; }
        // The body is serialised on the calling thread, so the request carries the field values as
        // they were at call time, not any later edits.
        final String json = body.toString();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(API).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) { out.write(json.getBytes("UTF-8")); }
                // Reading the response code makes the request actually complete; the code itself
                // is discarded.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                // Runs whether the write succeeded or threw, releasing the connection either way.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
