/*
 * Builds an HTML form by filling named blocks of a Template, then drives the loaded page through
 * JavaScript. Each create method assigns the variables its block reads, parses its innermost block
 * first and parses main.item last. After the page loads, the setters push values in with jQuery
 * calls. checkFormComplete asks the page to validate itself, and the page answers through the
 * bridge object registered as "Android", which forwards the answer to JavascriptCallbacks. A
 * static list of multi-select names, cleared by every constructor and filled by createMultiSelect,
 * tells getQueryParams which submitted keys to gather into arrays, so a form must be built before
 * its submitted URL is parsed.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateForm extends TemplateInterface {
     /**
      * Prefix for the value of an option whose entry is a JSON object; the option index is
      * appended, e.g. index 2 gives OTHEROPTION2.
      */
     public static final String OTHER_OPTION = "OTHEROPTION";
     Template tpl;
     JavascriptCallbacks callbacks;
     Context context;
     /**
      * Object exposed to page scripts as "Android"; defaults to TemplateFormJavascriptInterface
      * and can be swapped with setJavascriptInterface.
      */
     Object javascriptInterface;
     public interface JavascriptCallbacks {
          public void onCompleteCheck(boolean isValid);
     }

     public TemplateForm(Context ctx, Template templateObj) {
          tpl = templateObj;
          callbacks = null;
          javascriptInterface = new TemplateFormJavascriptInterface();
          context = ctx;
          // The multi-select list is static and shared by every instance, so building a new form
          // drops the names registered by an earlier one.
          resetMultiSelectFields();
     }

     /**
      * Registers the bridge under "Android", the name the script in checkFormComplete calls; this
      * override does not clear the loaded flag the way the base version does.
      */
     @Override
     public void setWebview(WebView wv) {
          webview = wv;
          webview.addJavascriptInterface(javascriptInterface, "Android");  
     }

     /**
      * Only valid after setWebview, since webview is null until then.
      */
     public void setWebChromeClient(WebChromeClient wcc) {
          webview.setWebChromeClient(wcc);
     }

     public void setJavascriptInterface(Object jsi) {
          // A null argument restores the default bridge; without a webview yet, registration waits
          // for setWebview.
          if (jsi == null) {
               jsi = new TemplateFormJavascriptInterface(); 
          }

          this.javascriptInterface = jsi;
          if (webview != null) {
               webview.addJavascriptInterface(javascriptInterface, "Android");  
          }
     }
     
     /**
      * Page scripts reach these as Android.onCompleteCheck and Android.getThemeResourceData;
      * WebView invokes them on its own background thread, not the main thread, so a callback that
      * touches views must switch threads itself.
      */
     private class TemplateFormJavascriptInterface {
          @JavascriptInterface
          public void onCompleteCheck(boolean valid) {
               // A completion result that arrives before setCallbacks is dropped.
               if (callbacks != null) {
                    callbacks.onCompleteCheck(valid);
               }
          }
          
          @JavascriptInterface
          public String getThemeResourceData(String resourcePath) {
              return SyncEngine.getThemeVariableContents(context,resourcePath);
          }
     }

     public void setCallbacks(JavascriptCallbacks jsCallbacks) {
          callbacks = jsCallbacks;
     }

     public void setFormMethod(String method) {
          tpl.assign("FORMMETHOD", method);
     }

     public void setFormAction(String actionUrl) {
          tpl.assign("FORMACTION", actionUrl);
     }

     public void createParagraph(String text) {
          tpl.assign("TEXT", text);
          tpl.parse("main.item.paragraph");
          tpl.parse("main.item");
     }

     public void createSingleline(String name, String placeholder, String value, boolean required){
          // A null type falls through to a plain "text" input.
          createSingleline(name, null, placeholder, value, required);
     }

     public void createSingleline(String name, String type, String placeholder, String value, boolean required) {
        createSingleline(name, type, placeholder, value, null, null, required);
     }
     
     public void createSingleline(String name, String type, String placeholder, String value, String attr, String keyAttr, boolean required) {
          // A null type or "default" yields "text"; any other string, e.g. "email", is used as the
          // input type unchanged.
          String inputType = "text";
          if(type != null && !type.equals("default"))
              inputType = type;
          
          tpl.assign("REQUIRED", Boolean.toString(required));
          tpl.assign("INPUTTYPE", inputType);
          tpl.assign("NAME", name);
          // Optional strings that are null become empty so the template never receives null.
          tpl.assign("PLACEHOLDER", placeholder != null ? placeholder : "");
          tpl.assign("VALUE", value != null ? value : "");
          tpl.assign("ATTR", attr != null ? attr : "");
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          tpl.parse("main.item.singleline");
          tpl.parse("main.item");
     }

     public void createMultiline(String name, String placeholder, String value, String attr, String keyAttr, boolean required) {
          tpl.assign("REQUIRED", Boolean.toString(required));
          tpl.assign("NAME", name);
          tpl.assign("PLACEHOLDER", placeholder != null ? placeholder : "");
          tpl.assign("VALUE", value != null ? value : "");
          tpl.assign("ATTR", attr != null ? attr : "");
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          tpl.parse("main.item.multiline");
          tpl.parse("main.item");
     }

     /**
      * Renders one single-choice group. valueParam is either the chosen option text, or JSON such
      * as {"v":{"1":"typed"}} mapping option indexes to text typed into an other-option field.
      */
     public void createSingleSelect(JSONArray selectValues, String name, String caption, String valueParam, String attr, String keyAttr, boolean required) throws JSONException {
          boolean useOtherOption = false;
          JSONObject jsonValue = null;
          tpl.assign("REQUIRED", Boolean.toString(required));
          if (required) {
               // A required group gets " (" + localized "Required" + ")" appended to its caption.
               caption += " (" + SyncEngine.localizeString(context, "Required") + ")";
          }
          tpl.assign("CAPTION", caption);
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          // If valueParam does not parse as JSON, jsonValue stays null and selection falls back to
          // comparing plain text below.
          try {
               jsonValue = new JSONObject(valueParam);
          } catch (Exception e) {}

          for (int i = 0; i < selectValues.length(); i++) {
               // Entries are localized first, so both the JSON test and the text comparison see
               // localized text.
               String optionText = SyncEngine.localizeString(context, selectValues.getString(i));
               JSONObject jsonOption = null;
               try {
                    jsonOption = new JSONObject(optionText);
               } catch (Exception e) {}

               // An entry like {"prompt":"Other","placeholder":"Say more"} at index 1 of field
               // "color" gets OPTIONNAME color_1, VALUE OTHEROPTION1, and its saved text from
               // v["1"].
               if (jsonOption != null) {
                    useOtherOption = true;
                    tpl.assign("OPTIONNAME", name + "_" + i);
                    // getJSONObject throws JSONException when "v" is not an object; the exception
                    // leaves the method.
                    if (jsonValue != null && !jsonValue.isNull("v") && jsonValue.getJSONObject("v").has(String.valueOf(i))) {
                         tpl.assign("OPTIONVALUE", jsonValue.getJSONObject("v").getString(String.valueOf(i)));
                    } else {
                         tpl.assign("OPTIONVALUE", "");
                    }
                    tpl.assign("OPTIONPLACEHOLDER", jsonOption.optString("placeholder",""));
                    tpl.assign("LABEL", SyncEngine.localizeString(context, jsonOption.optString("prompt","Other")));
                    tpl.assign("VALUE", OTHER_OPTION + String.valueOf(i));
               } else {
                    tpl.assign("LABEL", optionText);
                    tpl.assign("VALUE", optionText);
               }
               // In text mode, "Red" is checked only when valueParam equals "Red"; in JSON mode,
               // index i is checked when v has key i.
               if (jsonValue == null) {
                    tpl.assign("CHECKED", (valueParam != null && valueParam.equals(optionText)) ? "checked" : "");
               } else {
                    tpl.assign("CHECKED", (!jsonValue.isNull("v") && !jsonValue.isNull("v") && jsonValue.getJSONObject("v").has(String.valueOf(i))) ? "checked" : "");
               }
               tpl.assign("NAME", name);
               tpl.assign("ATTR", attr != null ? attr : "");
               // The flag is cleared so the next plain entry renders with the ordinary option
               // block.
               if (useOtherOption) {                   
                    tpl.parse("main.item.singleselect.other_option");
                    useOtherOption = false;
               } else {
                    tpl.parse("main.item.singleselect.option");
               }
          }
          tpl.parse("main.item.singleselect");
          tpl.parse("main.item");
     }
     
     /**
      * Names of multi-select fields; null means none are registered.
      */
     private static ArrayList<String> multiSelectFields;
     
     public static void addMultiSelectField(String field) {
          // Created lazily; a name registered twice is stored twice, which does not change
          // contains.
          if (multiSelectFields == null) {
               multiSelectFields = new ArrayList<String>();
          }
          multiSelectFields.add(field);
     }
     
     private void saveMultiSelectField(String field) {
          TemplateForm.addMultiSelectField(field);
     }
     
     private static void resetMultiSelectFields() {
          multiSelectFields = null;
     }
     
     private static boolean isMultiSelectParam(String param) {
          if (multiSelectFields == null) {
               return false;
          }
          return multiSelectFields.contains(param);
     }

     /**
      * Delegates with no JSON value, so checked state comes from valueParam alone.
      */
     public void createMultiSelect(JSONArray selectValues, String name, String caption, String attr,String keyAttr, String[] valueParam, boolean required) throws JSONException {
         createMultiSelect(selectValues, name, caption, attr, keyAttr, valueParam, required, null);
     }
     
     public void createMultiSelect(JSONArray selectValues, String name, String caption, String attr,String keyAttr, String[] valueParam, boolean required, String jsonValueParam) throws JSONException {
            // The name is registered before rendering so getQueryParams later returns this field's
            // values as an array.
            this.saveMultiSelectField(name);

            boolean useOtherOption = false;
            JSONObject jsonValue = null;
            // A null or empty jsonValueParam skips parsing; unparsable JSON is ignored and leaves
            // jsonValue null.
            if (jsonValueParam != null) {
                 try {
                    if (!jsonValueParam.isEmpty()) {
                         jsonValue = new JSONObject(jsonValueParam);
                    }
                 } catch (Exception e) {}
            }
            
            List<String> checkedOptions = new ArrayList<String>();
            // Copies the chosen texts into a list so each option can be tested with contains; a
            // null array checks nothing.
            if(valueParam != null) {
                for(int i = 0; i < valueParam.length; i++){
                    checkedOptions.add(valueParam[i]);
                }
            }

            if (required) {
               caption += " (" + SyncEngine.localizeString(context, "Required") + ")";
          }
          tpl.assign("REQUIRED", Boolean.toString(required));
          tpl.assign("CAPTION", caption);
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          for (int i = 0; i < selectValues.length(); i++) {
               String optionText = SyncEngine.localizeString(context, selectValues.getString(i));
               JSONObject jsonOption = null;
               try {
                    jsonOption = new JSONObject(optionText);
               } catch (Exception e) {}

               if (jsonOption != null) {
                    useOtherOption = true;
                    tpl.assign("OPTIONNAME", name + "_" + i);
                    if (jsonValue != null && !jsonValue.isNull("v") && jsonValue.getJSONObject("v").has(String.valueOf(i))) {
                         tpl.assign("OPTIONVALUE", jsonValue.getJSONObject("v").getString(String.valueOf(i)));
                    } else {
                         tpl.assign("OPTIONVALUE", "");
                    }
                    tpl.assign("OPTIONPLACEHOLDER", jsonOption.optString("placeholder",""));
                    tpl.assign("LABEL", SyncEngine.localizeString(context, jsonOption.optString("prompt","Other")));
                    tpl.assign("VALUE", OTHER_OPTION + String.valueOf(i));
               } else {
                    // Unlike the single-select, plain labels use the three-argument localizeString
                    // with optionText passed twice.
                    tpl.assign("LABEL", SyncEngine.localizeString(context, optionText, optionText));
                    tpl.assign("VALUE", optionText);
               }
               tpl.assign("NAME", name);
               if (jsonValue == null) {
                    // With valueParam {"Red","Blue"}, the options Red and Blue are both checked;
                    // JSON mode instead checks every index present in v.
                    tpl.assign("CHECKED", checkedOptions.contains(optionText) ? "checked" : "");
               } else {
                    tpl.assign("CHECKED", (!jsonValue.isNull("v") && jsonValue.getJSONObject("v").has(String.valueOf(i))) ? "checked" : "");
               }
               tpl.assign("ATTR", attr != null ? attr : "");
               if (useOtherOption) {
                    tpl.parse("main.item.multiselect.other_option");
                    useOtherOption = false;
               } else {
                    tpl.parse("main.item.multiselect.option");
               }
          }
          tpl.parse("main.item.multiselect");
          tpl.parse("main.item");
     }
     
     public void createToggle(String name, String label,String attr, String keyAttr, boolean toggle, boolean required) {	 
	  tpl.assign("REQUIRED", Boolean.toString(required));
          tpl.assign("LABEL", label);
          tpl.assign("NAME", name);
          // ON is "on" or empty for the page's styling, while VALUE carries "true" or "false" as
          // the submitted value.
          tpl.assign("ON", toggle ? "on" : "");
          tpl.assign("VALUE", Boolean.toString(toggle));
          tpl.assign("ATTR", attr != null ? attr : "");
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          // Three levels are parsed inner to outer: option, toggle, item.
          tpl.parse("main.item.toggle.option");
          tpl.parse("main.item.toggle");
          tpl.parse("main.item");
     }
     
     public void createButton(String title, String url) {
          tpl.assign("BUTTONTEXT", title);
          tpl.assign("BUTTONURL", url);
          tpl.parse("main.item.button");
          tpl.parse("main.item");
     }

     public void createSeparator(String label, String keyAttr) {
          tpl.assign("TEXT", label != null ? label : "");
          tpl.assign("KEYATTR", keyAttr != null ? keyAttr : "");
          tpl.parse("main.item.separator");
          tpl.parse("main.item");
     }

     /**
      * Parsed directly under main rather than main.item, unlike every field method above.
      */
     public void createSubmitButton(String submitLabel) {
          tpl.assign("BUTTONTEXT", submitLabel);
          tpl.parse("main.submitbutton");
     }
     
     public void setTextFieldByName(String name,String value){
          // The name is escaped for the double-quoted selector and the value is passed as a full
          // JSON-quoted literal, so a"b arrives as "a\"b". These setters call executeJavascript
          // directly, so they do not wait for setTemplateLoaded.
          executeJavascript("$(\"[name='"+javascriptEscape(name)+"']\").val("+escapeParameter(value)+")");
     }
     
     public void setSingleselectByName(String name,String value){
          String javascript = "";
          String escapedName = javascriptEscape(name);
          
          // Every radio with this name is cleared first, so a previous choice does not stay
          // checked next to the new one.
          javascript += "$(\"input[name='"+escapedName+"']\").each(function(){ this.checked = false; }); ";//unselect any selected options
          javascript += "$(\"input[name='"+escapedName+"'][value='"+javascriptEscape(value)+"']\").prop('checked', true); ";//select the correct current value
     
          executeJavascript("(function(){ "+javascript+"})()");
     }
     
     public void setMultiselectByName(String name,String[] values){
          String javascript = "";
          String escapedName = javascriptEscape(name);
          
          javascript += "$(\"input[name='"+escapedName+"']\").each(function(){ this.checked = false; }); ";//unselect any selected options
          
          for(int i = 0, len = values.length; i < len; i++){
               String value = values[i];
               javascript += "$(\"input[name='"+escapedName+"'][value='"+javascriptEscape(value)+"']\").prop('checked', true); ";//select the correct current value (repeat for every value in multi-select)
          }
          // An empty array runs nothing, so the current checks stay as they were rather than being
          // cleared.
          if(values.length > 0)
              executeJavascript("(function(){ "+javascript+"})()");
     }
     
     public void setToggleByName(String name, boolean on){
          // Writes "true" or "false" into the input and sets the "on" class on its nearest
          // enclosing anchor to match.
          executeJavascript("(function(){ var input = $(\"input[name='"+javascriptEscape(name)+"']\");input.val(\""+Boolean.toString(on)+"\");input.closest(\"a\").toggleClass(\"on\", "+Boolean.toString(on)+");})()");
     }
     
     public void checkFormComplete() {
          // Asks the page for Template.formIsComplete() and feeds the boolean back through the
          // bridge to onCompleteCheck.
          executeJavascript("Android.onCompleteCheck( Template.formIsComplete() )");
     }
     
     /**
      * Parses a query string into JSON. "x?a=1&b=two+words&c" gives {"a":"1","b":"two
      * words","c":""}; a registered multi-select key "k" in "k=r&k=b" gives {"k":["r","b"]}.
      */
     public static JSONObject getQueryParams(String url) throws JSONException {
          JSONObject queryParams = new JSONObject();
          
          String[] urlParts = url.split("\\?");
          // A URL without '?' yields an empty object; with several '?' only the text between the
          // first and second is read.
          if (urlParts.length <= 1)
               return queryParams;
          
          Iterator<String> params = new ArrayList<String>(Arrays.asList(urlParts[1].split("&"))).iterator();
          while (params.hasNext()) {
               // Limit -1 keeps "a=" as ["a",""]; in "a=b=c" only "b" becomes the value.
               String[] keyValuePair = params.next().split("=",-1);
               // '+' becomes a space before Uri.decode, so an encoded %2B still decodes to a
               // literal plus.
               String key = Uri.decode(keyValuePair[0].replaceAll("\\+", " "));
               String value = keyValuePair.length > 1 ? Uri.decode(keyValuePair[1].replaceAll("\\+", " ")) : "";
               if (TemplateForm.isMultiSelectParam(key)) {
                    JSONArray valuesArray;
                    if (queryParams.has(key)) {
                         valuesArray = queryParams.getJSONArray(key);
                    } else {
                         valuesArray = new JSONArray();
                    }
                    valuesArray.put(value);
                    queryParams.put(key, valuesArray);
               } else {
                    // For an ordinary key that repeats, put replaces the earlier value, so the
                    // last occurrence wins.
                    queryParams.put(key, value);
               }
          }
          
          return queryParams;
     }
     
     public void createSurveyRating(String name, String question) {
    		  // Selected value 0 leaves all five ratings unchecked.
    		  createLegacySurveyRating(name, question, 0);
     }
     
     public void createNumberedSurveyRating(String name, String question, int selectedValue,int numberOfButtons) {
          tpl.assign("REQUIRED", "false");
          // The class is fixed whatever numberOfButtons is, and a count of zero or less renders
          // the header with no ratings.
          tpl.assign("CLASS", "list-starrating-10");
          tpl.assign("CAPTION", question);
          tpl.parse("main.item.starrating.listheader");
          for(int i = 1; i <= numberOfButtons;i++){
               tpl.assign("NAME", name);
               tpl.assign("VALUE", Integer.toString(i));
               // Every button up to the selection is checked: selectedValue 3 with 5 buttons
               // checks 1, 2 and 3.
               if (selectedValue >= i) {
                    tpl.assign("CHECKED", "checked");
               } else {
                    tpl.assign("CHECKED", "");
               }
               tpl.assign("ATTR", "");
               tpl.parse("main.item.starrating.rating");
          }
          tpl.parse("main.item.starrating");
          tpl.parse("main.item");
     }
     
     public void createLegacySurveyRating(String name, String question, int selectedValue){
    	  tpl.assign("REQUIRED", "false");
	    tpl.assign("CAPTION", question);
	    tpl.parse("main.item.starrating.listheader");
	    // Always exactly five ratings, checked with the same "up to selectedValue" rule.
	    for(int i = 1; i <= 5;i++){
		     tpl.assign("NAME", name);
		     tpl.assign("VALUE", Integer.toString(i));
		     if (selectedValue >= i) {
			     tpl.assign("CHECKED", "checked");
		     } else {
			     tpl.assign("CHECKED", "");
		     }
		     tpl.assign("ATTR", "");
		     tpl.parse("main.item.starrating.rating");
	    }
	    tpl.parse("main.item.starrating");
	    tpl.parse("main.item");  
     }
     
     public void createSurveyTextBox(String text, boolean isBold) {
          tpl.assign("TEXT", text);
          tpl.parse("main.item.textbox");
          // A bold text box gets an hr block parsed into the same item right after the text.
          if(isBold){
              tpl.parse("main.item.hr");
          }
          tpl.parse("main.item");
     }
     
     public void createSurveyHeading(String text) {
          tpl.assign("TEXT", text);
          tpl.parse("main.item.heading");
          tpl.parse("main.item");
     }
     
     public void createHR(){
    	 	  tpl.parse("main.item.hr");
    	 	  tpl.parse("main.item");
     }
     
     public void addSeparatorHeading(String text){
    	 	  tpl.assign("TEXT", text);
    	 	  tpl.parse("main.item.separatorheading");
    	 	  tpl.parse("main.item");  
     }
     
     public void createSurveyPicture(String captureUrl, String captureText, String name, String buttonText) {
          tpl.assign("NAME", name);
          tpl.assign("PHOTOCAPTUREURL", captureUrl);
          tpl.assign("PHOTOCAPTURETEXT", captureText);
          tpl.assign("PHOTOCAPTUREBTNTEXT", buttonText);
          tpl.parse("main.item.photo.content");
          tpl.parse("main.item.photo");
          tpl.parse("main.item");
     }
     
     public void addSurveyImage(Uri uri) {
          // The Uri string is inserted as the image source unchanged.
          tpl.assign("IMAGESOURCE", uri.toString());
          tpl.parse("main.item.image");
          tpl.parse("main.item");
     }
}
