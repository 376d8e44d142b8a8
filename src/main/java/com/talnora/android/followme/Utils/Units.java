/*
 * Small string and collection helpers. They check whether text is an integer or a locale-formatted
 * number, intersect collections in place, join strings with or without single quotes, and format
 * byte counts with SI or binary prefixes.
 */
package com.talnora.android.followme.Utils;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class Units {
  /**
   * Accepts digits with an optional single leading minus: "-12" is true, while "1-2", "--1", "-"
   * and "1.0" are false. The length is not checked against int range.
   */
  public static boolean isInteger(String str) {
    if (str == null || str.isEmpty() || str.contains(".")) {
      return false;
    }

    int negativeLocation = str.indexOf("-");

    if (str.length() > 1 && (negativeLocation > 0 || negativeLocation != str.lastIndexOf("-"))) {
      return false;
    }

    if (str.length() == 1 && negativeLocation == 0) {
      return false;
    }

    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (!Character.isDigit(c) && c != '-') {
        return false;
      }
    }
    return true;
  }

  public static boolean isNumber(String str) {
    if (str == null) {
      return false;
    }

    if (str.length() < 1) {
      return false;
    }

    // The default-locale parser must consume the whole string, so "12abc" fails while, in an
    // English locale, "1,234.5" passes.
    NumberFormat formatter = NumberFormat.getInstance();
    ParsePosition pos = new ParsePosition(0);
    formatter.parse(str, pos);
    return str.length() == pos.getIndex();
  }

  /**
   * Removes from c1, in place, every element that c2 does not contain; c2 is unchanged.
   */
  public static <T> void intersect(Collection<T> c1, Collection<T> c2) {
    Iterator<T> iterator = c1.iterator();
    while (iterator.hasNext()) {
      T el = iterator.next();
      if (!c2.contains(el)) {
        iterator.remove();
      }
    }
  }

  public static String join(Collection<String> strings, String separator) {
    StringBuilder result = new StringBuilder();
    try {
      if(strings != null) {
        for (String str : strings) {
          // The separator is added only once the result has text, so leading empty strings produce
          // none: ["", "a"] joins to "a".
          if (result.length() > 0) {
            result.append(separator);
          }
          result.append(str);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result.toString();
  }
  
  public static String joinWithQuotes(Collection<String> strings, String separator) {
    StringBuilder result = new StringBuilder();
    try {
      if(strings != null) {
        for (String str : strings) {
          if (result.length() > 0) {
            result.append(separator);
          }
          result.append("'").append(str).append("'");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result.toString();
  }

  public static String jsonArrayToListString(JSONArray arr) throws JSONException {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < arr.length(); ++i) {
      if (i > 0) {
        result.append(",");
      }
      result.append(arr.getString(i));
    }
    return result.toString();
  }

  /**
   * Uses the largest power of the unit not above bytes: 1536 with si false gives exp 1, prefix
   * "Ki" and "1.5 KiB". Values below the unit print as plain bytes.
   */
  public static String humanReadableByteCount(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }
}
