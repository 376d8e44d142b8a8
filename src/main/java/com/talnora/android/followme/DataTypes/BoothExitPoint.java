/*
 * Loads exit points from the boothExitPoints table, each an x/y position paired with a copy of its
 * booth's map data. Both public queries select boothId, x and y and pass each row to one shared
 * loader. The loader looks up a booth-or-room record with that server id in a second database and
 * copies its fields into a wrapper.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BoothExitPoint {
    public float x;
    public float y;
    public BoothWrapper boothWrapper;
	
	/* ============ [ Exit Point Booth Wrappers ] =========== */
	
	public static List<BoothExitPoint> getAllBoothExitPoints(Context context) {
		List<BoothExitPoint> ret = new ArrayList<BoothExitPoint>();
		String rawQuery = "SELECT boothId, x, y FROM boothExitPoints";
		QueryResults rs = FMDatabase.getDatabase(context).rawQuery(rawQuery, null);
		while(rs.moveToNext()) {
			ret.add(loadBoothExitPoint(context, rs));
		}
		return ret;
	}
	/**
	 * Column positions follow the SELECT: 0 is boothId, 1 is x, 2 is y. If no booth matches or the
	 * lookup throws, the point is still returned, with boothWrapper left null.
	 */
	private static BoothExitPoint loadBoothExitPoint(Context context, QueryResults rs) {
		BoothExitPoint bep = new BoothExitPoint();
		bep.x = rs.getFloat(1);
		bep.y = rs.getFloat(2);
		
		// Need to return a booth wrapper for the boothId
		try {
			// Records with a null type also count as booths here.
			List<Booth> booths = CoreAppsDatabase.getInstance(context).query(Booth.class, "(type is null or type = 'booth' or type = 'room') AND serverId = ?", new String[] { rs.getString(0) }, null, null, "1");
			
			if (booths.size() > 0) {
				BoothWrapper bw = new BoothWrapper();
				Booth booth = booths.get(0);
				
				bw.serverId = booth.serverId;
				bw.number = booth.number;
				bw.backgroundColor = booth.backgroundColor;
                bw.requiredCaption = booth.requiredCaption;
                try{
                    bw.fullCaption = booth.fullCaption;
                }catch(SQLiteException ex){ex.printStackTrace();}
				// Calling floatValue() on a null bound or caption field throws; the outer catch
				// reports it, and the wrapper is never attached.
				bw.boundsX = booth.boundsX.floatValue();
				bw.boundsY = booth.boundsY.floatValue();
				bw.boundsWidth = booth.boundsWidth.floatValue();
				bw.boundsHeight = booth.boundsHeight.floatValue();
				bw.captionX = booth.captionX.floatValue();
				bw.captionY = booth.captionY.floatValue();
				bw.captionWidth = booth.captionWidth.floatValue();
				bw.captionHeight = booth.captionHeight.floatValue();
				// Any nonzero stored flag, for example 1 or 2, means rectangular.
				bw.isRectangular = (booth.isRectangular == 0) ? false : true;
				bw.image = booth.image;
				bw.primaryExhibitorId = booth.exhibitorId;
				
				// A null type becomes an empty string, so an attached wrapper never has a null
				// type.
				if(booth.type != null)
					bw.type = booth.type;
				else
					bw.type = "";
				
				bep.boothWrapper = bw;
			}
		} catch(Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return bep;
	}
	// The where clause is appended as given; values are passed as bind arguments
	public static List<BoothExitPoint> getBoothExitPointsMatching(Context context, String whereClause, String[] bindArgs) {
		List<BoothExitPoint> ret = new ArrayList<BoothExitPoint>();
		String rawQuery = "SELECT boothId, x, y FROM boothExitPoints WHERE " + whereClause;
		QueryResults rs = FMDatabase.getDatabase(context).rawQuery(rawQuery, bindArgs);
		
		// boothId    String
		// x    float
		// y    float
		while(rs.moveToNext()) {
			ret.add(loadBoothExitPoint(context, rs));
		}
		return ret;
	}
}
