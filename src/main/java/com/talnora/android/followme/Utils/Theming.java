/*
 * Applies the app's theme to views and text. Colors come from a map of ThemeVariable values keyed
 * by names such as "secondary-theme-color" or "nav-bar-icon-fg"; they are parsed with
 * Color.parseColor and set as text colors or image color filters. setAttributedString turns a JSON
 * description of styled lines and icon adornments into one Spannable for a TextView, taking icons
 * from a caller map or from cached show resources. Other helpers set up a background WebView from
 * the sync engine's HTML, scale drawables for the action bar by screen density, and show simple
 * dialogs.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.NullJavascriptInterface;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Theming {
  /**
   * Default edge length in dp for action bar icons; getActionBarDrawable multiplies it by display
   * density, so 35 on a density-2.0 screen gives a 70-pixel square.
   */
  static final int actionBarIconSize = 35;

  /**
   * Leaves the view untouched when the map is null or lacks "secondary-theme-color"; a value
   * Color.parseColor cannot read makes it throw.
   */
  public static void applyNavBarBackground(Map<String, ThemeVariable> themeVars, View background) {
    if (themeVars == null) {
      return;
    }
    if (!themeVars.containsKey("secondary-theme-color")) {
      return;
    }

    background.setBackgroundColor(
        Color.parseColor(themeVars.get("secondary-theme-color").value));
  }

  /**
   * Unlike applyNavBarBackground, this needs a non-null map; a missing key leaves the view
   * unchanged.
   */
  public static void applyThemeColor(Map<String, ThemeVariable> themeVars, String themeVarId, View component) {
    if (!themeVars.containsKey(themeVarId)) {
      return;
    }

    applyViewColor(Color.parseColor(themeVars.get(themeVarId).value), component);
  }

  /**
   * TextViews get the color as text color and ImageViews get it as a color filter; views of any
   * other type are ignored.
   */
  public static void applyViewColor(int color, View component) {

    if (component instanceof TextView) {
      ((TextView) component).setTextColor(color);
    } else if (component instanceof ImageView) {

      // An ImageView whose theme_override_key tag is true keeps its own colors: any existing
      // filter is cleared rather than tinted.
      if (component.getTag(R.id.theme_override_key) != null
          && (Boolean) component.getTag(R.id.theme_override_key)) {
        ((ImageView) component).clearColorFilter();
      } else {
        ((ImageView) component).setColorFilter(color);
      }
    }
  }

  /**
   * setBackground exists only from JELLY_BEAN on, so when the API-level check fails the older
   * setBackgroundDrawable is used.
   */
  public static void setBackgroundDrawable(View view, Drawable background) {
    if (Device.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN)) {
      view.setBackground(background);
    } else {
      view.setBackgroundDrawable(background);
    }
  }

  /**
   * Reads the current theme variables from SyncEngine and delegates to the map-based overload.
   */
  public static void applyNavBarTheme(Context context, View component) {
    applyNavBarTheme(SyncEngine.getThemeVariables(context), component);
  }
  
  public static void applyNavBarTheme(Map<String, ThemeVariable> themeVars, View component) {

    // Disabled views are skipped, so they keep whatever look marks them as disabled.
    if (!component.isEnabled()) {
      return;
    }

    // Text uses "nav-bar-text-fg" and images use "nav-bar-icon-fg"; if the matching key is absent
    // the view is left as is, and the same override-tag rule as in applyViewColor applies.
    if (component instanceof TextView && themeVars.containsKey("nav-bar-text-fg")) {
      ((TextView) component).setTextColor(Color.parseColor(themeVars.get("nav-bar-text-fg").value));
    } else if (component instanceof ImageView && themeVars.containsKey("nav-bar-icon-fg")) {

      if (component.getTag(R.id.theme_override_key) != null
          && (Boolean) component.getTag(R.id.theme_override_key)) {
        ((ImageView) component).clearColorFilter();
      } else {
        ((ImageView) component).setColorFilter(
            Color.parseColor(themeVars.get("nav-bar-icon-fg").value));
      }
    }
  }

  /**
   * Dims the view to half opacity and blocks clicks when disabled, and restores full opacity and
   * clicks otherwise. The view's enabled state is not changed, so applyNavBarTheme still themes
   * it.
   */
  public static void toggleDisabled(View button, boolean disabled) {

    if (disabled) {
      button.setAlpha(0.5f);
      button.setClickable(false);
    } else {
      button.setAlpha(1.0f);
      button.setClickable(true);
    }
  }

  /**
   * Builds the text from attrString's "lines" array: for each line it appends the styled text,
   * then its adornment icons, then a newline unless it is the last line. A missing "lines" array
   * sets empty text.
   */
  public static void setAttributedString(Context context, TextView view, JSONObject attrString, int defaultColor, Map<String, Drawable> icons) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    JSONArray lines = attrString.optJSONArray("lines");

    if (lines != null) {
      for (int j = 0; j < lines.length(); j++) {
        JSONObject line = lines.optJSONObject(j);
        // A line with neither "string" nor "adornments" is skipped entirely, including its
        // newline.
        String text = line.optString("string", null);

        // A line that has adornments but no "string" is built from an empty string.
        if (text != null || line.has("adornments")) {
          if (text == null) {
            text = "";
          }

          SpannableString spanned = new SpannableString(text);

          int color = defaultColor;
          // "color" is a decimal integer string, and OR-ing it with 0xff000000 forces full
          // opacity, so "16711680" (0xFF0000) becomes opaque red 0xFFFF0000. A non-numeric value
          // makes parseInt throw out of this method.
          if (line.has("color") && line.optString("color").length() > 0) {
            color = Integer.parseInt(line.optString("color"));
            color = 0xff000000 | color;
          }
          spanned.setSpan(new ForegroundColorSpan(color), 0, text.length(),
              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

          boolean isBold = line.optBoolean("bold", false);
          boolean isItalic = line.optBoolean("italic", false);

          int fontType = Typeface.NORMAL;

          // Bold and italic flags combine into one Typeface style, which defaults to NORMAL.
          if (isBold && isItalic) {
            fontType = Typeface.BOLD_ITALIC;
          } else if (isBold) {
            fontType = Typeface.BOLD;
          } else if (isItalic) {
            fontType = Typeface.ITALIC;
          }

          spanned.setSpan(new StyleSpan(fontType), 0, text.length(),
              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

          // font_size is in points and defaults to 10; it is converted to sp, and the span's true
          // flag marks the size as density-independent.
          int fontSize = (int) Graphics.ptToSp(context, line.optInt("font_size", 10));
          AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(fontSize, true);

          spanned.setSpan(sizeSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          builder.append(spanned);

          JSONArray adornments = line.optJSONArray("adornments");

          if (adornments != null) {
            // Icon height in pixels is the line's font_size taken as dp, so icons track the text
            // size.
            int dpWidth = Graphics.dpToPx(context, line.optInt("font_size", 10));

            for (int i = 0; i < adornments.length(); i++) {
              JSONObject json = adornments.optJSONObject(i);
              String name = json.optString("name");
              Drawable drawable = null;

              try {
                // A showResource adornment looks up its name in the show record's "resources" map
                // to get a URL. If that URL has no cached file yet, caching is requested and this
                // icon is skipped, so it appears only once a later call finds the file.
                if (json.optBoolean("showResource", false)) {
                  JSONObject showRecord = SyncEngine.getShowRecord(context);
                  if (showRecord == null) {
                    continue;
                  }
                  JSONObject resources = showRecord.optJSONObject("resources");
                  if (resources.has(name)) {
                    String url = resources.optString(name, null);
                    File pathToFile = ImageCaching.fileForUrl(context, url);
                    if (pathToFile == null) {
                      ImageCaching.cacheURL(context, url, null);
                      continue;
                    } else {
                      drawable = Drawable.createFromPath(pathToFile.getAbsolutePath());
                    }
                  }
                } else {
                  // Built-in adornments come from the caller's icons map, and "notes" falls back
                  // to the "evernote" icon. A name with no icon, or a name not listed here, adds
                  // nothing.
                  if (name.equals("notes")) {
                    if (icons.containsKey("notes")) {
                      drawable = icons.get("notes");
                    } else if (icons.containsKey("evernote")) {
                      drawable = icons.get("evernote");
                    } else {
                      continue;
                    }
                  } else if (name.equals("handouts")) {
                    if (icons.containsKey("handouts")) {
                      drawable = icons.get("handouts");
                    } else {
                      continue;
                    }
                  } else if (name.equals("conferenceNotes")) {
                    if (icons.containsKey("conferenceNotes")) {
                      drawable = icons.get("conferenceNotes");
                    } else {
                      continue;
                    }
                  } else if (name.equals("surveys")) {
                    if (icons.containsKey("surveys")) {
                      drawable = icons.get("surveys");
                    } else {
                      continue;
                    }
                  }
                }
              } catch (Exception e) {
                // A lookup failure is printed rather than thrown; the drawable then stays null
                // unless it was assigned before the failure.
                e.printStackTrace();
              }

              if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                  BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                  // Bitmaps are scaled to height dpWidth and keep their proportions: with dpWidth
                  // 30 and a 120x60 bitmap, the ratio is 0.5 and the bounds become 60x30. Other
                  // drawables are forced into a dpWidth square.
                  float aspectRatio = dpWidth / (float) bmpDrawable.getIntrinsicHeight();
                  drawable.setBounds(0, 0, (int) (bmpDrawable.getIntrinsicWidth() * aspectRatio),
                      dpWidth);
                } else {
                  drawable.setBounds(0, 0, dpWidth, dpWidth);
                }
                //make room for image span
                builder.append("  ");
                //Put image span after the new "  "
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    builder.length() - 1, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
              }
            }
          }

          // The newline repeats the line's style and size spans, so the line break has the same
          // font size as the line before it.
          if (lines.length() > 1 && j < lines.length() - 1) {
            SpannableString newLine = new SpannableString("\n");
            newLine.setSpan(new StyleSpan(fontType), 0, newLine.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan newLineSizeSpan = new AbsoluteSizeSpan(fontSize, true);
            newLine.setSpan(newLineSizeSpan, 0, newLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(newLine);
          }
        }
      }
    }
    // The text is set once, after all lines are built.
    view.setText(builder);
  }

  /**
   * Loads SyncEngine's background HTML into the webBackground WebView inside rootView and returns
   * true. It returns false without changing anything when rootView is null, has no such WebView,
   * or the HTML is null or empty.
   */
  public static boolean applyBackgroundWebView(Context context, View rootView, boolean visible) {
    if (rootView == null) {
        return false;
    }

    WebView webView = rootView.findViewById(R.id.webBackground);

    if (webView != null) {
      String html = SyncEngine.getBackgroundHtml(context);

      if (html != null && html.length() > 0) {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        // When the KITKAT API-level check fails, the WebView renders in a software layer.
        if (!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
          webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // Returning true from shouldOverrideUrlLoading, with nothing else done, drops navigations
        // the page starts, so the view stays on the loaded HTML.
        webView.setWebViewClient(new WebViewClient() {
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
          }
        });

        // A NullJavascriptInterface instance is exposed to page scripts under the name "Android".
        webView.addJavascriptInterface(new NullJavascriptInterface(), "Android");
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // Visibility is applied after loading, so a hidden background still has its HTML loaded.
        if (visible) {
          webView.setVisibility(View.VISIBLE);
        } else {
          webView.setVisibility(View.GONE);
        }

        return true;
      }
    }

      return false;
  }

  /**
   * Shows the background WebView by default.
   */
  public static boolean applyBackgroundWebView(Context context, View rootView) {
      return applyBackgroundWebView(context, rootView, true);
  }

  /**
   * Only rootView's layer type changes here, and only when the KITKAT check fails; the WebView
   * itself just gets a transparent background.
   */
  @SuppressWarnings("deprecation")
  public static void makeWebviewTransparent(Context context, View rootView, WebView webView) {
    if (!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
      rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
    }

    webView.setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * Returns a square icon of actionBarIconSize dp.
   */
  public static Drawable getActionBarDrawable(Context context, int drawableId) {
    return getActionBarDrawable(context, drawableId, actionBarIconSize);
  }

  /**
   * The active and inactive funnel icons both use the default icon size.
   */
  public static Drawable getActionBarFilterSelectedDrawable(Context context){
    return getActionBarDrawable(context, R.drawable.funnel_small_active);
  }

  public static Drawable getActionBarFilterUnSelectedDrawable(Context context){
    return getActionBarDrawable(context, R.drawable.funnel_small);
  }

  public static Drawable getActionBarDrawable(Context context, int drawableId, int size) {
    return getActionBarDrawable(context, drawableId, size, size);
  }

  /**
   * Width and height are in dp and are multiplied by display density, so 24x16 at density 1.5
   * gives a 36x24-pixel bitmap. context must be an Activity and drawableId must resolve to a
   * BitmapDrawable, or the casts throw.
   */
  public static Drawable getActionBarDrawable(Context context, int drawableId, int width, int height) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

    float scale = metrics.density;

    Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(drawableId)).getBitmap();

    Resources resources = context.getResources();

    // The true flag turns on filtering for smoother scaling.
    Bitmap resizeable = Bitmap.createScaledBitmap(bitmap, (int) (width * scale),
        (int) (height * scale), true);

    return new BitmapDrawable(resources, resizeable);
  }

  /**
   * The button's listener does nothing, so tapping it only closes the dialog; because the dialog
   * is cancelable, the back key also closes it.
   */
  public static void showSimpleAlertDialog(Context context, String title, String message, String buttonText) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    dialog.setTitle(title);
    dialog.setMessage(message);

    dialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface di, int whichButton) {}
    });

    dialog.setCancelable(true);
    dialog.show();
  }

    /**
     * True only on tablets where SyncEngine reports multi-pane enabled, because isMultiPaneAllowed
     * always returns true.
     */
    public static boolean isPanesTablet(Context context) {
        return Device.isTablet(context) && isMultiPaneAllowed(context) &&
                SyncEngine.multiPaneEnabled(context);
    }

    public static boolean isMultiPaneAllowed(Context context) {
        return true;
    }

    /**
     * Always returns false, whatever the context.
     */
    public static boolean displayMultiPane(Context context) {
        return false;
    }

    /**
     * Subtracts 0x01000000 from the given value, so 0x01FF0000 becomes 0x00FF0000.
     */
    public static int getColorFromDecimal(int decimal) {
        return decimal - 0x01000000;
    }
}
