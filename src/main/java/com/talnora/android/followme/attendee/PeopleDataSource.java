/*
 * Reads the "customDetailText" object attribute for a list of people in one query and returns it
 * keyed by object id, mapping null or empty values to an empty string. Errors are logged and leave
 * the map empty or partly filled.
 */
package com.talnora.android.followme.attendee;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.FMApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleDataSource {

    /**
     * With a null or empty list no objectId filter is added, so every object's customDetailText is
     * returned. Example: ids a and o'b give name='customDetailText' AND objectId IN ('a','o''b').
     */
    public static Map<String,String> getDetailText(Context context, List<Person> people) {
        Map<String, String> detailText = new HashMap<>();
        try {
            StringBuilder sqlWhere = new StringBuilder();
            sqlWhere.append("name=");
            sqlWhere.append("'customDetailText'");
            if (people != null && people.size() > 0) {
                sqlWhere.append(" AND objectId IN ");
                sqlWhere.append("(");
                for (Person p:people) {
                    // A comma goes before every entry except the one found at index 0. A null
                    // serverId is written as 'null'.
                    if (people.indexOf(p) > 0) {
                        sqlWhere.append(",");
                    }
                    sqlWhere.append("'");
                    // Escape quotes so ids can't break out of the SQL literal
                    sqlWhere.append(String.valueOf(p.serverId).replace("'", "''"));
                    sqlWhere.append("'");
                }
                sqlWhere.append(")");
            }
            CoreAppsDatabase database = CoreAppsDatabase.getInstance(context);
            List<ObjectAttribute> objectsWithAttributes = database.query(ObjectAttribute.class, sqlWhere.toString(), null, null, null);
            for (ObjectAttribute oa:objectsWithAttributes) {
                if (oa.value != null && oa.value.length()>0) {
                    detailText.put(oa.objectId, oa.value);
                } else {
                    detailText.put(oa.objectId, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return detailText;
    }
}
