/*
 * Holds one fetch result: the current weather plus an optional forecast list. Only the current
 * weather is saved as JSON for the widget, and fromJSON reads it back into a WeatherInfo.
 */
package miveren.hclock.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a WeatherSource returns: the current weather, and the coming forecast when it was asked
 * for.
 */
public class WeatherData {
  public WeatherSource.WeatherInfo current;
  /**
   * Starts empty and is filled only when a forecast was requested; toJSON never writes it.
   */
  public List<WeatherSource.WeatherInfo> forecast = new ArrayList<>();

  /**
   * The current weather as stored for the widget.
   */
  public String toJSON() {
    JSONObject json = new JSONObject();
    try {
      // current must be set before calling. A null field is left out of the object, because put
      // removes a key given null, and fromJSON later reads it as an empty string.
      json.put("city", current.city);
      json.put("country", current.country);
      json.put("temperature", current.temperature);
      json.put("icon", current.icon);
      json.put("description", current.description);
    } catch (JSONException ignored) {
    }
    return json.toString();
  }

  /**
   * Reads what toJSON stored; null for null or unreadable text.
   */
  public static WeatherSource.WeatherInfo fromJSON(String text) {
    if (text == null) return null;
    try {
      JSONObject json = new JSONObject(text);
      WeatherSource.WeatherInfo info = new WeatherSource.WeatherInfo();
      // Missing keys become empty strings, so {} gives a WeatherInfo with every field empty rather
      // than null.
      info.city = json.optString("city");
      info.country = json.optString("country");
      info.temperature = json.optString("temperature");
      info.icon = json.optString("icon");
      info.description = json.optString("description");
      return info;
    } catch (JSONException e) {
      return null;
    }
  }
}
