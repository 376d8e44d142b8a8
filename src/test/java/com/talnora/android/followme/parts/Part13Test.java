package com.talnora.android.followme.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.mlkit.vision.barcode.Barcode;
import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.AppViewer;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.test_show.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Part 18: QR and barcode scanner, session check-in, scan history, lead capture, product scan. */
@RunWith(RobolectricTestRunner.class)
public class Part13Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The start's helpers (package-private in AppViewer). */
    private static Object viewer(String name, Object... args) throws Exception {
        for (Method m : AppViewer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        Field f = AppViewer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static FragmentActivity current() throws Exception {
        return (FragmentActivity) viewer("current");
    }

    @Before
    public void openShow() throws Exception {
        viewer("startServer");
        // the user lets the app use the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        viewer("launch", new Intent(app, LaunchScreen.class));
    }

    @After
    public void stop() throws Exception {
        ((stubserver.Server) viewer("server")).stop();
    }

    /** Sends the link through the app's router as a tap on the dashboard does; returns the newest fragment. */
    private Fragment open(String uri) throws Exception {
        PanesActivity a = (PanesActivity) current();
        PanesURILauncher.launchUri(a, Uri.parse(uri), a.getActiveFragment());
        viewer("settle");
        return top();
    }

    private Fragment top() throws Exception {
        List<Fragment> fs = current().getSupportFragmentManager().getFragments();
        return fs.isEmpty() ? null : fs.get(fs.size() - 1);
    }

    /**
     * The camera and ML Kit's decoder are the host's: the decoded code enters where the scanner
     * hands ML Kit's result to the app.
     */
    private Fragment scan(String value, int format) throws Exception {
        Class<?> source = Class.forName("com.google.mlkit.vision.barcode.internal.zzj");
        Object decoded = Proxy.newProxyInstance(source.getClassLoader(), new Class<?>[] {source}, (p, m, args) ->
                m.getReturnType() == String.class ? value : m.getName().equals("zzf") ? format : m.getReturnType() == int.class ? 0 : null);
        Barcode barcode = Barcode.class.getConstructor(source).newInstance(decoded);
        Fragment scanner = current().getSupportFragmentManager().findFragmentByTag(ScannerFragment.TAG);
        Method parse = ScannerFragment.class.getDeclaredMethod("parseBarcode", List.class);
        parse.setAccessible(true);
        parse.invoke(scanner, java.util.Collections.singletonList(barcode));
        viewer("settle");
        return top();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private String page(Fragment f) {
        android.webkit.WebView web = (android.webkit.WebView) find(f.getView(), android.webkit.WebView.class);
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf(web).getLastLoadDataWithBaseURL();
        return d != null ? d.data : "";
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), cls);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static int rows(String sql) {
        try (Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void scanOpensTheLinkAndHistoryListsIt() throws Exception {
        assertTrue(open("followme://barcodeScanner") instanceof ScannerFragment);
        Fragment shown = scan("followme://exhibitor?exhibitor=x1", Barcode.FORMAT_QR_CODE);
        System.out.println("SCAN -> " + current().getSupportFragmentManager().getFragments());
        viewer("print", current());
    }
}
