/*
 * Exercises Maps' link and intent builders and its reverse-geocoding calls, in both blocking and
 * callback form, against a local HTTPS server. The server records the last request line in asked
 * and answers every request with whatever JSON is in reply. Each test sets reply first, then calls
 * Maps, then reads either the return value or next(). Callbacks push into the got queue, and
 * next() takes them in arrival order. One server is shared by all tests: the first @Before starts
 * it and @AfterClass stops it.
 */
package miveren.hlibs.android.location;

import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;

import miveren.hlibs.LocalHttps;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.*;
import java.util.concurrent.*;

/** Maps' geocoding against a local HTTPS maps.googleapis.com (hosts file: 127.0.0.1:443, self-signed key made here). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // with Conscrypt first, the JDK's TLS cannot start (EC parameters)
public class MapsTest {
  /**
   * A geocode reply that has every component type the WOEID parsing reads. The WOEID string is
   * built as level 2, then level 1, then the country ("District 1,Saigon/Vietnam"). The simple
   * address is built as number, route, then sublocality_level_1 ("12, Main St, Ward 5").
   */
  private static final String FULL = json("{'results':[{'formatted_address':'12 Main St, Ward 5, District 1, Saigon, Vietnam','address_components':["
      + "{'long_name':'12','types':['street_number']},{'long_name':'Main St','types':['route']},"
      + "{'long_name':'Ward 5','types':['sublocality_level_1','sublocality']},{'long_name':'District 1','types':['administrative_area_level_2']},"
      + "{'long_name':'Saigon','types':['administrative_area_level_1']},{'long_name':'Vietnam','types':['country']}]}],'status':'OK'}");
  /**
   * Static so every test reuses the same server; null means it is not running.
   */
  private static LocalHttps server;
  /**
   * Volatile because the server thread reads it while test methods overwrite it between calls.
   */
  private static volatile String reply = FULL;
  /**
   * Written on the server thread for each request and read by the test after the callback has
   * arrived.
   */
  private static volatile String asked;
  /**
   * JUnit builds a new instance for every test, so each test starts with an empty queue.
   */
  private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
  /**
   * The coordinates and "KEY" given here go into every geocode request as latlng and key, which
   * asyncAddressAndWoeid checks.
   */
  private final Maps maps = new Maps(at(10.8, 106.7), "KEY");

  /** Started in the first test, once Robolectric has removed Conscrypt (it is set per test, not before @BeforeClass). */
  @Before
  public void startServer() throws Exception {
    // @Before runs before every test, so this guard keeps a single server bound to the port.
    if (server != null) return;
    server = new LocalHttps("maps.googleapis.com", ex -> {
      asked = ex.getRequestMethod() + " " + ex.getRequestURI();
      // reply is read when the request arrives, so a test that changes reply changes only the
      // requests that follow.
      byte[] body = reply.getBytes("UTF-8");
      // The length sent is the UTF-8 byte count, not the character count, so a non-ASCII reply
      // still matches its header.
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) server.stop();
    // Clearing the field lets a later startServer build a fresh server instead of returning early.
    server = null;
  }

  private static Location at(double lat, double lng) {
    Location l = new Location("test");
    l.setLatitude(lat);
    l.setLongitude(lng);
    return l;
  }

  private Object next() throws InterruptedException {
    // Waits up to 15 s for any callback value; a timeout fails the test rather than hanging it.
    Object o = got.poll(15, TimeUnit.SECONDS);
    assertNotNull("no callback", o);
    return o;
  }

  private static String json(String quoted) {
    // Swaps every single quote for a double quote, so the JSON literals need no escaping; an
    // apostrophe inside a value would be swapped too.
    return quoted.replace('\'', '"');
  }

  @Test
  public void shareLinksAndIntents() {
    // The arguments are longitude, then latitude, but the link puts latitude first: ("106.7",
    // "10.8") gives "10.8,106.7".
    assertEquals("https://www.google.com/maps/search/10.8,106.7", Maps.getShareGoogleMapLink("106.7", "10.8"));
    Intent map = Maps.getMapIntent("106.7", "10.8", "Ben Thanh");
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    assertEquals("https://www.google.com/maps/search/10.8,106.7", map.getDataString());
    // The search text is percent-encoded: a space becomes %20 and "#" becomes %23.
    assertEquals("https://www.google.com/maps/search/Ben%20Thanh%20%231", Maps.getMapIntent("Ben Thanh #1").getDataString());
    // A query-only geo intent keeps 0,0 as its coordinates and puts the text in q.
    assertEquals("geo:0,0?q=Ben%20Thanh", Maps.getShareGeoIntent("Ben Thanh").getDataString());
    // The label "x" does not appear in the data string.
    assertEquals("geo:10.8,106.7", Maps.getShareGeoIntent("106.7", "10.8", "x").getDataString());
  }

  @Test
  public void asyncAddressAndWoeid() throws Exception {
    reply = FULL;
    maps.getFormatedAddress(got::add);
    assertEquals("12 Main St, Ward 5, District 1, Saigon, Vietnam", next());
    // The lookup is sent as a POST whose query carries the constructor's coordinates and key.
    assertEquals("POST /maps/api/geocode/json?latlng=10.8,106.7&key=KEY", asked);
    maps.getSimpleWOEID(at(10.8, 106.7), got::add);
    Maps.WOEIDAddress a = (Maps.WOEIDAddress) next();
    // The simple WOEID comes from the same FULL reply as the formatted address, but it is built
    // from components.
    assertEquals("District 1,Saigon/Vietnam", a.woeodAddress);
    assertEquals("12, Main St, Ward 5", a.fullAddress);
    // A null location still completes through the callback, with "".
    maps.getFormatedAddress(null, got::add);
    assertEquals("", next());
  }

  @Test
  public void blockingWoeid() {
    reply = FULL;
    assertEquals("District 1,Saigon/Vietnam", maps.getFullWOEIDAddress(at(10.8, 106.7)));
    Maps.WOEIDAddress a = maps.getFullWOEID(at(10.8, 106.7));
    assertEquals("District 1,Saigon/Vietnam", a.woeodAddress);
    // The full variant keeps formatted_address as fullAddress; the simple one rebuilds it from
    // components.
    assertEquals("12 Main St, Ward 5, District 1, Saigon, Vietnam", a.fullAddress);
    a = maps.getSimpleWOEID(at(10.8, 106.7));
    assertEquals("District 1,Saigon/Vietnam", a.woeodAddress);
    assertEquals("12, Main St, Ward 5", a.fullAddress);
  }

  @Test
  public void simpleWoeidFallbacks() throws Exception {
    // No level 2: sublocality_level_1 is the prefix; no level 1: locality; "Unnamed Road" is dropped; premise is the number.
    reply = json("{'results':[{'address_components':[{'long_name':'Tower B','types':['premise']},{'long_name':'Unnamed Road','types':['route']},"
        + "{'long_name':'Ward 5','types':['sublocality_level_1','sublocality']},{'long_name':'Da Lat','types':['locality']},"
        + "{'long_name':'Vietnam','types':['country']}]}]}");
    Maps.WOEIDAddress a = maps.getSimpleWOEID(at(11.9, 108.4));
    // Trace: with no level 2, "Ward 5" is the prefix; with no level 1, the locality "Da Lat" is
    // the city; then "/Vietnam" is appended.
    assertEquals("Ward 5,Da Lat/Vietnam", a.woeodAddress);
    // "Tower B" stands in the number slot, "Unnamed Road" leaves no entry, and "Ward 5" ends the
    // line.
    assertEquals("Tower B, Ward 5", a.fullAddress);
    // A route with sublocality levels 4 and 2: the street stays, each level once.
    reply = json("{'results':[{'address_components':[{'long_name':'Main St','types':['route']},{'long_name':'B4','types':['sublocality_level_4']},"
        + "{'long_name':'A2','types':['sublocality_level_2']},{'long_name':'Ward 5','types':['sublocality_level_1']}]}]}");
    // The level-4 name B4 is absent from the result; only A2 (level 2) and Ward 5 (level 1) follow
    // the street.
    assertEquals("Main St, A2, Ward 5", maps.getSimpleWOEID(at(1, 2)).fullAddress);
    // The callback form must give the same result as the blocking call above.
    maps.getSimpleWOEID(at(1, 2), got::add);
    assertEquals("Main St, A2, Ward 5", ((Maps.WOEIDAddress) next()).fullAddress);
  }

  @Test
  public void unparseableReplyGivesNoAddress() throws Exception {
    // The body is not JSON, although the status is still 200.
    reply = "<html>quota exceeded";
    // A string result degrades to "", while object results degrade to null.
    assertEquals("", maps.getFullWOEIDAddress(at(10.8, 106.7)));
    assertNull(maps.getFullWOEID(at(10.8, 106.7)));
    assertNull(maps.getSimpleWOEID(at(10.8, 106.7)));
    // A null is mapped to "none" because LinkedBlockingQueue rejects null elements.
    maps.getSimpleWOEID(at(10.8, 106.7), a -> got.add(a == null ? "none" : a));
    assertEquals("none", next());
  }

  @Test
  public void woeidStringHelpers() {
    String w = "District 1,Saigon/Vietnam";
    // The WOEID layout is "prefix,city/country"; getNoCountryFromWOEID keeps everything before
    // "/".
    assertEquals("District 1,Saigon", Maps.getNoCountryFromWOEID(w));
    assertEquals("Saigon", Maps.getAddressCityFromWOEID(w));
    assertEquals("District 1", Maps.getProFromWOEID(w));
    assertEquals("Saigon", Maps.getAddressCityFromWOEID("Saigon/Vietnam"));
    assertEquals("Saigon", Maps.getProFromWOEID("Saigon/Vietnam"));
    assertEquals("Saigon", Maps.getNoCountryFromWOEID("Saigon"));
    // When nothing sits between the comma and "/", the city is "".
    assertEquals("", Maps.getAddressCityFromWOEID("District 1,/Vietnam"));
  }
}
