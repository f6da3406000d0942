/*
 * Starts a JDK HttpsServer for the given host and handler, with a TLS context built from a PKCS12
 * key file that keytool creates under target once and reuses on later runs. The same key store is
 * used for both key material and trust, so one SSLContext lets the server present the certificate
 * and the client accept it. The constructor replaces HttpsURLConnection's default socket factory
 * and stop puts the earlier one back, so every instance needs exactly one stop, in reverse order
 * of creation if more than one is active.
 */
package miveren.hlibs;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1:443 for a host name that the tests' hosts file maps there, with a
 * self-signed key made by keytool; the client trusts it until stop. Test classes that use it run
 * with Conscrypt off (with Conscrypt first, the JDK's TLS cannot start).
 */
public final class LocalHttps {
  public final HttpsServer server;
  private final SSLSocketFactory previous;

  public LocalHttps(String host, HttpHandler handler) throws Exception {
    char[] secret = "secret".toCharArray();
    File keys = new File("target", host + ".p12");
    if (!keys.exists()) {
      // keytool must exit with 0; the SAN entry names the host, so host-name checks against the
      // certificate pass.
      assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "3650",
          "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      store.load(in, secret);
    }
    // Naming the SunJSSE provider keeps these factories on the JDK's TLS even when another
    // provider is registered first.
    KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    km.init(store, secret);
    TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tm.init(store);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    HttpsServer bound = null;
    // Retries the bind every 500 ms for up to 121 attempts, about one minute, and then rethrows
    // the last BindException.
    for (int tries = 0; bound == null; tries++) {
      try {
        bound = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      } catch (BindException busy) { // another test run on this machine may hold the port a while
        if (tries == 120) throw busy;
        Thread.sleep(500);
      }
    }
    server = bound;
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", handler);
    server.start();
    // The previous default is saved only after the server has started, so a failure above leaves
    // the default unchanged.
    previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
  }

  public void stop() {
    HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    server.stop(0);
  }
}
