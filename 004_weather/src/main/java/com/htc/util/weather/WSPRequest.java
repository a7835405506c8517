/*
 * Holds one weather request and carries it between processes as a Parcelable. Type and the two
 * params identify the row of the data table; a current-location request also carries the place
 * found for it and, when that place matches the cached one, the cached weather. Rows read through
 * getProjection feed the Cursor constructor. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.htc.util.weather;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.util.weather.WSPUtility.TABLE_DATA_COLUMNS;

/**
 * A request for weather: type 1 = the current location (lat, lng and the place, with the cached
 * data of the last current location), 2 = a location code in param1, 3 = latitude and longitude in
 * param1 and param2.
 */
public class WSPRequest implements Parcelable {
    /**
     * 1, 2 or 3; it decides which of param1, param2 and curLoc matter.
     */
    int type;
    String param1 = "";
    String param2 = "";
    /** lat, lng, latTrim, lngTrim, name, state, country, timezoneId of a current location. */
    final String[] curLoc = { "", "", "", "", "", "", "", "" };
    /**
     * Set only for type 1, when the located place matches the cached place; curLocCacheData is
     * then that place's weather.
     */
    boolean curEqualsToCacheCur;
    WSPData curLocCacheData;

    public WSPRequest(int type, String param1, String param2) {
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
    }

    /** A row of the data table read with {@link #getProjection()}. */
    public WSPRequest(Cursor c) {
        // Reads columns 0, 1 and 2, so the cursor must have been queried with getProjection or
        // another projection that starts with type, param1 and param2.
        this(c.getInt(0), c.getString(1), c.getString(2));
    }

    public static String[] getProjection() {
        return new String[] { TABLE_DATA_COLUMNS.type.name(), TABLE_DATA_COLUMNS.param1.name(), TABLE_DATA_COLUMNS.param2.name() };
    }

    public int getType() { return type; }
    public String getParam1() { return param1; }
    public String getParam2() { return param2; }
    public String getReqCurLocLat() { return curLoc[0]; }
    public String getReqCurLocLng() { return curLoc[1]; }
    public String getReqCurLocLatTrim() { return curLoc[2]; }
    public String getReqCurLocLngTrim() { return curLoc[3]; }
    public String getReqCurLocName() { return curLoc[4]; }
    public String getReqCurLocState() { return curLoc[5]; }
    public String getReqCurLocCountry() { return curLoc[6]; }
    public String getReqCurLocTimezoneId() { return curLoc[7]; }

    /** Whether the current location asked is the one whose weather is cached. */
    public boolean isCurEqualsToCacheCur() { return curEqualsToCacheCur; }
    public WSPData getCurLocCacheData() { return curLocCacheData; }

    public String toDebugInfo() {
        return "type " + type + " (" + param1 + ", " + param2 + ") at " + curLoc[0] + "," + curLoc[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(param1);
        dest.writeString(param2);
        // Writes the array length and then its eight strings; createFromParcel reads them back
        // into the existing eight-slot array, which needs the same length.
        dest.writeStringArray(curLoc);
        dest.writeInt(curEqualsToCacheCur ? 1 : 0);
        // May write a null cache; readParcelable then gives null back, and it needs WSPData's
        // class loader to rebuild the object.
        dest.writeParcelable(curLocCacheData, flags);
    }

    public static final Parcelable.Creator<WSPRequest> CREATOR = new Parcelable.Creator<WSPRequest>() {
        @Override
        public WSPRequest createFromParcel(Parcel source) {
            // The three reads must come in the order of the first three writes in writeToParcel.
            WSPRequest request = new WSPRequest(source.readInt(), source.readString(), source.readString());
            source.readStringArray(request.curLoc);
            request.curEqualsToCacheCur = source.readInt() == 1;
            request.curLocCacheData = source.readParcelable(WSPData.class.getClassLoader());
            return request;
        }

        @Override
        public WSPRequest[] newArray(int size) {
            return new WSPRequest[size];
        }
    };
}
