/*
 * Fetches continuous-contract futures quotes for the six codes in CODES over HTTP, decodes the GBK
 * text into Quote objects and delivers them on the main thread. fetch runs download and parse on
 * one background thread. A non-empty result is saved raw in shared preferences with a timestamp
 * and returned with mockable false. Any failure, including a parse that yields nothing, falls back
 * to parsing the last saved response and reports mockable true with the exception message or a
 * fixed fallback text. CODES, NAMES and SYMBOLS are parallel arrays that share one index.
 */
package com.zenrevo.jin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 新浪期货行情（hq.sinajs.cn，GBK 编码）。
 * 使用字段：[0 名称, 1 时间, 2 开, 3 高, 4 低, 5 备用价, 8 最新, 10 昨结, 17 日期]
 * 失败回退上次成功响应，并以 mockable 标记。
 */
public class SinaQuotes {

    public static class Quote {
        public String code, symbol, name, date, time;
        public double last, preSettle, open, high, low;

        public double change() { return last - preSettle; }
        /**
         * Percent change against the previous settlement, 0 when that is 0: last 70500 and
         * preSettle 70000 give change 500 and pct about 0.714.
         */
        public double pct() {
            return preSettle != 0 ? 100.0 * (change() / preSettle) : 0;
        }
    }

    public interface Callback {
        void onResult(List<Quote> quotes, boolean mockable, String warn);
    }

    /** 沪铜/沪铝/沪锌/沪镍/沪铅/沪锡 连续合约 */
    public static final String[] CODES = {"CU0", "AL0", "ZN0", "NI0", "PB0", "SN0"};
    public static final String[] NAMES = {"沪铜连续", "沪铝连续", "沪锌连续", "沪镍连续", "沪铅连续", "沪锡连续"};
    public static final String[] SYMBOLS = {"Cu", "Al", "Zn", "Ni", "Pb", "Sn"};

    private static final String PREF = "sina_quotes";
    private static final String KEY = "raw";
    private static final String KEY_T = "ts";

    /**
     * A single thread runs fetches one at a time, so cache writes from overlapping calls happen in
     * submission order.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void fetch(Context ctx, Callback cb) {
        // Only the application context is captured, so the queued task does not hold on to the
        // caller's context.
        final Context app = ctx.getApplicationContext();
        POOL.execute(() -> {
            SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            try {
                String raw = download();
                List<Quote> q = parse(raw);
                if (q.isEmpty()) throw new Exception("无数据");
                sp.edit().putString(KEY, raw).putLong(KEY_T, System.currentTimeMillis()).apply();
                MAIN.post(() -> cb.onResult(q, false, null));
            } catch (Exception e) {
                String cached = sp.getString(KEY, null);
                // With no saved response the callback still gets an empty list rather than null.
                List<Quote> q = cached == null ? new ArrayList<>() : parse(cached);
                String msg = e.getMessage();
                MAIN.post(() -> cb.onResult(q, true,
                        msg == null ? "网络异常" : msg));
            }
        });
    }

    public static String download() throws Exception {
        // The base URL can be overridden through the jin.quotes system property, and the codes are
        // joined as list=nf_CU0,nf_AL0 and so on.
        StringBuilder u = new StringBuilder(System.getProperty("jin.quotes", "https://hq.sinajs.cn/") + "list=");
        for (int i = 0; i < CODES.length; i++) {
            u.append(i == 0 ? "" : ",").append("nf_").append(CODES[i]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Referer", "https://finance.sina.com.cn");
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            // 新浪为 GBK
            return new String(bo.toByteArray(), Charset.forName("GBK"));
        } finally {
            c.disconnect();
        }
    }

    public static List<Quote> parse(String raw) {
        List<Quote> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            int a = line.indexOf("nf_");
            int q1 = line.indexOf('"');
            int q2 = line.lastIndexOf('"');
            if (a < 0 || q1 < 0 || q2 <= q1) continue;
            // The code is the text between "nf_" and the next '=' on the line, for example CU0.
            String code = line.substring(a + 3, line.indexOf('=', a));
            String[] f = line.substring(q1 + 1, q2).split(",");
            // At least 18 fields are required because the date is read from index 17.
            if (f.length < 18) continue;
            try {
                Quote q = new Quote();
                q.code = code;
                int idx = indexOf(code);
                // Known codes take the fixed name and symbol, and unknown codes fall back to the
                // feed's own name and the raw code.
                q.name = idx >= 0 ? NAMES[idx] : f[0];
                q.symbol = idx >= 0 ? SYMBOLS[idx] : code;
                q.time = f[1];
                q.open = Double.parseDouble(f[2]);
                q.high = Double.parseDouble(f[3]);
                q.low = Double.parseDouble(f[4]);
                q.last = Double.parseDouble(f[8]);
                q.preSettle = Double.parseDouble(f[10]);
                q.date = f[17];
                // A latest price of 0 is replaced by field 5, and any unparsable number drops only
                // that line through the empty catch.
                if (q.last == 0) q.last = Double.parseDouble(f[5]);
                out.add(q);
            } catch (Exception ignored) { }
        }
        return out;
    }

    private static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return -1;
    }

    /** 价格千分位，通用 */
    public static String fmt(double v) {
        // Rounds to whole units with US grouping, so 70500.4 becomes "70,500".
        return String.format(Locale.US, "%,.0f", v);
    }
}
