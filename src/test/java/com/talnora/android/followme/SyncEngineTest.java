/*
 * Runs SyncEngine against an HttpServer on a loopback port, with the app's sync URL pointed at it
 * through ServerActivity's resources. setUp starts the server, stores the abbreviation "expo2027",
 * clears SyncEngine's cached show record and fetches the record from the show.json and register
 * answers, so every test begins from that record. Tests then edit the answers map to produce
 * accepted and rejected codes, missing endpoints, 500 errors and a stopped server. sync and unlock
 * block in await, which idles the main looper until their callback sets a flag.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** SyncEngine against a small loopback server that the app's server setting points at. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class SyncEngineTest {
    /** An activity whose server setting (R.string.server_sync_url) names the test's server. */
    public static class ServerActivity extends Activity {
        /**
         * Static because Robolectric builds the activity itself; setUp assigns it before
         * buildActivity.
         */
        static String serverUrl;
        /**
         * Built on first call and reused for the life of the activity.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            if (res == null) {
                Resources base = super.getResources();
                // Copies the base assets, metrics and configuration, so every lookup behaves as
                // before except getString for the sync URL id.
                res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.server_sync_url ? serverUrl : super.getString(id);
                    }
                };
            }
            return res;
        }
    }

    /**
     * Keyed by request path. A two-element value is {status, body}. A three-element value is
     * {bodyWhenCodeMatches, bodyOtherwise, code}. A body is sent as raw bytes if it is a byte[],
     * otherwise as its toString() in UTF-8, as with a JSONObject. The map is concurrent because
     * the server thread reads it while tests change it.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
    private HttpServer server;
    private Activity ctx;

    @Before
    public void setUp() throws Exception {
        System.clearProperty("http.proxyHost"); // a viewer run before may have left its proxy set
        // Port 0 makes the OS pick a free port, which is read back when serverUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] a = answers.get(exchange.getRequestURI().getPath());
            // Any path without an answer gets 404 with body "{}".
            if (a == null) {
                a = new Object[]{404, "{}"};
            }
            // Code-checked answers are always 200. For example, {ok, fail, "RIGHT"} returns ok for
            // a query containing "code=RIGHT" and fail for "code=WRONG" or for no query.
            if (a.length > 2) {
                String query = exchange.getRequestURI().getQuery();
                a = query != null && query.contains("code=" + a[2]) ? new Object[]{200, a[0]} : new Object[]{200, a[1]};
            }
            byte[] body = a[1] instanceof byte[] ? (byte[]) a[1] : a[1].toString().getBytes("UTF-8");
            // The length passed is the byte count, not the character count.
            exchange.sendResponseHeaders((Integer) a[0], body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // This must run before the activity is built below.
        ServerActivity.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ctx = Robolectric.buildActivity(ServerActivity.class).setup().get();
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        SyncEngine.clearShowRecordCache();

        // The show record the tests check against: quickBarOnBottom false, arsPollFrequency 9,
        // "Products" shown as "Wares", eventHandouts locked, and navbar-fg-color #102030.
        JSONObject show = new JSONObject("{\"abbreviation\":\"expo2027\",\"name\":\"Expo\","
                + "\"features\":{\"quickBarOnBottom\":false,\"arsPollFrequency\":9},"
                + "\"strings\":{\"Products\":\"Wares\"},\"locked_features\":[\"eventHandouts\"],"
                + "\"theme\":{\"id\":1,\"variables\":{\"navbar-fg-color\":{\"type\":\"color\",\"value\":\"#102030\"}}}}");
        answers.put("/expo2027/android/show.json", new Object[]{200, show});
        answers.put("/expo2027/android/register", new Object[]{200, "{\"fmid\":\"F1\",\"secure_id\":\"S1\"}"});
        SyncEngine.getShowRecord(ctx, true, true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void featuresComeFromTheShowRecordElseTheCallersDefault() {
        // A feature in the record wins over the caller's default; an absent one falls back to it.
        assertFalse(SyncEngine.isFeatureEnabled(ctx, "quickBarOnBottom", true));
        assertTrue(SyncEngine.isFeatureEnabled(ctx, "notInTheShow", true));
        assertEquals(9, SyncEngine.getFeatureIntNamed(ctx, "arsPollFrequency", 5));
        assertEquals(5, SyncEngine.getFeatureIntNamed(ctx, "notInTheShow", 5));
        // "#102030" becomes the opaque ARGB int 0xFF102030, and the "#000000" default is not used.
        assertEquals(0xFF102030, SyncEngine.getThemeColor(ctx, "navbar-fg-color", "#000000", null));
    }

    @Test
    public void localizeStringUsesTheShowTextElseTheDefault() {
        assertEquals("Wares", SyncEngine.localizeString(ctx, "Products", "Products"));
        // The key between the %% markers is replaced by the show's string.
        assertEquals("Private Wares", SyncEngine.localizeString(ctx, "Private %%Products%%"));
        assertEquals("Fallback", SyncEngine.localizeString(ctx, "noSuchKey", "Fallback", "Events"));
        assertEquals("noSuchKey", SyncEngine.localizeString(ctx, "noSuchKey"));
    }

    @Test
    public void lockedFeatureStaysLockedUntilTheServerAcceptsACode() {
        // Unlock succeeds only when the request's query carries code=RIGHT.
        answers.put("/expo2027/android/unlock", new Object[]{
                "{\"success\":true,\"features\":[\"eventHandouts\"]}", "{\"success\":false}", "RIGHT"});
        assertTrue(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false));
        assertFalse(SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false));

        // The server answers 200 with success false, so the feature stays locked.
        assertFalse(unlock("WRONG"));
        assertTrue(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false));

        // With the endpoint gone the server returns 404, so even the right code fails.
        answers.remove("/expo2027/android/unlock");
        assertFalse(unlock("RIGHT"));
        assertTrue(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false));

        answers.put("/expo2027/android/unlock", new Object[]{
                "{\"success\":true,\"features\":[\"eventHandouts\"]}", "{\"success\":false}", "RIGHT"});
        // Only now does the unlock report success and lift the lock.
        assertTrue(unlock("RIGHT"));
        assertFalse(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false));
    }

    @Test
    public void failedSyncLeavesTheOldDatabaseInPlace() throws Exception {
        byte[] v1 = showDatabase("first");
        // The info answer advertises version 1 and the exact byte size of v1.
        answers.put("/expo2027/android/database/info", new Object[]{200, "{\"version\":1,\"size\":" + v1.length + "}"});
        answers.put("/expo2027/android/database", new Object[]{200, v1});
        sync();
        assertEquals(1, SyncEngine.getCurrentShowVersion(ctx));
        assertEquals(v1.length, SyncEngine.getLocalDatabaseSize(ctx));
        // "F1" is the fmid from setUp's register answer.
        assertEquals("F1", SyncEngine.getFmid(ctx));

        // Version 2 is advertised, but the download fails with 500; version and size must stay at
        // v1.
        answers.put("/expo2027/android/database/info", new Object[]{200, "{\"version\":2,\"size\":10}"});
        answers.put("/expo2027/android/database", new Object[]{500, "broken"});
        sync();
        assertEquals(1, SyncEngine.getCurrentShowVersion(ctx));
        assertEquals(v1.length, SyncEngine.getLocalDatabaseSize(ctx));

        // With the server down, requests fail to connect, and v1 must still be in place.
        server.stop(0);
        sync();
        assertEquals(1, SyncEngine.getCurrentShowVersion(ctx));
        assertEquals(v1.length, SyncEngine.getLocalDatabaseSize(ctx));
    }

    @Test
    public void databaseKeptFromTheLastShowDoesNotServeTheNextShow() throws Exception {
        FMDatabase.resetDatabase();
        File first = ShowDatabase.getDatabasePath(ctx);
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), showDatabase("expo"));
        // Opened on the expo2027 file before the abbreviation changes.
        ShowDatabase kept = new ShowDatabase(ctx, first);
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "summit2027").commit();
        File next = ShowDatabase.getDatabasePath(ctx);
        next.getParentFile().mkdirs();
        Files.write(next.toPath(), showDatabase("summit"));
        ShowDatabase current = FMDatabase.getDatabase(ctx);
        // The older handle is queried first and its result is dropped; the current database must
        // still return "summit".
        kept.rawQuery("SELECT title FROM newsItems", null);
        QueryResults news = current.rawQuery("SELECT title FROM newsItems", null);
        assertTrue(news.moveToFirst());
        assertEquals("summit", news.getString(0));
    }

    private boolean unlock(String code) {
        final AtomicBoolean done = new AtomicBoolean();
        // A one-element array, because the lambda cannot assign a local variable.
        final boolean[] success = new boolean[1];
        SyncEngine.callUnlockAPI(ctx, code, "eventHandouts", (c, ok, features) -> {
            success[0] = ok;
            done.set(true);
        }, null);
        await(done);
        return success[0];
    }

    private void sync() {
        final AtomicBoolean done = new AtomicBoolean();
        SyncEngine.sync(ctx, () -> done.set(true), true);
        await(done);
    }

    /**
     * Waits up to 20 seconds, idling the main looper every 10 ms so callbacks posted to the main
     * thread can run.
     */
    private static void await(AtomicBoolean done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Fails the test if the callback never ran before the deadline.
        assertTrue("callback ran", done.get());
    }

    /**
     * Builds a minimal SQLite file with an empty manifests table and one newsItems row whose title
     * is the given text, and returns its bytes.
     */
    private static byte[] showDatabase(String text) throws Exception {
        File f = File.createTempFile("show", ".sqlite3");
        // createTempFile leaves an empty file; deleting it lets openOrCreateDatabase create a
        // fresh database at that path.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE manifests (tableName TEXT, currentVersion INTEGER)");
        db.execSQL("CREATE TABLE newsItems (serverId TEXT, title TEXT)");
        db.execSQL("INSERT INTO newsItems VALUES ('1', ?)", new Object[]{text});
        db.close();
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The bytes are already in memory, so the temporary file is removed.
        f.delete();
        return bytes;
    }
}
