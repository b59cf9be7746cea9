/*
 * StubServer：app 各服务端的本地替身，仅供本机联调/测试运行，不是正式服务。
 * 一个端口（默认 8765，只绑 127.0.0.1）提供：
 *   GET  /data/prices.json、/data/news.json   远程数据表（stubs/data/ 下的副本，比内置 assets 新）
 *   GET  /quotes/list=nf_CU0,nf_AL0,...        期货行情，GBK 编码，由下方 QUOTES 小表生成
 *   POST /api/auth/register、/api/auth/login   注册/登录，账户只存在内存里
 *   POST /api/auth/delete                      注销（Authorization: Bearer <token> 或 JSON token）
 *   POST /api/applications、/api/feedback      企业认证申请、意见反馈：只接收并记日志
 * 每个请求在标准输出记一行。
 *
 * 启动（在项目根目录）：java stubs/StubServer.java [port]
 * app 指向本替身：
 *   -Djin.data=http://127.0.0.1:8765/data/ -Djin.quotes=http://127.0.0.1:8765/quotes/
 *   -Djin.auth=http://127.0.0.1:8765 -Djin.api=http://127.0.0.1:8765 -Djin.feedback=http://127.0.0.1:8765
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request through handle, which reads the whole body as UTF-8 and picks a branch by
 * path: files under DATA, generated quote lines encoded in GBK, or api for everything else, whose
 * {status, JSON, note} triple becomes the reply. Any exception thrown while building a reply
 * becomes a 500, with the exception text as the log note. api reads account (falling back to
 * phone) and password from the flat JSON through field, and keeps logins in ACCOUNTS and TOKENS.
 * Register or login must come before delete, since delete needs a token issued by newToken, and it
 * then drops every token of that account.
 */
public class StubServer {

    /** 期货小表：代码 → {名称, 开, 高, 低, 最新, 昨结} */
    static final Map<String, String[]> QUOTES = Map.of(
            "CU0", new String[]{"沪铜连续", "78320", "78890", "78150", "78760", "78400"},
            "AL0", new String[]{"沪铝连续", "20460", "20530", "20380", "20490", "20520"},
            "ZN0", new String[]{"沪锌连续", "22580", "22710", "22500", "22660", "22550"},
            "NI0", new String[]{"沪镍连续", "122900", "123800", "122500", "123300", "122700"},
            "PB0", new String[]{"沪铅连续", "16850", "16920", "16800", "16880", "16870"},
            "SN0", new String[]{"沪锡连续", "264500", "266800", "263900", "265700", "264100"});

    /** 账户 → 密码；token → 账户。只在内存里，重启即清空。 */
    static final Map<String, String> ACCOUNTS = new HashMap<>();
    static final Map<String, String> TOKENS = new HashMap<>();

    /** 数据副本目录：从项目根目录运行时是 stubs/data，从 stubs/ 里运行时是 data */
    static final Path DATA = Files.isDirectory(Path.of("stubs/data")) ? Path.of("stubs/data") : Path.of("data");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // 默认执行器只有一个线程，处理器依次运行，两张内存表不需要加锁
        s.createContext("/", StubServer::handle);
        s.start();
        System.out.println("StubServer on http://127.0.0.1:" + port + "/ (data from " + DATA.toAbsolutePath() + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String note = "";
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/data/")) {
                Path f = DATA.resolve(path.substring("/data/".length())).normalize();
                if (f.startsWith(DATA) && Files.isRegularFile(f)) {
                    status = 200;
                    out = Files.readAllBytes(f);
                } else {
                    status = 404;
                    out = json("{\"ok\":false,\"error\":\"not found\"}");
                }
            } else if (path.startsWith("/quotes/list=")) {
                status = 200;
                type = "application/javascript; charset=GBK";
                out = quotes(path.substring("/quotes/list=".length())).getBytes(Charset.forName("GBK"));
            } else {
                String[] r = api(ex, path, body);
                status = Integer.parseInt(r[0]);
                out = json(r[1]);
                note = r[2];
            }
        } catch (Exception e) {
            status = 500;
            out = json("{\"ok\":false,\"error\":\"服务器内部错误\"}");
            note = e.toString();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " -> " + status + " (" + out.length + " bytes)" + (note.isEmpty() ? "" : " " + note.replaceAll("[\\r\\n]+", " ")));
    }

    /** 接口部分，返回 {状态码, 响应 JSON, 日志附注} */
    static String[] api(HttpExchange ex, String path, String body) {
        String account = field(body, "account");
        if (account.isEmpty()) account = field(body, "phone");
        String password = field(body, "password");
        switch (path) {
            case "/api/auth/register":
                if (account.isEmpty() || password.isEmpty())
                    return new String[]{"400", "{\"ok\":false,\"error\":\"账号和密码不能为空\"}", "account=" + account};
                if (ACCOUNTS.containsKey(account))
                    return new String[]{"409", "{\"ok\":false,\"code\":\"ALREADY_REGISTERED\",\"error\":\"该账号已注册，请直接登录\"}", "account=" + account};
                ACCOUNTS.put(account, password);
                return new String[]{"200", "{\"ok\":true,\"token\":\"" + newToken(account) + "\"}", "account=" + account + " registered"};
            case "/api/auth/login":
                if (!password.isEmpty() && password.equals(ACCOUNTS.get(account)))
                    return new String[]{"200", "{\"ok\":true,\"token\":\"" + newToken(account) + "\"}", "account=" + account};
                return new String[]{"401", "{\"ok\":false,\"error\":\"账号或密码错误\"}", "account=" + account + " rejected"};
            case "/api/auth/delete": {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : field(body, "token");
                String who = TOKENS.get(token);
                if (who == null)
                    return new String[]{"401", "{\"ok\":false,\"error\":\"登录已失效，请重新登录\"}", "bad token"};
                ACCOUNTS.remove(who);
                TOKENS.values().removeIf(who::equals);
                return new String[]{"200", "{\"ok\":true}", "account=" + who + " deleted"};
            }
            case "/api/applications":
                return new String[]{"200", "{\"ok\":true}", "company=" + field(body, "company")
                        + " creditCode=" + field(body, "creditCode") + " contact=" + field(body, "contact")
                        + " phone=" + field(body, "phone")};
            case "/api/feedback":
                return new String[]{"200", "{\"ok\":true}", "content=" + field(body, "content")
                        + " contact=" + field(body, "contact") + " images=" + (body.split("data:image", -1).length - 1)};
            default:
                return new String[]{"404", "{\"ok\":false,\"error\":\"not found\"}", ""};
        }
    }

    static String newToken(String account) {
        String t = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(t, account);
        return t;
    }

    /** 行情行：var hq_str_nf_CU0="名称,时间,开,高,低,昨收,买,卖,最新,结算,昨结,买量,卖量,持仓,成交量,交易所,品种,日期"; */
    static String quotes(String list) {
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
        String date = LocalDate.now().toString();
        StringBuilder sb = new StringBuilder();
        for (String code : list.split(",")) {
            code = code.trim();
            if (code.isEmpty()) continue;
            String c = code.startsWith("nf_") ? code.substring(3) : code;
            String[] q = QUOTES.get(c);
            sb.append("var hq_str_nf_").append(c).append("=\"");
            if (q != null) {
                sb.append(String.join(",", q[0], time, q[1], q[2], q[3], q[5], q[4], q[4], q[4], q[4], q[5],
                        "12", "15", "186520", "95340", "沪", q[0].substring(0, 2), date, "0"));
            }
            sb.append("\";\n");
        }
        return sb.toString();
    }

    /** 从请求 JSON 里取一个字符串字段（app 发的都是扁平对象），没有则为空串 */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        Matcher e = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (e.find()) {
            String r = e.group(1) != null ? String.valueOf((char) Integer.parseInt(e.group(1), 16))
                    : e.group(2).equals("n") ? "\n" : e.group(2).equals("t") ? "\t" : e.group(2);
            e.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        e.appendTail(sb);
        return sb.toString();
    }

    static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
