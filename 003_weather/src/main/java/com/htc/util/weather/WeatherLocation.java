/*
 * Carries one saved city between client code and WeatherUtility, which copies every field into or
 * out of one location-table row.
 */
package com.htc.util.weather;

/**
 * A city saved by a weather client app: one row of the provider's location table.
 */
public class WeatherLocation {
    /**
     * Every string starts as "", so a location whose setters were never called still writes empty
     * strings rather than nulls.
     */
    String app = "";
    /**
     * Stored as the row's type column: true becomes 2 and false becomes 1.
     */
    boolean customLocation;
    String code = "";
    String name = "";
    String state = "";
    String country = "";
    String latitude = "";
    String longitude = "";
    String timezone = "";
    String timezoneId = "";

    public void setApp(String app) { this.app = app; }
    public void setCustomLocation(boolean customLocation) { this.customLocation = customLocation; }
    public void setCode(String code) { this.code = code; }
    public void setName(String name) { this.name = name; }
    public void setState(String state) { this.state = state; }
    public void setCountry(String country) { this.country = country; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public void setTimezone(String timezone) { this.timezone = timezone; }
    public void setTimezoneId(String timezoneId) { this.timezoneId = timezoneId; }

    /**
     * Only the code has a getter; WeatherUtility reads the other fields directly, from inside the
     * package.
     */
    public String getCode() { return code; }
}
