/*
 * Reads user map notes from the userMapNotes table of UserDatabase. getMapNotes returns one
 * place's notes keyed by rowid as a string, and its evernote flag selects only notes with an
 * evernoteRef (true) or only those without (false). getMapNote loads one note by rowid or returns
 * null when none exists. Both close their cursor before returning.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

public class MapNote{
    public long id;
    public String placeId;
    public float x;
    public float y;
    public String notes;

    public static HashMap<String,MapNote> getMapNotes(Context context, String placeId, boolean evernote){
        HashMap<String,MapNote> map = new HashMap<String, MapNote>();
        String sql ="SELECT rowid, placeId, x, y, notes from userMapNotes WHERE placeId = ? ";
        if(evernote){
            sql += " AND evernoteRef IS NOT NULL ";
        }else{
            sql += " AND evernoteRef IS NULL ";
        }
        Cursor c = UserDatabase.getDatabase(context).rawQuery(sql,
                new String[]{placeId});
        while(c.moveToNext()){
            MapNote p = new MapNote();
            p.id = c.getLong(0);
            p.placeId = c.getString(1);
            p.x = c.getFloat(2);
            p.y = c.getFloat(3);
            p.notes = c.getString(4);
            map.put(Long.toString(p.id), p);
        }
        c.close();
        return map;
    }

    /**
     * rowId is unboxed, so it must not be null.
     */
    public static MapNote getMapNote(Context context, Long rowId){
        Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT rowid, placeId, x, y, notes from userMapNotes WHERE rowid = ? ",
                new String[]{Long.toString(rowId.longValue())});
        MapNote p = null;
        if(c.moveToFirst()){
            p = new MapNote();
            p.id = c.getLong(0);
            p.placeId = c.getString(1);
            p.x = c.getFloat(2);
            p.y = c.getFloat(3);
            p.notes = c.getString(4);
        }
        c.close();
        return p;
    }
}
