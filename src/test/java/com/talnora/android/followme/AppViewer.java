package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (run by ShowApp; not a test): starts the server stand-in, launches LaunchScreen with the
 * app's own Application, follows the activities it starts until the screen settles, prints the
 * view tree and saves a PNG. With -Duri=scheme://host?... the URI goes to the app's router once the
 * dashboard shows, and the screen it opens is printed and saved too; -Dshow=<abbreviation> starts
 * with that show open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppViewer.HostGl.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AppViewer {

    /**
     * The host's OpenGL: libGDX finds ES 2.0 and builds its surface view, but the host gives the view no
     * surface, so the render thread draws no frame and has none to end when the map is torn down.
     */
    @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
    public static class HostGl {
        @Implementation
        protected boolean checkGL20() {
            return true;
        }

        @Implementation
        protected void destroy() {
        }
    }

    public static Activity current;
    public static stubserver.Server server;

    @Test
    public void show() throws Exception {
        startServer();
        try {
            String show = System.getProperty("show");
            if (show != null && show.length() > 0) {
                // -Dshow=<abbreviation>: that show is open, as the shell stores it when one is picked
                RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", show).commit();
            }
            launch(new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class));
            print(current);
            save(current, System.getProperty("screenshot", "target/app.png"));
            String uri = System.getProperty("uri");
            if (uri != null && uri.length() > 0) {
                if (!(current instanceof ScreenRendererActivity)) {
                    throw new IllegalStateException("no dashboard to hand " + uri + " to");
                }
                PanesURILauncher.launchUri(current, Uri.parse(uri), ((PanesActivity) current).getActiveFragment());
                settle();
                print(current);
                save(current, System.getProperty("screenshot.uri", "target/app-uri.png"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the server stand-in on the port of the app's own server setting, and sends the hosts
     * that the code names literally (connectivity probe, CDN, shell vendor) through its proxy,
     * trusting its certificate for the https ones.
     */
    public static void startServer() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        // The device: 4 GB free on its data partition (the shadow file system reports none).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The host has no GL natives: libGDX runs its Java side only (with HostGl).
        com.badlogic.gdx.utils.GdxNativesLoader.disableNativesLoading = true;
        // A fresh device each run: the app's static database handles would point at the last run's files.
        ShellUtils.resetDatabases(RuntimeEnvironment.getApplication());
        // A new process too: the panes library keeps the side menu's root and stack in statics, which would hold the last run's
        // screens, and the connectivity probe its task and time, which would leave a probe the last run cut short waiting forever;
        // the suggestions keep the last run's app context and bookmarks.
        // The last run's client sync timer is stopped first: on this run's fresh device it would start probes from its own thread.
        com.talnora.android.followme.Sync.ClientSyncManager.stopSyncManager();
        // The local broadcast manager keeps the last runs' dashboards as receivers: on this run's broadcasts they opened the user
        // database at their own runs' files (or shows), and the static handle then pointed this run's reads and writes there.
        for (String field : new String[] {"com.mivarix.paneslayout.ActivityDelegate.mRootMenu", "com.mivarix.paneslayout.ActivityDelegate.mMenuStack",
                "com.talnora.android.followme.ConnectivityCheck.capturedWifiTask", "com.talnora.android.followme.ConnectivityCheck.lastCheck",
                "androidx.localbroadcastmanager.content.LocalBroadcastManager.mInstance", "com.talnora.android.followme.Suggest.SuggestionManager.instance"}) {
            java.lang.reflect.Field f = Class.forName(field.substring(0, field.lastIndexOf('.'))).getDeclaredField(field.substring(field.lastIndexOf('.') + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_sync_url);
        try {
            server = stubserver.Server.start(Uri.parse(url).getPort());
            System.clearProperty("http.nonProxyHosts");
        } catch (IllegalStateException portInUse) {
            // Another run holds the setting's port: listen anywhere and send the setting's address
            // through the proxy too, which hands plain HTTP on to this server.
            server = stubserver.Server.start(0);
            System.setProperty("http.nonProxyHosts", "");
        }
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", Integer.toString(server.proxyPort()));
        }
        if (!(ProxySelector.getDefault() instanceof TwitterSocks)) {
            ProxySelector.setDefault(new TwitterSocks());
        }
        File keys = new File("stubs/server/stubserver.p12");
        if (keys.exists()) {
            System.setProperty("javax.net.ssl.trustStore", keys.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // the JVM may have made its default context already (exec:java runs inside Maven)
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                store.load(in, "stubserver".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
    }

    /**
     * The Twitter sign-in's client (Apache HttpClient) skips the JVM's proxy settings and opens its
     * own sockets: those to api.twitter.com go to the stand-in's proxy as SOCKS, the rest as before.
     */
    private static final class TwitterSocks extends ProxySelector {
        private final ProxySelector before = ProxySelector.getDefault();

        @Override
        public List<Proxy> select(URI uri) {
            return "socket".equals(uri.getScheme()) && "api.twitter.com".equalsIgnoreCase(uri.getHost())
                    ? Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.proxyPort())))
                    : before.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            before.connectFailed(uri, address, e);
        }
    }

    /** Starts the server stand-in and the app with the sample show of that abbreviation open. */
    public static Activity openShow(String abbreviation) throws Exception {
        startServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", abbreviation).commit();
        // This run's user database, opened before anything else can: the first opener after the reset names the file, and timers
        // of the last runs' screens (the press center polls its downloads every second) would otherwise open their own runs' files.
        UserDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // as the shell does when a show is picked
        ShellUtils.getFilesDir(RuntimeEnvironment.getApplication()).mkdirs();
        launch(new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class));
        // The dashboard's first load makes the side menu's root, the message center; on a busy host that may come after
        // settle, and a root added then covers whatever the test opened in the menu first.
        for (long end = System.currentTimeMillis() + 60_000; current instanceof PanesActivity && System.currentTimeMillis() < end
                && ((PanesActivity) current).getMenuFragmentByTag(MessageCenterFragment.TAG) == null; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return current;
    }

    /** Sends the link through the app's router, as a tap on the dashboard does; returns the screen it shows. */
    public static Fragment open(String uri) throws Exception {
        PanesActivity panes = (PanesActivity) current;
        PanesURILauncher.launchUri(panes, Uri.parse(uri), panes.getActiveFragment());
        settle();
        return current instanceof PanesActivity ? ((PanesActivity) current).getActiveFragment() : null;
    }

    /** A private field of o (the server stand-in's state, a screen's own fields), for the tests' checks. */
    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** What the views under v show (all but gone ones): texts, each list row as its adapter draws it, and web pages, which may wait hidden for a page script the host doesn't run. */
    public static String seen(View v) {
        StringBuilder b = new StringBuilder();
        if (v == null || v.getVisibility() == View.GONE) {
            return "";
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof WebView && page((WebView) v) != null) {
            b.append(page((WebView) v)).append('\n');
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter rows = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                b.append(seen(rows.getView(i, null, (ViewGroup) v)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(seen(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** What the current screen shows, with its dialog if one is up. */
    public static String screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return seen(current.getWindow().getDecorView()) + (dialog != null && dialog.isShowing() ? seen(dialog.getWindow().getDecorView()) : "");
    }

    /** The first view under v that shows exactly that text. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under v of that class. */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on a link of the page under v, as the page's WebViewClient gets it. */
    public static void tapLink(View v, final String url) throws Exception {
        WebView web = linked(v);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        settle();
    }

    private static WebView linked(View v) {
        if (v.getVisibility() == View.GONE) {
            return null;
        }
        if (v instanceof WebView && shadowOf((WebView) v).getWebViewClient() != null) {
            return (WebView) v;
        }
        WebView found = null;
        for (int i = 0; v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++) {
            found = linked(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** Starts the activity of the intent, then follows every activity started after it. */
    public static Activity launch(Intent intent) throws Exception {
        current = start(intent);
        settle();
        return current;
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start " + cls.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : ""));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the main looper (advancing its clock) while background work finishes, and starts each
     * activity the app asks for, until the screen stays the same for three seconds with the looper
     * idle, or for ten while something (a spinner, a timer) keeps the looper busy; at most 120 s.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        long changed = System.currentTimeMillis();
        long looperBusy = changed;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                looperBusy = now;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                current = start(next);
                changed = now;
            }
            if (current != null && finishPageLoads(current.getWindow().getDecorView())) {
                changed = now;
            }
            // The launch screen waits for the sync to finish, unless it stopped on a dialog (its
            // connection probe's progress dialog is still waiting).
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (current instanceof LaunchScreen && !current.isFinishing() && (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog)) {
                changed = now;
            }
            StringBuilder screen = new StringBuilder(String.valueOf(current));
            if (current != null) {
                outline(current.getWindow().getDecorView(), screen);
            }
            if (dialog != null && dialog.isShowing()) {
                outline(dialog.getWindow().getDecorView(), screen);
            }
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                changed = now;
            }
            if (now - changed >= 3000 && (now - looperBusy >= 3000 || now - changed >= 10_000)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** What the view tree shows, for settle() to see it change. */
    private static void outline(View v, StringBuilder out) {
        out.append(v.getClass().getSimpleName()).append(v.getVisibility());
        if (v instanceof TextView) {
            out.append(((TextView) v).getText());
        }
        if (v instanceof WebView) {
            out.append(page((WebView) v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            outline(((ViewGroup) v).getChildAt(i), out);
        }
        out.append(';');
    }

    private static final Map<WebView, String> pagesLoaded = new WeakHashMap<>();

    private static String page(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        return data != null ? data.data : shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Plays the browser engine, which the host lacks: a WebView's newly loaded page (not a
     * javascript: call) is reported loaded to its WebViewClient once, as the app waits for that
     * before it fills and shows the page.
     */
    private static boolean finishPageLoads(View v) {
        boolean any = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String page = page(web);
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (page != null && !page.startsWith("javascript:") && !page.equals(pagesLoaded.get(web)) && client != null) {
                pagesLoaded.put(web, page);
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
                String url = data != null ? data.baseUrl : page;
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
                any = true;
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                any |= finishPageLoads(((ViewGroup) v).getChildAt(i));
            }
        }
        return any;
    }

    static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + (activity instanceof FragmentActivity ? " " + ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : ""));
        dump(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
    }

    static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String id = "";
        try {
            id = v.getId() == View.NO_ID || v.getId() == 0 ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            id = " #" + v.getId();
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof WebView && page((WebView) v) != null) {
            // the page's text, since the host draws no web content
            String page = page((WebView) v).replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            text = " \"" + (page.length() > 400 ? page.substring(0, 400) + "..." : page) + "\"";
        }
        if (v instanceof android.opengl.GLSurfaceView && androidx.fragment.app.FragmentManager.findFragment(v) instanceof AcceleratedMapFragment) {
            // the floor map's booths, since the host draws no GL frame
            com.talnora.android.followme.DataTypes.BoothWrapper[] booths = ((AcceleratedMapFragment) androidx.fragment.app.FragmentManager.findFragment(v)).mBoothWrappers;
            StringBuilder shown = new StringBuilder();
            for (int i = 0; booths != null && i < booths.length; i++) shown.append(i > 0 ? ", " : "").append(booths[i].number).append(' ').append(booths[i].fullCaption);
            text = " \"" + shown + "\"";
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
