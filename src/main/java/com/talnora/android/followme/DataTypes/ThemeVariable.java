/*
 * A theme variable read from JSON. value comes from the default key, missing strings become empty,
 * and addToTemplates defaults to false.
 */
package com.talnora.android.followme.DataTypes;

import org.json.JSONObject;

public class ThemeVariable {
    public String name;
    public String value;
    public String type;
    public boolean addToTemplates;

    public ThemeVariable(JSONObject obj) {
        this.name = obj.optString("name");
        this.value = obj.optString("default");
        this.type = obj.optString("type");
        this.addToTemplates = obj.optBoolean("add_to_templates", false);
    }

}
