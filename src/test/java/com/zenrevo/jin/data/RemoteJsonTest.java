/*
 * Robolectric tests for the remote JSON table loader and its parsers. They cover the prices
 * table's cached and bundled copies, live refreshes against TestServer, the prices parser's accept
 * and reject rules, and the quote parser's field mapping and zero cases. The tests share
 * PricesRepo's static fields and the remote_json preferences, so settle first waits until no fetch
 * thread is left running.
 */
package com.zenrevo.jin.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrevo.jin.TestServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteJsonTest {
    /**
     * ASSET is the updated value expected from the bundled asset, which applies whenever no
     * accepted cached copy exists.
     */
    private static final String F = PricesRepo.FILE, ASSET = "2025-06-12 10:30";
    /**
     * A has only a spot row and B only an ent row; each is accepted, because one non-empty list is
     * enough.
     */
    private static final String A = "{\"updated\":\"A\",\"spot\":[[\"Cu\",\"1\"]]}", B = "{\"updated\":\"B\",\"ent\":[[\"Al\"]]}";
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void settle() {
        // no fetch of another test may still apply its table
        TestServer.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("fetch-")));
    }

    /**
     * fetch reports acceptance through its callback. await pumps the main looper until the result
     * is set, failing after ten seconds.
     */
    private boolean fetch() {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        RemoteJson.fetch(c, F, PricesRepo::parse, ok::set);
        TestServer.await(() -> ok.get() != null);
        return ok.get();
    }

    /** Local copy first, then a refresh that caches only accepted content. */
    @Test public void remoteTables() throws Exception {
        SharedPreferences p = c.getSharedPreferences("remote_json", 0);
        // "oops" is not JSON, so loadLocal must reject it and fall back to the bundled asset.
        p.edit().putString(F, "oops").commit();
        RemoteJson.loadLocal(c, F, PricesRepo::parse);
        assertEquals(ASSET, PricesRepo.updated);      // rejected cache: bundled asset
        p.edit().putString(F, A).commit();
        RemoteJson.loadLocal(c, F, PricesRepo::parse);
        assertEquals("A", PricesRepo.updated);        // cache first
        try (TestServer s = new TestServer()) {
            s.on("/data/prices.json", 200, "{\"spot\":[]}");
            // A sentinel value, so the next assertion shows that the cached copy was applied
            // again, not just left in place.
            PricesRepo.updated = "x";
            // A body with no rows is rejected: fetch returns false and the cached copy stays as it
            // was.
            assertFalse(fetch());
            assertEquals("A", PricesRepo.updated);    // last accepted copy applied again
            assertEquals(A, RemoteJson.cached(c, F));
            s.on("/data/prices.json", 200, B);
            assertTrue(fetch());
            assertEquals("B", PricesRepo.updated);
            assertEquals(B, RemoteJson.cached(c, F));
            // With the cache cleared, a 500 answer is refused even though its body is valid, so
            // the asset applies and nothing is cached.
            p.edit().clear().commit();
            s.on("/data/prices.json", 500, A);
            assertFalse(fetch());
            assertEquals(ASSET, PricesRepo.updated);
            assertNull(RemoteJson.cached(c, F));
        }
    }

    @Test public void pricesParse() {
        assertTrue(PricesRepo.parse("{\"updated\":\"u\",\"note\":\"n\",\"spot\":[[\"Cu\",\"1\"],5],\"ent\":[]}"));
        List<String[]> sp = PricesRepo.spot;
        assertEquals(1, sp.size());                   // 5 is no row
        // Short rows are padded to seven strings with "", and the bare 5 is skipped.
        assertArrayEquals(new String[]{"Cu", "1", "", "", "", "", ""}, sp.get(0));
        assertFalse(PricesRepo.parse("{\"updated\":\"v\",\"spot\":[],\"ent\":[]}"));
        assertFalse(PricesRepo.parse("nope"));
        assertEquals("u", PricesRepo.updated);
        assertEquals("n", PricesRepo.note);
        // A rejected parse leaves updated, note and the very same spot list instance in place.
        assertSame(sp, PricesRepo.spot);
        assertTrue(PricesRepo.parse("{\"ent\":[[\"E\"]]}"));   // one list is enough
        assertTrue(PricesRepo.spot.isEmpty());
        assertEquals("E", PricesRepo.ent.get(0)[0]);
        // The bundled asset must parse without throwing; its result is not checked.
        PricesRepo.parse(RemoteJson.asset(c, F));
    }

    @Test public void sinaParse() {
        String f = ",150000,70000,71000,69000,123,0,0,";
        // In f, the fields after the name are time 150000, then open, high and low, then field 5
        // (123). last and preSettle come later on each line: 70500 and 70000 for copper.
        List<SinaQuotes.Quote> q = SinaQuotes.parse("var hq_str_nf_CU0=\"沪铜" + f + "70500,0,70000,0,0,0,0,0,0,2026-12-16\";\n"
                + "var hq_str_nf_AL0=\"沪铝" + f + "70500,0,70000,0,0,0,0,0,0\";\n"          // 17 fields
                + "var hq_str_nf_XX0=\"某合约" + f + "0,0,0,0,0,0,0,0,0,2026-12-16\";");
        // Three lines give only two quotes; the line marked as having 17 fields yields none.
        assertEquals(2, q.size());
        SinaQuotes.Quote cu = q.get(0), x = q.get(1);
        assertEquals("沪铜连续 Cu 150000 2026-12-16", cu.name + " " + cu.symbol + " " + cu.time + " " + cu.date);
        assertArrayEquals(new double[]{70000, 71000, 69000, 70500, 70000},
                new double[]{cu.open, cu.high, cu.low, cu.last, cu.preSettle}, 0);
        // change is last minus preSettle, 70500 - 70000 = 500, and pct is 500 / 70000 × 100, about
        // 0.714.
        assertEquals(500, cu.change(), 0);
        assertEquals(0.714, cu.pct(), 0.001);
        assertEquals("某合约 XX0", x.name + " " + x.symbol);   // unknown code keeps the feed's name
        assertEquals(123, x.last, 0);                        // zero last: field 5
        assertEquals(0, x.pct(), 0);                         // zero preSettle
    }
}
