/*
 * Holds one treasure-hunt goal record and converts it between four forms: a database row read
 * through a Cursor, a ContentValues row for writing back, a JSON object and an Android Parcel. All
 * four forms use the same sixteen names, so the cursor columns, JSON keys, ContentValues keys and
 * the GRAPH_FIELDS list must change together when a field is added or renamed. The Cursor and
 * ContentValues paths mirror each other and keep SQL NULL as Java null, and the Parcel path keeps
 * null as well. The JSON path keeps null only for strings; a null number becomes 0 or NaN. Parcel
 * writing and reading depend on one fixed field order shared by writeToParcel and the Parcel
 * constructor.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TreasureHuntGoal implements DbEntity, Parcelable {
    /**
     * Every field is public and boxed, so null can stand for a NULL column or for a key the JSON
     * did not carry; no constructor checks ranges or fills defaults.
     */
    public String serverId;
    public String beaconId;
    public String codeHash;
    public Integer deleted;
    public String description;
    public String exhibitorId;
    public String link;
    public String name;
    public Integer orderNumber;
    public String placeId;
    public Integer points;
    public String surveyId;
    public String treasureHuntId;
    public Integer version;
    public Double x;
    public Double y;

    /**
     * Reads the row the cursor is currently positioned on, so the caller must have moved the
     * cursor onto a row and included all sixteen column names in its projection. Each column is
     * checked with isNull before it is read, so a SQL NULL becomes Java null instead of the value
     * getString, getInt or getDouble would give for it.
     */
    public TreasureHuntGoal(Cursor cursor){
        int columnIndexServerId = cursor.getColumnIndex("serverId");
        if (cursor.isNull(columnIndexServerId)) {
            this.serverId = null;
        } else {
            this.serverId = cursor.getString(columnIndexServerId);
        }
        int columnIndexBeaconId = cursor.getColumnIndex("beaconId");
        if (cursor.isNull(columnIndexBeaconId)) {
            this.beaconId = null;
        } else {
            this.beaconId = cursor.getString(columnIndexBeaconId);
        }
        int columnIndexCodeHash = cursor.getColumnIndex("codeHash");
        if (cursor.isNull(columnIndexCodeHash)) {
            this.codeHash = null;
        } else {
            this.codeHash = cursor.getString(columnIndexCodeHash);
        }
        int columnIndexDeleted = cursor.getColumnIndex("deleted");
        if (cursor.isNull(columnIndexDeleted)) {
            this.deleted = null;
        } else {
            this.deleted = cursor.getInt(columnIndexDeleted);
        }
        int columnIndexDescription = cursor.getColumnIndex("description");
        if (cursor.isNull(columnIndexDescription)) {
            this.description = null;
        } else {
            this.description = cursor.getString(columnIndexDescription);
        }
        int columnIndexExhibitorId = cursor.getColumnIndex("exhibitorId");
        if (cursor.isNull(columnIndexExhibitorId)) {
            this.exhibitorId = null;
        } else {
            this.exhibitorId = cursor.getString(columnIndexExhibitorId);
        }
        int columnIndexLink = cursor.getColumnIndex("link");
        if (cursor.isNull(columnIndexLink)) {
            this.link = null;
        } else {
            this.link = cursor.getString(columnIndexLink);
        }
        int columnIndexName = cursor.getColumnIndex("name");
        if (cursor.isNull(columnIndexName)) {
            this.name = null;
        } else {
            this.name = cursor.getString(columnIndexName);
        }
        int columnIndexOrderNumber = cursor.getColumnIndex("orderNumber");
        if (cursor.isNull(columnIndexOrderNumber)) {
            this.orderNumber = null;
        } else {
            this.orderNumber = cursor.getInt(columnIndexOrderNumber);
        }
        int columnIndexPlaceId = cursor.getColumnIndex("placeId");
        if (cursor.isNull(columnIndexPlaceId)) {
            this.placeId = null;
        } else {
            this.placeId = cursor.getString(columnIndexPlaceId);
        }
        int columnIndexPoints = cursor.getColumnIndex("points");
        if (cursor.isNull(columnIndexPoints)) {
            this.points = null;
        } else {
            this.points = cursor.getInt(columnIndexPoints);
        }
        int columnIndexSurveyId = cursor.getColumnIndex("surveyId");
        if (cursor.isNull(columnIndexSurveyId)) {
            this.surveyId = null;
        } else {
            this.surveyId = cursor.getString(columnIndexSurveyId);
        }
        int columnIndexTreasureHuntId = cursor.getColumnIndex("treasureHuntId");
        if (cursor.isNull(columnIndexTreasureHuntId)) {
            this.treasureHuntId = null;
        } else {
            this.treasureHuntId = cursor.getString(columnIndexTreasureHuntId);
        }
        int columnIndexVersion = cursor.getColumnIndex("version");
        if (cursor.isNull(columnIndexVersion)) {
            this.version = null;
        } else {
            this.version = cursor.getInt(columnIndexVersion);
        }
        // x and y are read with getDouble, so a column holding a whole number such as 3 still
        // yields the Double 3.0.
        int columnIndexX = cursor.getColumnIndex("x");
        if (cursor.isNull(columnIndexX)) {
            this.x = null;
        } else {
            this.x = cursor.getDouble(columnIndexX);
        }
        int columnIndexY = cursor.getColumnIndex("y");
        if (cursor.isNull(columnIndexY)) {
            this.y = null;
        } else {
            this.y = cursor.getDouble(columnIndexY);
        }
    }

    /**
     * Leaves every field null, which getContentValues turns into sixteen NULL columns and
     * writeToParcel writes as nulls.
     */
    public TreasureHuntGoal(){}

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with no field names.
     * Adding, removing or reordering a field on one side only shifts every later value
     * into the wrong field.
     */
    public TreasureHuntGoal(Parcel parcel){
        // readString returns null where writeToParcel wrote a null string, so the string fields
        // also come back as null after a round trip.
        this.serverId = parcel.readString();
        this.beaconId = parcel.readString();
        this.codeHash = parcel.readString();
        // The numeric fields are read with readValue, so a null deleted, orderNumber, points,
        // version, x or y stays null after a round trip.
        this.deleted = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.description = parcel.readString();
        this.exhibitorId = parcel.readString();
        this.link = parcel.readString();
        this.name = parcel.readString();
        this.orderNumber = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.placeId = parcel.readString();
        this.points = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.surveyId = parcel.readString();
        this.treasureHuntId = parcel.readString();
        this.version = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.x = (Double) parcel.readValue(Double.class.getClassLoader());
        this.y = (Double) parcel.readValue(Double.class.getClassLoader());
    }

    /**
     * Copies only keys present in the object, so an absent key leaves its field null and a partial
     * object gives a partly filled goal. For string keys a JSON null is checked first and stored
     * as Java null, not as the text optString would produce for it.
     */
    public TreasureHuntGoal(JSONObject jsonEntry){
        if (jsonEntry.has("serverId")){
            this.serverId = jsonEntry.isNull("serverId") ? null : jsonEntry.optString("serverId");
        }
        if (jsonEntry.has("beaconId")){
            this.beaconId = jsonEntry.isNull("beaconId") ? null : jsonEntry.optString("beaconId");
        }
        if (jsonEntry.has("codeHash")){
            this.codeHash = jsonEntry.isNull("codeHash") ? null : jsonEntry.optString("codeHash");
        }
        // Numeric keys skip the isNull check. optInt returns 0 for a JSON null or a value it
        // cannot convert, and it truncates fractions: {"deleted": null} gives 0, 2.9 gives 2 and
        // the string "4" gives 4.
        if (jsonEntry.has("deleted")){
            this.deleted = jsonEntry.optInt("deleted");
        }
        if (jsonEntry.has("description")){
            this.description = jsonEntry.isNull("description") ? null : jsonEntry.optString("description");
        }
        if (jsonEntry.has("exhibitorId")){
            this.exhibitorId = jsonEntry.isNull("exhibitorId") ? null : jsonEntry.optString("exhibitorId");
        }
        if (jsonEntry.has("link")){
            this.link = jsonEntry.isNull("link") ? null : jsonEntry.optString("link");
        }
        if (jsonEntry.has("name")){
            this.name = jsonEntry.isNull("name") ? null : jsonEntry.optString("name");
        }
        if (jsonEntry.has("orderNumber")){
            this.orderNumber = jsonEntry.optInt("orderNumber");
        }
        if (jsonEntry.has("placeId")){
            this.placeId = jsonEntry.isNull("placeId") ? null : jsonEntry.optString("placeId");
        }
        if (jsonEntry.has("points")){
            this.points = jsonEntry.optInt("points");
        }
        if (jsonEntry.has("surveyId")){
            this.surveyId = jsonEntry.isNull("surveyId") ? null : jsonEntry.optString("surveyId");
        }
        if (jsonEntry.has("treasureHuntId")){
            this.treasureHuntId = jsonEntry.isNull("treasureHuntId") ? null : jsonEntry.optString("treasureHuntId");
        }
        if (jsonEntry.has("version")){
            this.version = jsonEntry.optInt("version");
        }
        // optDouble returns NaN, not null, when x or y is present but null or not numeric, so
        // {"x": null} sets x to NaN rather than leaving it null.
        if (jsonEntry.has("x")){
            this.x = jsonEntry.optDouble("x");
        }
        if (jsonEntry.has("y")){
            this.y = jsonEntry.optDouble("y");
        }
    }

    /**
     * Puts all sixteen keys every time, using putNull for null fields. An insert or update with
     * these values therefore sets every column, writing NULL where a field is null instead of
     * keeping the stored value.
     */
    public ContentValues getContentValues(){

        ContentValues cv = new ContentValues();

        if (this.serverId != null) {
            cv.put("serverId", this.serverId);
        } else {
            cv.putNull("serverId");
        }
        if (this.beaconId != null) {
            cv.put("beaconId", this.beaconId);
        } else {
            cv.putNull("beaconId");
        }
        if (this.codeHash != null) {
            cv.put("codeHash", this.codeHash);
        } else {
            cv.putNull("codeHash");
        }
        if (this.deleted != null) {
            cv.put("deleted", this.deleted);
        } else {
            cv.putNull("deleted");
        }
        if (this.description != null) {
            cv.put("description", this.description);
        } else {
            cv.putNull("description");
        }
        if (this.exhibitorId != null) {
            cv.put("exhibitorId", this.exhibitorId);
        } else {
            cv.putNull("exhibitorId");
        }
        if (this.link != null) {
            cv.put("link", this.link);
        } else {
            cv.putNull("link");
        }
        if (this.name != null) {
            cv.put("name", this.name);
        } else {
            cv.putNull("name");
        }
        if (this.orderNumber != null) {
            cv.put("orderNumber", this.orderNumber);
        } else {
            cv.putNull("orderNumber");
        }
        if (this.placeId != null) {
            cv.put("placeId", this.placeId);
        } else {
            cv.putNull("placeId");
        }
        if (this.points != null) {
            cv.put("points", this.points);
        } else {
            cv.putNull("points");
        }
        if (this.surveyId != null) {
            cv.put("surveyId", this.surveyId);
        } else {
            cv.putNull("surveyId");
        }
        if (this.treasureHuntId != null) {
            cv.put("treasureHuntId", this.treasureHuntId);
        } else {
            cv.putNull("treasureHuntId");
        }
        if (this.version != null) {
            cv.put("version", this.version);
        } else {
            cv.putNull("version");
        }
        // ContentValues has put overloads for Integer and Double, so the boxed numbers are stored
        // with their numeric type, not as text.
        if (this.x != null) {
            cv.put("x", this.x);
        } else {
            cv.putNull("x");
        }
        if (this.y != null) {
            cv.put("y", this.y);
        } else {
            cv.putNull("y");
        }

        return cv;
    }

    @Override
    public int describeContents(){
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. The numeric fields are
     * written with writeValue, so a null deleted, orderNumber, points, version, x or y is
     * parcelled as null.
     */
    public void writeToParcel(Parcel parcel, int flags){
        parcel.writeString(this.serverId);
        parcel.writeString(this.beaconId);
        parcel.writeString(this.codeHash);
        parcel.writeValue(this.deleted);
        parcel.writeString(this.description);
        parcel.writeString(this.exhibitorId);
        parcel.writeString(this.link);
        parcel.writeString(this.name);
        parcel.writeValue(this.orderNumber);
        parcel.writeString(this.placeId);
        parcel.writeValue(this.points);
        parcel.writeString(this.surveyId);
        parcel.writeString(this.treasureHuntId);
        parcel.writeValue(this.version);
        parcel.writeValue(this.x);
        parcel.writeValue(this.y);
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels a
     * TreasureHuntGoal. createFromParcel hands the parcel to the Parcel constructor, so the field
     * order lives only there and in writeToParcel.
     */
    public static final Parcelable.Creator<TreasureHuntGoal> CREATOR = new Parcelable.Creator<TreasureHuntGoal>(){
        public TreasureHuntGoal createFromParcel(Parcel in){
            return new TreasureHuntGoal(in);
        }

        // Only allocates an array of nulls of the requested size, which the framework then fills.
        public TreasureHuntGoal[] newArray(int size) {
            return new TreasureHuntGoal[size];
        }
     };

    /**
     * Lists the same sixteen names as the columns and JSON keys, in the same order, one per line
     * between braces. A field added to the conversions above needs a matching line here to keep
     * the lists in step.
     */
    public static String GRAPH_FIELDS = "{\n" +
            "serverId\n" +
            "beaconId\n" +
            "codeHash\n" +
            "deleted\n" +
            "description\n" +
            "exhibitorId\n" +
            "link\n" +
            "name\n" +
            "orderNumber\n" +
            "placeId\n" +
            "points\n" +
            "surveyId\n" +
            "treasureHuntId\n" +
            "version\n" +
            "x\n" +
            "y\n" +
            "}";


}
