package com.zenrevo.jin;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.shadows.ShadowLooper;

/**
 * The servers the app calls, for tests: a MockWebServer on the port that pom.xml points the jin.*
 * properties at. Answers by path prefix (404 otherwise) and records every request.
 */
public final class TestServer implements AutoCloseable {
    public static final int PORT = 18931;

    private final MockWebServer web = new MockWebServer();
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    public final List<RecordedRequest> seen = new CopyOnWriteArrayList<>();

    public TestServer() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                seen.add(r);
                String path = r.getPath();
                for (Map.Entry<String, MockResponse> e : routes.entrySet()) {
                    if (path.startsWith(e.getKey())) return e.getValue();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    /** Answers requests whose path starts with {@code path}. */
    public TestServer on(String path, int code, String body) {
        routes.put(path, new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    public TestServer on(String path, MockResponse response) {
        routes.put(path, response);
        return this;
    }

    /** Waits for the first request to {@code path} and returns it. */
    public RecordedRequest request(String path) {
        await(() -> find(path) != null);
        return find(path);
    }

    /** The request's body as text; can be read more than once. */
    public static String body(RecordedRequest r) {
        return r.getBody().clone().readUtf8();
    }

    private RecordedRequest find(String path) {
        for (RecordedRequest r : seen) if (r.getPath().startsWith(path)) return r;
        return null;
    }

    @Override public void close() throws Exception {
        web.shutdown();
    }

    /** Runs the main looper until {@code done} holds, for work that other threads post back. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper();
    }
}
