/*
 * Carries the weather of one request, stored as one row of the data table and passed between
 * processes as a Parcel. The forecast fields are parallel lists, one entry per day.
 * toContentValues joins each list with ";" and read splits it again, and both walk the columns by
 * ordinal starting at fstName and curLocLat. So the list order in lists() and the curLoc order
 * must match the order of TABLE_DATA_COLUMNS. Parcelling goes through the same ContentValues, so a
 * parcel carries exactly what a row stores.
 */
package com.htc.util.weather;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.util.weather.WSPUtility.TABLE_DATA_COLUMNS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The weather of one request: what the feed answered (current temperature and condition, the
 * forecast days as parallel lists) and the location it was asked for. One row of the data table;
 * the lists are stored joined by ";".
 */
public class WSPData implements Parcelable {
    private static final String SEPARATOR = ";";

    /**
     * 0 until a setter picks the kind of request: 1 for the current location, 2 for a location
     * code, 3 for a latitude and longitude.
     */
    private int type;
    private String param1 = "";
    private String param2 = "";
    private long lastUpdate;
    private int curTempC;
    private int curTempF;
    private String curConditionId = "";
    /**
     * Entry i of each forecast list describes the same day.
     */
    private final List<String> fstName = new ArrayList<String>();
    private final List<String> fstDate = new ArrayList<String>();
    private final List<String> fstConditionId = new ArrayList<String>();
    private final List<String> fstHighTempC = new ArrayList<String>();
    private final List<String> fstHighTempF = new ArrayList<String>();
    private final List<String> fstLowTempC = new ArrayList<String>();
    private final List<String> fstLowTempF = new ArrayList<String>();
    /** lat, lng, latTrim, lngTrim, name, state, country, timezoneId of a current location. */
    private final String[] curLoc = { "", "", "", "", "", "", "", "" };

    public WSPData() {
    }

    /** A row of the data table, as read from a cursor that holds its columns. */
    WSPData(Cursor c) {
        ContentValues v = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, v);
        // Copies the cursor's current row, then parses it as if it had come from a Parcel.
        read(v);
    }

    public void setTypeCurrentLocation(String lat, String lng, String latTrim, String lngTrim, String name,
            String state, String country, String timezoneId) {
        type = 1;
        String[] loc = { lat, lng, latTrim, lngTrim, name, state, country, timezoneId };
        // Copies into the fixed array instead of replacing it; all eight values are always
        // written.
        System.arraycopy(loc, 0, curLoc, 0, loc.length);
    }

    public void setTypeLocCode(String code) {
        // Only param1 is set here; param2 keeps whatever it held before.
        type = 2;
        param1 = code;
    }

    public void setTypeLatitude(String lat, String lng) {
        type = 3;
        param1 = lat;
        param2 = lng;
    }

    public int getType() { return type; }
    public String getParam1() { return param1; }
    public String getParam2() { return param2; }
    public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }
    public int getCurTempC() { return curTempC; }
    public void setCurTempC(int curTempC) { this.curTempC = curTempC; }
    public int getCurTempF() { return curTempF; }
    public void setCurTempF(int curTempF) { this.curTempF = curTempF; }
    public void setCurConditionId(String curConditionId) { this.curConditionId = curConditionId; }
    public List<String> getFstName() { return fstName; }
    public List<String> getFstDate() { return fstDate; }
    public List<String> getFstConditionId() { return fstConditionId; }
    public List<String> getFstHighTempC() { return fstHighTempC; }
    public List<String> getFstHighTempF() { return fstHighTempF; }
    public List<String> getFstLowTempC() { return fstLowTempC; }
    public List<String> getFstLowTempF() { return fstLowTempF; }

    private List<?>[] lists() {
        // This order must match the data table's columns from fstName onward, because
        // toContentValues and read pair list i with column fstName.ordinal() + i.
        return new List<?>[] { fstName, fstDate, fstConditionId, fstHighTempC, fstHighTempF, fstLowTempC, fstLowTempF };
    }

    /** The data table's columns that the weather fills: all but _id and lastRequest. */
    public ContentValues toContentValues() {
        TABLE_DATA_COLUMNS[] cols = TABLE_DATA_COLUMNS.values();
        ContentValues v = new ContentValues();
        v.put(TABLE_DATA_COLUMNS.type.name(), type);
        v.put(TABLE_DATA_COLUMNS.param1.name(), param1);
        v.put(TABLE_DATA_COLUMNS.param2.name(), param2);
        v.put(TABLE_DATA_COLUMNS.lastUpdate.name(), lastUpdate);
        v.put(TABLE_DATA_COLUMNS.curTempC.name(), curTempC);
        v.put(TABLE_DATA_COLUMNS.curTempF.name(), curTempF);
        v.put(TABLE_DATA_COLUMNS.curConditionId.name(), curConditionId);
        List<?>[] lists = lists();
        for (int i = 0; i < lists.length; i++) {
            // For example, days ["Mon","Tue"] are stored as "Mon;Tue", and an empty list as "".
            v.put(cols[TABLE_DATA_COLUMNS.fstName.ordinal() + i].name(), TextUtils.join(SEPARATOR, lists[i]));
        }
        for (int i = 0; i < curLoc.length; i++) {
            // The eight curLoc values go to the eight columns that start at curLocLat, in the same
            // order as the array.
            v.put(cols[TABLE_DATA_COLUMNS.curLocLat.ordinal() + i].name(), curLoc[i]);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void read(ContentValues v) {
        TABLE_DATA_COLUMNS[] cols = TABLE_DATA_COLUMNS.values();
        // Number columns go through number(), so a row that holds '' still reads as 0.
        type = (int) number(v, TABLE_DATA_COLUMNS.type);
        param1 = v.getAsString(TABLE_DATA_COLUMNS.param1.name());
        param2 = v.getAsString(TABLE_DATA_COLUMNS.param2.name());
        lastUpdate = number(v, TABLE_DATA_COLUMNS.lastUpdate);
        curTempC = (int) number(v, TABLE_DATA_COLUMNS.curTempC);
        curTempF = (int) number(v, TABLE_DATA_COLUMNS.curTempF);
        curConditionId = v.getAsString(TABLE_DATA_COLUMNS.curConditionId.name());
        List<?>[] lists = lists();
        for (int i = 0; i < lists.length; i++) {
            String joined = v.getAsString(cols[TABLE_DATA_COLUMNS.fstName.ordinal() + i].name());
            // An empty string is skipped so an empty list stays empty instead of becoming [""].
            // The -1 keeps trailing empties, so "Mon;" gives two entries, as many as were joined.
            if (joined.length() > 0) {
                ((List<String>) lists[i]).addAll(Arrays.asList(joined.split(SEPARATOR, -1)));
            }
        }
        for (int i = 0; i < curLoc.length; i++) {
            curLoc[i] = v.getAsString(cols[TABLE_DATA_COLUMNS.curLocLat.ordinal() + i].name());
        }
    }

    /** A number column; a row that was never fetched holds '' there, which counts as 0. */
    private static long number(ContentValues v, TABLE_DATA_COLUMNS column) {
        Long n = v.getAsLong(column.name());
        return n == null ? 0 : n;
    }

    public String toDebugInfo() {
        // One line with every field in it; the lists print in their toString() form.
        return "type " + type + " (" + param1 + ", " + param2 + ") at " + String.join(",", curLoc) + ", updated " + lastUpdate
                + ": now " + curTempC + "C/" + curTempF + "F icon " + curConditionId + "; days " + fstName + " " + fstDate
                + " icons " + fstConditionId + " high " + fstHighTempC + "C/" + fstHighTempF + "F low " + fstLowTempC
                + "C/" + fstLowTempF + "F";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds the same columns as a table row; createFromParcel reads them back
        // through read.
        toContentValues().writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<WSPData> CREATOR = new Parcelable.Creator<WSPData>() {
        @Override
        public WSPData createFromParcel(Parcel source) {
            WSPData data = new WSPData();
            // Builds an empty object first, so read appends to empty lists.
            data.read(ContentValues.CREATOR.createFromParcel(source));
            return data;
        }

        @Override
        public WSPData[] newArray(int size) {
            return new WSPData[size];
        }
    };
}
