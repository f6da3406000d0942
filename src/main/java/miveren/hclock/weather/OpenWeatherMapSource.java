/*
 * Fetches weather over HTTP with Net.getStringGET and turns the JSON answers into WeatherData.
 * Both public fetch methods build a query string and hand it to fetch. fetch always asks for the
 * current weather and, when forecast is true, also asks for the forecast with the same query and
 * key. parse turns each JSON entry into a WeatherInfo.
 */
package miveren.hclock.weather;

import android.location.Location;
import android.net.Uri;

import miveren.hlibs.java.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weather from an OpenWeatherMap-style JSON service (current weather and 3-hour forecast, metric
 * units). Blocking: call it off the main thread.
 */
public class OpenWeatherMapSource implements WeatherSource {
  public static final String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5";
  private final String baseUrl;

  public OpenWeatherMapSource(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public WeatherData fetchByLocation(Location location, boolean forecast, String appKey) {
    // Coordinates go in as plain decimal numbers, for example lat=48.1&lon=11.6.
    return fetch("lat=" + location.getLatitude() + "&lon=" + location.getLongitude(), forecast, appKey);
  }

  @Override
  public WeatherData fetchByCity(String city, String country, boolean forecast, String appKey) {
    // A null or empty country sends the city alone, otherwise city,country is sent. Uri.encode
    // then escapes spaces and other reserved characters.
    String place = (country == null || country.isEmpty()) ? city : city + "," + country;
    return fetch("q=" + Uri.encode(place), forecast, appKey);
  }

  /**
   * Null when the service cannot be reached or answers with anything but the weather.
   */
  private WeatherData fetch(String query, boolean forecast, String appKey) {
    // For example, query q=Oslo and key abc give ?q=Oslo&units=metric&appid=abc. A null key is
    // sent as an empty appid.
    String tail = "?" + query + "&units=metric&appid=" + Uri.encode(appKey == null ? "" : appKey);
    try {
      JSONObject current = new JSONObject(Net.getStringGET(baseUrl + "/weather" + tail));
      WeatherData data = new WeatherData();
      data.current = parse(current, current.getString("name"), current.getJSONObject("sys").optString("country"));
      if (forecast) {
        JSONObject json = new JSONObject(Net.getStringGET(baseUrl + "/forecast" + tail));
        JSONArray list = json.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
          // Each forecast entry takes the city and country of the current answer.
          data.forecast.add(parse(list.getJSONObject(i), data.current.city, data.current.country));
        }
      }
      return data;
    } catch (JSONException e) {
      return null;
    }
  }

  private static WeatherInfo parse(JSONObject json, String city, String country) throws JSONException {
    WeatherInfo info = new WeatherInfo();
    JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
    info.city = city;
    info.country = country;
    // Rounds to whole degrees in the metric unit asked for, so 27.6 becomes 28°.
    info.temperature = Math.round(json.getJSONObject("main").getDouble("temp")) + "°";
    // A missing icon or description becomes an empty string. A missing weather array or main
    // object throws, and fetch then returns null.
    info.icon = weather.optString("icon");
    info.description = weather.optString("description");
    return info;
  }
}
