/*
 * Tests Net's blocking and callback HTTP helpers against a JDK HttpServer on a free localhost
 * port. serve routes by path: "/file" honours the start of a Range header, and "/slow" sends 1000
 * bytes, then waits on cancelled before sending the rest. Callbacks from Net's threads go into
 * got, and next() takes them in order, waiting up to 15 s. stop resets Net's static cookie and
 * cancel fields, because they would otherwise carry into the next test.
 */
package miveren.hlibs.java;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.*;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.*;

/** Net against a local HttpServer: "/s/CODE" answers CODE with "METHOD CONTENT-TYPE BODY"; "/file" and "/slow" serve bytes. */
public class NetTest {
  /**
   * Shared, and refilled with seed 1 before every test, so its content is the same 40000 bytes
   * each time.
   */
  private static final byte[] DATA = new byte[40000];
  private HttpServer server;
  private String base;
  private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
  /**
   * The slow handler waits on this for up to 10 s; the test counts it down once it has cancelled.
   */
  private final CountDownLatch cancelled = new CountDownLatch(1);
  /**
   * The Range header of the last "/file" request, or null for "/file0" or for a request without
   * one.
   */
  private volatile String range;

  @Before
  public void start() throws IOException {
    new Random(1).nextBytes(DATA);
    // Port 0 picks a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets the blocked "/slow" handler coexist with other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::serve);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
    Net.enable_cookies = false;
    Net.COOKIES = "";
    Net.iscancel_getfile = false;
  }

  private void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    // The request body is read fully before any reply, so it can be echoed back.
    byte[] in = read(ex.getRequestBody());
    OutputStream out = ex.getResponseBody();
    try {
      if (path.startsWith("/file")) { // "/file0" ignores Range
        range = path.equals("/file") ? ex.getRequestHeaders().getFirst("Range") : null;
        // All non-digits are stripped: "bytes=15000-" gives 15000, and the reply is then the
        // remaining 25000 bytes with status 206.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
        out.write(DATA, from, DATA.length - from);
      } else if (path.equals("/slow")) {
        ex.sendResponseHeaders(200, DATA.length);
        out.write(DATA, 0, 1000);
        out.flush();
        // Holding the rest of the body keeps the download in progress until the test has
        // cancelled.
        cancelled.await(10, TimeUnit.SECONDS);
        out.write(DATA, 1000, DATA.length - 1000);
      } else {
        // Cutting off "/s/" leaves the status: "/s/404" gives 404.
        int code = Integer.parseInt(path.substring(3));
        // A missing Content-Type prints as "null", which is why GET replies read "GET null ".
        byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, "UTF-8")).getBytes("UTF-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        // A length of -1 sends no body, as a HEAD reply requires.
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) out.write(body);
      }
    } catch (Exception ignored) {
      // the client went away (cancelled download)
    }
    ex.close();
  }

  private Object next() throws InterruptedException {
    Object o = got.poll(15, TimeUnit.SECONDS);
    assertNotNull("no callback", o);
    return o;
  }

  @Test
  public void getHeadDelete() throws Exception {
    assertEquals("GET null ", Net.getStringGET(base + "/s/200"));
    Net.getStringGET(base + "/s/200", got::add, got::add);
    assertEquals("GET null ", next());
    Net.getStringHEAD(base + "/s/200", got::add, got::add);
    // A HEAD request yields an empty string.
    assertEquals("", next());
    Net.getStringDELETE(base + "/s/200", got::add, got::add);
    assertEquals("DELETE null ", next());
  }

  @Test
  public void jsonPostAndPut() throws Exception {
    Net.JPOST(base + "/s/201", "{\"a\":1}", got::add);
    assertEquals("POST application/json {\"a\":1}", next());
    Net.JPUT(base + "/s/200", "{\"b\":2}", got::add);
    assertEquals("PUT application/json {\"b\":2}", next());
    Net.JSONPost(base + "/s/200", "{\"c\":3}", got::add, () -> got.add("failed"));
    assertEquals("POST application/json {\"c\":3}", next());
  }

  @Test
  public void formPostBlockingAndAsync() throws Exception {
    String[][] fields = {{"a", "x y"}, {"b", "1"}};
    // Form encoding turns the space into "+".
    assertEquals("POST application/x-www-form-urlencoded a=x+y&b=1", Net.getString(base + "/s/200", fields));
    // Async form: null entries and entries without two fields are skipped.
    Net.getString(base + "/s/200", new String[][]{{"a", "é&"}, null, {"lone"}}, got::add);
    // "é" is sent as its UTF-8 bytes %C3%A9 and "&" as %26; the null row and the one-field row add
    // nothing.
    assertEquals("POST application/x-www-form-urlencoded a=%C3%A9%26", next());
  }

  @Test
  public void rawAndRawPostGiveStatus() throws Exception {
    Net.Raw(base + "/s/200", "PUT", "<x/>", "text/xml", (body, code) -> got.add(code + " " + body), got::add);
    assertEquals("200 PUT text/xml <x/>", next());
    // Raw hands an error status to the body callback together with the error body.
    Net.Raw(base + "/s/404", "POST", "q", "text/plain", (body, code) -> got.add(code + " " + body), got::add);
    assertEquals("404 POST text/plain q", next());
    Net.RawPost(base + "/s/202", "k=v", "text/plain", (body, code) -> got.add(code + " " + body), got::add);
    assertEquals("202 POST text/plain k=v", next());
  }

  @Test
  public void errorStatusesReachErrorCallbacks() throws Exception {
    Net.getStringGET(base + "/s/404", got::add, got::add);
    // The GET error callback receives the status as an Integer.
    assertEquals(404, next());
    Net.RawPost(base + "/s/500", "x", "text/plain", (body, code) -> got.add("ok"), got::add);
    assertEquals(500, next());
    // With a (code, body) callback, a 403 still reaches that callback, together with its body, not
    // the failure runnable.
    Net.getString(base + "/s/403", new String[][]{{"a", "1"}}, (code, body) -> got.add(code + " " + body), () -> got.add("failed"));
    assertEquals("403 POST application/x-www-form-urlencoded a=1", next());
    Net.JPOST(base + "/s/500", "{}", got::add, () -> got.add("failed"));
    // For JPOST, a 500 runs the failure runnable and never calls the body callback.
    assertEquals("failed", next());
    // The blocking GET returns the error body for a 404.
    assertEquals("GET null ", Net.getStringGET(base + "/s/404"));
    // A malformed URL: the error callbacks get 400 or their runnable runs, blocking calls give "".
    Net.getStringGET("htp:/bad url", got::add, got::add);
    // An unparseable URL is reported to the error callback as 400.
    assertEquals(400, next());
    Net.JSONPost("bad", "{}", got::add, () -> got.add("failed"));
    assertEquals("failed", next());
    assertEquals("", Net.getStringGET("bad"));
    assertEquals("", Net.getString("bad", new String[][]{{"a", "1"}}));
  }

  @Test
  public void cookiesWhenEnabled() throws Exception {
    // HttpServer writes "Set-cookie"; real servers (and Net) use "Set-Cookie", so this peer answers by hand with the Cookie it got.
    try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      new Thread(() -> {
        // Exactly two connections are accepted, one per request, and the reply to connection i
        // sets "sid=abc" + i.
        for (int i = 0; i < 2; i++) {
          try (Socket s = ss.accept()) {
            String[] cookie = head(s.getInputStream()).split("\r\nCookie: ?");
            // The body echoes the value of the Cookie header the request carried, or "-" if it had
            // none.
            String body = cookie.length > 1 ? cookie[1].split("\r\n")[0] : "-";
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sid=abc" + i + "; Path=/\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
          } catch (IOException ignored) {
          }
        }
      }).start();
      String url = "http://127.0.0.1:" + ss.getLocalPort() + "/";
      Net.enable_cookies = true;
      Net.getStringGET(url, got::add, got::add);
      // The empty body shows the first request sent an empty Cookie value; its Set-Cookie then
      // fills COOKIES.
      assertEquals("", next());
      assertEquals("sid=abc0", Net.COOKIES);
      assertEquals("sid=abc0", Net.getStringGET(url));
      // The second request sent sid=abc0, and COOKIES is now replaced by sid=abc1, not added to
      // it.
      assertEquals("sid=abc1", Net.COOKIES);
    }
  }

  @Test
  public void getFileReportsProgressAndResumes() throws Exception {
    File f = new File(System.getProperty("java.io.tmpdir"), "net-" + System.nanoTime());
    List<String> progress = new ArrayList<>();
    // The callback arguments are percent, bytes so far and whether the total length is known;
    // reaching 100 signals completion.
    TriCallback<Integer, Long, Boolean> track = (p, n, known) -> {
      progress.add(p + ":" + n + ":" + known);
      if (p == 100) got.add("done");
    };
    Net.getFile(base + "/file", f.getPath(), track, () -> got.add("failed"));
    assertEquals("done", next());
    assertEquals("0:0:true", progress.get(0));
    assertTrue(progress.size() >= 3); // 16 KB reads of 40000 bytes report percents between
    assertEquals("100:40000:true", progress.get(progress.size() - 1));
    assertArrayEquals(DATA, read(new FileInputStream(f)));

    // Resume: 15000 bytes on disk make a Range request and the rest is appended.
    try (FileOutputStream part = new FileOutputStream(f)) {
      part.write(DATA, 0, 15000);
    }
    Net.getFile(base + "/file", f.getPath(), track, () -> got.add("failed"));
    assertEquals("done", next());
    // The 15000 bytes already on disk produce the header "bytes=15000-", and the 25000 bytes that
    // follow are appended.
    assertEquals("bytes=15000-", range);
    // Progress counts the bytes already on disk, so it still ends at 40000.
    assertEquals("100:40000:true", progress.get(progress.size() - 1));
    assertArrayEquals(DATA, read(new FileInputStream(f)));
    // A server that ignores Range answers 200 with the whole file: it replaces what is on disk.
    Net.getFile(base + "/file0", f.getPath(), track, () -> got.add("failed"));
    assertEquals("done", next());
    assertArrayEquals(DATA, read(new FileInputStream(f)));
    f.delete();
  }

  @Test
  public void getFileCancelDeletesFile() throws Exception {
    File f = File.createTempFile("net", ".bin");
    Net.getFile(base + "/slow", f.getPath(), (p, n, known) -> {
      got.add(p);
      if (p > 0) {
        Net.iscancel_getfile = true;
        cancelled.countDown();
      }
    }, () -> got.add("cancelled"));
    assertEquals(0, next());
    assertEquals(2, next());
    assertEquals("cancelled", next());
    assertFalse(f.exists());
    assertTrue(got.isEmpty()); // no 100
  }

  private static String head(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Reads one byte at a time up to the blank line, so no body bytes are consumed.
    while (!sb.toString().endsWith("\r\n\r\n")) {
      int c = in.read();
      if (c < 0) break;
      sb.append((char) c);
    }
    return sb.toString();
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Copies until read returns a non-positive count, then closes the stream.
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }
}
