package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Turns the plain text of show data into HTML for the template pages and text views. Markup that
 * the text already holds is kept; line breaks become &lt;br/&gt; and links are added.
 */
public class Html {

    /** Links web URLs and e-mail addresses. */
    public static String convertPlainTextToHtml(Context context, String text) {
        return convertPlainTextToHtml(context, text, true, Linkify.EMAIL_ADDRESSES);
    }

    /**
     * linkMask takes the Linkify flags (EMAIL_ADDRESSES, PHONE_NUMBERS, MAP_ADDRESSES) of what
     * else to link besides web URLs, e.g. 2 for e-mail only and 14 for e-mail, phone and address.
     */
    public static String convertPlainTextToHtml(Context context, String text, int linkMask) {
        return convertPlainTextToHtml(context, text, true, linkMask);
    }

    public static String convertPlainTextToHtml(Context context, String text, boolean linkWebUrls, int linkMask) {
        if (text == null) {
            return "";
        }
        int mask = linkMask & ~Linkify.WEB_URLS;
        if (linkWebUrls) {
            mask |= Linkify.WEB_URLS;
        }
        SpannableString spannable = new SpannableString(text);
        if (mask != 0) {
            Linkify.addLinks(spannable, mask);
        }
        URLSpan[] links = spannable.getSpans(0, text.length(), URLSpan.class);
        Arrays.sort(links, new Comparator<URLSpan>() {
            public int compare(URLSpan a, URLSpan b) {
                return spannable.getSpanStart(a) - spannable.getSpanStart(b);
            }
        });

        StringBuilder html = new StringBuilder();
        int position = 0;
        for (URLSpan link : links) {
            int start = spannable.getSpanStart(link);
            int end = spannable.getSpanEnd(link);
            // A match inside a tag or an existing anchor (e.g. an href) stays as it is
            if (start < position || insideMarkup(text, start)) {
                continue;
            }
            appendText(html, text.substring(position, start));
            html.append(formatHyperlink(link.getURL(), text.substring(start, end), false));
            position = end;
        }
        appendText(html, text.substring(position));
        return html.toString();
    }

    private static boolean insideMarkup(String text, int index) {
        String before = text.substring(0, index).toLowerCase();
        return before.lastIndexOf('<') > before.lastIndexOf('>')
                || before.lastIndexOf("<a ") > before.lastIndexOf("</a>");
    }

    private static void appendText(StringBuilder html, String text) {
        html.append(text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br/>"));
    }

    /** The text without its tags, with entities decoded and surrounding white space trimmed. */
    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** An anchor to url showing the plain text. */
    public static String formatHyperlink(String url, String text) {
        return formatHyperlink(url, text, true);
    }

    private static String formatHyperlink(String url, String text, boolean encodeText) {
        return "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + (encodeText ? TextUtils.htmlEncode(text) : text) + "</a>";
    }
}
