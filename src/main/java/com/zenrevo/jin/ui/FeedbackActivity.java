/*
 * Builds a feedback form in code with a required description capped at 500 characters, up to three
 * picked images shown as removable thumbnails, and an optional contact field, then posts it as
 * JSON. The "add image" tile checks the storage or media permission, asks for it through
 * permLauncher if needed, and then opens a multi-select picker whose result feeds addImage and
 * redraws the grid through renderImages. doSubmit snapshots the shared images list, uploads on a
 * background thread, and returns to the UI thread to either finish the screen or re-enable the
 * button.
 */
package com.zenrevo.jin.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenrevo.jin.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 意见反馈：
 *  - 问题描述（必填，≤500 字）
 *  - 上传图片（选填，最多 3 张，加号 + 删除角标）
 *  - 联系方式（选填，手机号/微信）
 * 提交 POST /api/feedback（{content,contact,images,createdAt,source}，images 为 base64 dataURL 数组）。
 */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Uses the "jin.feedback" system property as the base when it is set, otherwise the built-in
     * base; "/api/feedback" is appended either way, so the property must hold only a base with no
     * path.
     */
    public static final String API = System.getProperty("jin.feedback", "https://api.feedback-service.example") + "/api/feedback";
    /**
     * Upper bound on stored images, shared by addImage (rejects extras) and renderImages (hides
     * the add tile).
     */
    private static final int MAX = 3;

    private EditText content, contact;
    private LinearLayout grid;
    private TextView submit;
    /**
     * Downsampled bitmaps in pick order; mutated only on the UI thread by addImage and the delete
     * badges.
     */
    private final List<Bitmap> images = new ArrayList<>();

    private ActivityResultLauncher<String> permLauncher;
    private ActivityResultLauncher<Intent> pickLauncher;

    private static String perm() {
        // API 33 and up replaced broad storage reads with the image-specific media permission, so
        // the permission requested depends on the running SDK.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Both launchers are registered before any UI setup because the activity result API
        // requires registration before the activity is started.
        permLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
            if (ok) openGallery();
            else if (!shouldShowRequestPermissionRationale(perm())) {
                new AlertDialog.Builder(this)
                        .setTitle("需要相册权限")
                        .setMessage("上传反馈图片需要读取相册/文件权限，请在系统设置中开启。")
                        .setPositiveButton("去设置", (d, w) -> startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                        .setNegativeButton("取消", null).show();
            } else {
                Toast.makeText(this, "需要相册/文件权限才能上传图片", Toast.LENGTH_LONG).show();
            }
        });

        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            // A cancelled picker or one returning no intent changes nothing and skips the redraw.
            if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
            Intent d = r.getData();
            // Multi-select results arrive as ClipData, single picks as getData; each URI goes
            // through addImage, which enforces the limit per item.
            if (d.getClipData() != null) {
                for (int i = 0; i < d.getClipData().getItemCount(); i++)
                    addImage(d.getClipData().getItemAt(i).getUri());
            } else if (d.getData() != null) {
                addImage(d.getData());
            }
            renderImages();
        });

        Ui.init(this);
        Ui.navyStatus(this, false);
        LinearLayout page = Ui.vbox(this); page.setBackgroundColor(Ui.BG);
        page.addView(Ui.headerWithBack(this, "意见反馈", "您的建议是我们改进的动力", this::finish));

        ScrollView sv = new ScrollView(this);
        LinearLayout root = Ui.vbox(this);
        sv.addView(root);
        // Height 0 with weight 1 makes the scroll area take all space left under the header.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // 表单卡片
        LinearLayout card = Ui.vbox(this); card.setBackgroundResource(R.drawable.bg_card);
        int pad = Ui.dp(this, 16); card.setPadding(pad, pad, pad, Ui.dp(this, 8));

        card.addView(Ui.fieldLabel(this, "问题或建议 *"));
        content = Ui.input(this, "请描述您遇到的问题或建议（必填，最多 500 字）");
        content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.setMinLines(6); content.setMaxLines(10); content.setGravity(Gravity.TOP | Gravity.START);
        // 多行输入，内容超出时在框内滚动
        content.setSingleLine(false);
        content.setHorizontallyScrolling(false);
        content.setMinHeight(Ui.dp(this, 132));
        content.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // Hard cap matching the "500 字" limit stated in the hint; the filter truncates typed or
        // pasted text.
        content.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(500) });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.bottomMargin = Ui.dp(this, 14); card.addView(content, ep);

        card.addView(Ui.fieldLabel(this, "上传图片（选填，最多 3 张）"));
        grid = Ui.hbox(this); grid.setPadding(0, 0, 0, Ui.dp(this, 14));
        card.addView(grid);

        card.addView(Ui.fieldLabel(this, "联系方式（选填）"));
        contact = Ui.input(this, "手机号 / 微信，方便我们回复您");
        contact.setSingleLine(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = Ui.dp(this, 8); card.addView(contact, cp);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        root.addView(card, clp);

        submit = Ui.primaryBtn(this, "提交反馈");
        submit.setOnClickListener(v -> doSubmit());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dimen(this, R.dimen.btn_height));
        sp.setMargins(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        root.addView(submit, sp);

        setContentView(page);
        renderImages();
    }

    private void renderImages() {
        // Rebuilds every tile from images each time, so delete indices always match current list
        // positions.
        grid.removeAllViews();
        int sz = Ui.dp(this, 76), m = Ui.dp(this, 8);
        for (int i = 0; i < images.size(); i++) {
            final int idx = i;
            FrameLayout fl = new FrameLayout(this);
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(images.get(i));
            iv.setClipToOutline(true); iv.setBackground(Ui.round(Ui.BG, 0, Ui.dp(this, 12)));
            fl.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            TextView x = Ui.bold(this, "×", 13, Ui.WHITE); x.setGravity(Gravity.CENTER);
            x.setBackground(Ui.circle(0x99000000));
            int xs = Ui.dp(this, 20);
            fl.addView(x, new FrameLayout.LayoutParams(xs, xs, Gravity.TOP | Gravity.END));
            // Removing by the captured index and redrawing shifts later tiles down by one; e.g.
            // deleting index 0 of three makes the old index 1 the new index 0.
            x.setOnClickListener(v -> { images.remove(idx); renderImages(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz); lp.rightMargin = m;
            grid.addView(fl, lp);
        }
        // With three images stored, the add tile is not drawn, so the picker cannot be reopened
        // until one is deleted.
        if (images.size() < MAX) {
            LinearLayout add = Ui.vbox(this); add.setGravity(Gravity.CENTER);
            add.setBackgroundResource(R.drawable.bg_dash_add);
            ImageView cam = Ui.icon(this, R.drawable.ic_cam, Ui.INK3, 20);
            add.addView(cam);
            TextView lab = Ui.text(this, "添加图片", 11, Ui.INK3);
            lab.setPadding(0, Ui.dp(this, 4), 0, 0); lab.setGravity(Gravity.CENTER);
            add.addView(lab);
            add.setOnClickListener(v -> requestAndPick());
            grid.addView(add, new LinearLayout.LayoutParams(sz, sz));
        }
    }

    private void requestAndPick() {
        // Already-granted permission skips the request and opens the picker directly.
        if (ContextCompat.checkSelfPermission(this, perm()) == PackageManager.PERMISSION_GRANTED) openGallery();
        else permLauncher.launch(perm());
    }

    private void openGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Picker launch failures are caught and reported with a toast instead of ending the
        // activity.
        try { pickLauncher.launch(Intent.createChooser(i, "选择图片")); }
        catch (Exception e) { Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show(); }
    }

    private void addImage(Uri u) {
        // Each URI beyond the limit shows its own toast, so picking five images with none stored
        // adds three and toasts twice.
        if (images.size() >= MAX) { Toast.makeText(this, "最多上传 " + MAX + " 张图片", Toast.LENGTH_SHORT).show(); return; }
        try {
            // 缩放采样，避免大图 OOM；上限 ~1600px
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            // First pass reads only the dimensions; the stream is reopened afterward because a
            // consumed content stream cannot be rewound.
            try (InputStream in = getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, o); }
            // Doubles the sample size until the longer side fits 1600px; for 4000×3000, s goes
            // 1→2→4 and the bitmap decodes at about 1000×750. If the bounds could not be read, the
            // sizes stay non-positive and s stays 1.
            int s = 1; while (Math.max(o.outWidth, o.outHeight) / s > 1600) s *= 2;
            o = new BitmapFactory.Options(); o.inSampleSize = s;
            Bitmap b;
            try (InputStream in = getContentResolver().openInputStream(u)) {
                b = BitmapFactory.decodeStream(in, null, o);
            }
            // A null decode, such as for a non-image file, is dropped without a message.
            if (b != null) images.add(b);
        } catch (Exception e) { Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show(); }
    }

    private void doSubmit() {
        String t = content.getText().toString().trim();
        // Whitespace-only input counts as empty and is rejected before any network work.
        if (t.isEmpty()) { content.setError("请填写反馈内容"); return; }
        // Disabling the button prevents duplicate submissions while the request is in flight.
        submit.setEnabled(false); submit.setText("提交中…");
        String contactText = contact.getText().toString().trim();
        // The copy lets the background thread iterate safely even if the UI list changes during
        // upload.
        final List<Bitmap> imgs = new ArrayList<>(images);
        new Thread(() -> {
            boolean ok = false;
            HttpURLConnection conn = null;
            try {
                JSONArray arr = new JSONArray();
                for (Bitmap b : imgs) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // Quality 75 JPEG, base64 without line breaks, wrapped as a data URL string
                    // per image.
                    b.compress(Bitmap.CompressFormat.JPEG, 75, bo);
                    arr.put("data:image/jpeg;base64," +
                            Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
                }
                String body = new JSONObject().put("content", t).put("contact", contactText)
                        .put("images", arr).put("createdAt", System.currentTimeMillis())
                        .put("source", "android").toString();
                conn = (HttpURLConnection) new URL(API).openConnection();
                conn.setConnectTimeout(10000); conn.setReadTimeout(20000);
                conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
                int code = conn.getResponseCode();
                // Only 2xx counts as sent; any exception, including JSON or I/O failures, leaves
                // ok false.
                ok = code >= 200 && code < 300;
            } catch (Exception ignored) {
            } finally {
                // Disconnect runs whether the request succeeded or threw.
                if (conn != null) conn.disconnect();
            }
            final boolean sent = ok;
            // UI changes must happen on the main thread; success closes the screen, failure
            // restores the button label and enabled state so the user can retry.
            runOnUiThread(() -> { if (sent) {
                Toast.makeText(this, "已提交，我们会尽快处理", Toast.LENGTH_LONG).show(); finish();
            } else { submit.setEnabled(true); submit.setText("提交反馈");
                Toast.makeText(this, "提交失败，请检查网络后重试", Toast.LENGTH_LONG).show(); } });
        }).start();
    }
}
