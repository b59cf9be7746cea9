package com.zenrevo.jin.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 远程 JSON 表统一接入 —— 后台拉网下载，本地兜底。
 *
 * <pre>
 * 加载链路：
 *   1) fetch：从 BASE_URL + file 走 HTTPS 下载，
 *      下载到的 JSON 交给调用方的 parser 校验——parser 返回 false 视为不可用；
 *      成功则写入 SharedPreferences（key = file）。
 *   2) loadLocal(file, parser)：
 *      - parser 能解析已缓存的 prefs 值，就用；
 *      - 否则读 assets/file 作兜底。
 *   3) 结果由调用方传入的 parser 自行应用。
 *      RemoteJson 本身不知道任何业务语义，只负责「拉 + 缓存 + 兜底」。
 * </pre>
 *
 * 接入新表只要写一个 {@link Parser}。
 */
public final class RemoteJson {

    /** 拉取根地址（带尾斜杠）；为空时只走本地兜底。 */
    public static final String BASE_URL = System.getProperty("jin.data", "https://data.app.example/");

    private static final String SP = "remote_json";

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** 主线程 Handler，用于把 fetch 的完成回调 post 回 UI 线程。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 远程 JSON 解析回调：返回 true 表示内容可用；返回 false 表示不合法。 */
    public interface Parser { boolean apply(String json); }

    /** 读某文件的缓存字符串（app prefs），无则 null。 */
    public static String cached(Context ctx, String file) {
        return ctx.getApplicationContext()
                .getSharedPreferences(SP, Context.MODE_PRIVATE).getString(file, null);
    }

    /** 读 assets/file 作兜底。失败返回 null。 */
    public static String asset(Context ctx, String file) {
        try (InputStream in = ctx.getAssets().open(file)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } catch (Exception e) {
            // A missing asset and a read or decode failure both give null, and loadLocal then
            // applies nothing.
            return null;
        }
    }

    /** 加载本地表：先用 prefs 缓存，缓存缺失或 parser 拒绝时回退到 assets。同步读取。 */
    public static void loadLocal(Context ctx, String file, Parser parser) {
        String j = cached(ctx, file);
        // If the parser rejects the cached copy, loading falls through to the asset, so the parser
        // can be called twice in one load.
        if (j != null && parser.apply(j)) return;
        j = asset(ctx, file);
        if (j != null) parser.apply(j);
    }

    /**
     * 后台异步拉取一个文件：成功写 prefs；失败则回退到本地 prefs + assets 兜底。
     * onDone（可为 null）在主线程回调：仅远程拉取并解析成功时为 true，否则 false。
     */
    public static void fetch(Context ctx, String file, Parser parser, Consumer<Boolean> onDone) {
        final Context app = ctx.getApplicationContext();
        // With no remote source, loadLocal runs synchronously on the caller's thread. The callback
        // is still posted, always with false, so callers always receive it later on the main
        // thread.
        if (BASE_URL.isEmpty()) {
            loadLocal(app, file, parser);
            if (onDone != null) MAIN.post(() -> onDone.accept(false));
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            // 网络下载与解析在后台线程进行；parser 调用在类锁内串行
            try (Response resp = HTTP.newCall(new Request.Builder()
                    .url(BASE_URL + file + "?t=" + System.currentTimeMillis()).build()).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    String json = resp.body().string();
                    // Every parser call made from a fetch thread, including the fallback below,
                    // holds the class lock, so no two fetch threads run parsers at the same time,
                    // even for different files.
                    synchronized (RemoteJson.class) {
                        ok = parser.apply(json);
                    }
                    // 成功应用后才写缓存，失败时不污染缓存。
                    if (ok) {
                        // Only content the parser accepted is cached, so a later loadLocal never
                        // sees a rejected download.
                        app.getSharedPreferences(SP, Context.MODE_PRIVATE)
                                .edit().putString(file, json).apply();
                    }
                }
            } catch (Exception ignore) {}
            // Reached on a non-2xx status, a missing body, any exception or a parser rejection.
            // The local chain then applies the last accepted copy or the bundled asset.
            if (!ok) {
                // 拉取失败 / 解析拒绝 → 回退到本地缓存或 assets 兜底表
                synchronized (RemoteJson.class) {
                    loadLocal(app, file, parser);
                }
            }
            final boolean fin = ok;
            if (onDone != null) MAIN.post(() -> onDone.accept(fin));
        }, "fetch-" + file).start();
    }
}
