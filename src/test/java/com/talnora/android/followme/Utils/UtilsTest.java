package com.talnora.android.followme.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.Base64DecoderException;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.StringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Rules of the utility classes that data rows, detail pages and lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** A registrant row as the server sends it: zero-padded AES of the JSON, keyed by abbreviation + badge. */
    @Test
    public void registrantRowDecryptsWithShowAndBadgeKey() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (String prefs : new String[] { "Prefs", "shell_Prefs" }) {
            ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "expo2027").commit();
        }
        byte[] json = "{\"company\":\"Acme\",\"email\":\"a@acme.test\"}".getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(json, (json.length + 15) / 16 * 16);
        byte[] key = MessageDigest.getInstance("SHA-256").digest("expo2027B-17".getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

        Registrant r = new Registrant();
        r.badgeId = "B-17";
        r.data = java.util.Base64.getMimeEncoder().encodeToString(aes.doFinal(padded));
        r.decryptData(ctx);
        assertEquals("Acme", r.company);
        assertEquals("a@acme.test", r.email);

        try {
            Base64.decode("not*base64");
            fail();
        } catch (Base64DecoderException expected) {
        }
    }

    @Test
    public void plainTextBecomesHtmlWithLinks() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Line 1<br/>Write <a href=\"mailto:info@expo.test\">info@expo.test</a>",
                Html.convertPlainTextToHtml(ctx, "Line 1\r\nWrite info@expo.test", 2));
        // Existing anchors are kept as they are
        String anchored = "<a href=\"https://expo.test\">site</a>";
        assertEquals(anchored, Html.convertPlainTextToHtml(ctx, anchored, 2));
        assertEquals("<a href=\"app://event?event=1&amp;position=right\">Q&amp;A</a>",
                Html.formatHyperlink("app://event?event=1&position=right", "Q&A"));
        assertEquals("Bold & plain", Html.stripHtml("<b>Bold</b> &amp; plain"));
    }

    @Test
    public void wordsAndQuotedLists() {
        assertEquals(new HashSet<String>(Arrays.asList("future", "ai", "2027")),
                Language.words("The Future of AI, 2027 and the future"));
        assertEquals("Keynote Speaker", Language.capitalize("keynote speaker"));
        assertEquals("'a','O''Neil'", new StringList(Arrays.asList("a", "O'Neil")).toString());
        assertEquals(0, new StringList().length());
    }

    @Test
    public void lightenedColourKeepsAlpha() {
        assertEquals(Color.argb(0x80, 0xff, 0x80, 0x80), Graphics.lightenColor(Color.argb(0x80, 0xff, 0, 0), 0.5));
        assertNull(Html.stripHtml(null));
        assertTrue(Graphics.dpToPx(RuntimeEnvironment.getApplication(), 16) > 0);
    }

    @Test
    public void sha256HashIsItsHexDigest() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Crypt.SHAHash("abc"));
    }
}
