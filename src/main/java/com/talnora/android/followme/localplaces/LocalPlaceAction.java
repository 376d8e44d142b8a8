/*
 * Picks which local-places screen to open from a map of input parameters, and passes the chosen
 * filter on as fragment arguments. A "subtype" goes straight to a filtered list. A "type" opens a
 * menu or a list, depending on how many subtypes it has. With neither, the number of distinct
 * types in the localPlaces table decides between the top-level menu and a list with no arguments.
 * A second method builds the detail screen for one place id.
 */
package com.talnora.android.followme.localplaces;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.TimedFragment;

import java.util.HashMap;

public class LocalPlaceAction {

    public static TimedFragment handleLocalPlacesFragmentAction(Context context, HashMap<String, String> inputParams) {

        if (inputParams.containsKey("subtype")) {
            TimedFragment listLocalPlacesFragment = new LocalPlacesListFragment();
            Bundle args = new Bundle();
            args.putString("subtype", inputParams.get("subtype"));
            listLocalPlacesFragment.setArguments(args);
            return listLocalPlacesFragment;
        } else if (inputParams.containsKey("type")) {
            TimedFragment menuOrListFragment;
            // Grouping on upper(subType) ignores case, so rows "Cafe" and "cafe" fall into one
            // group. Counting the rows, not reading the COUNT value, gives the number of subtypes.
            QueryResults c = FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(subType) FROM localPlaces WHERE type = ? GROUP BY upper(subType)", new String[] { inputParams.get("type") });
            int subTypeCount = 0;
            while (c.moveToNext()) {
                subTypeCount++;
            }

            // Each result row is one subtype. A count above 1 opens the category menu, and 1 or
            // less opens a plain list.
            if (subTypeCount > 1) {
                menuOrListFragment = new LocalPlaceCategoriesFragment();
            } else {
                menuOrListFragment = new LocalPlacesListFragment();
            }
            Bundle args = new Bundle();
            args.putString("type", inputParams.get("type"));
            menuOrListFragment.setArguments(args);
            return menuOrListFragment;
        } else {
            TimedFragment menuOrListFragment;
            // An aggregate with no GROUP BY returns exactly one row, so a single moveToNext
            // reaches it. An empty table yields 0, which opens the list.
            QueryResults c = FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
            c.moveToNext();

            if (c.getInt(0) > 1) {
                menuOrListFragment = new LocalPlaceCategoriesFragment();
            } else {
                menuOrListFragment = new LocalPlacesListFragment();
            }
            return menuOrListFragment;
        }
    }

    public static Fragment handleLocalPlace(HashMap<String, String> inputParams) {
        Fragment localPlaceFragment;
        Bundle args = new Bundle();

        // The "localPlace" parameter is stored under "id", which LocalPlaceDetailFragment reads
        // back in initData.
        args.putString("id", inputParams.get("localPlace"));

        localPlaceFragment = new LocalPlaceDetailFragment();
        localPlaceFragment.setArguments(args);

        return localPlaceFragment;
    }
}
