/*
 * Contract for a weather provider: it reports a version number and returns WeatherData, looked up
 * either by device location or by city and country, optionally with a forecast, using the given
 * app key.
 */
package miveren.hclock.weather;

import android.location.Location;

/**
 * Implementation by this interface to add new provider.
 */
public interface WeatherSource {

    public static class WeatherInfo {
        public String country;
        public String city;
        public String temperature;
        public String icon;
        public String description;
    }

    int getVersion();

    WeatherData fetchByLocation(Location location, boolean forecast, String appKey);

    WeatherData fetchByCity(String city, String country, boolean forecast, String appKey);

}
