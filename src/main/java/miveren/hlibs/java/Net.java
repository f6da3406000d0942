/*
 * Wraps HttpURLConnection in static helpers for form, JSON and raw-body requests, for GET, HEAD
 * and DELETE calls, and for resumable file downloads. Most methods start a new Thread per call.
 * That thread opens the connection, sets the shared headers, writes the body and reads the reply
 * line by line into one string with the line breaks dropped. It then hands the string to a
 * callback on that worker thread. The two request methods that return a String instead block the
 * caller. Mutable static fields hold state that every call shares: user agent, timeout, Host
 * override, referer, the X-Requested-With switch, a cookie string that some readers overwrite from
 * Set-Cookie, and the download cancel flag. Set these before starting a request, because each
 * worker reads them while it runs.
 */
package miveren.hlibs.java;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class Net {
    /**
     * getFile reads in chunks of this size.
     */
    public static final int BUFFER_LENGTH = 16384;
    /**
     * Sent as the User-Agent header by every request method. setUserAgent replaces it for any
     * request that sets its headers after that call.
     */
    private static String userAgent = "Mozilla/5.0 (Linux; U; Android 2.3; en-us; LG-P930 Build/GRJ90) AppleWebKit/533.1 (KHTML, like Gecko) " +
            "Version/4.0 Mobile Safari/533.1";
    /**
     * Cancel flag for getFile, checked after each chunk is read. It is one static shared by all
     * downloads, so setting it stops every running download at its next check. Each getFile call
     * resets it to false before its thread starts.
     */
    public static Boolean iscancel_getfile = false;
    /**
     * Host header override. When it is empty, each request derives the host from its own URL
     * through hostOf. getFile and the blocking form POST getString(String, String[][]) never set a
     * Host header.
     */
    public static String HOST = "";
    /**
     * Connect and read timeout in milliseconds, used by JSONPost, Raw, RawPost, the method-based
     * getString and the blocking getStringGET. sendRequest and the form POSTs use fixed read
     * timeouts instead, and getFile sets none.
     */
    private static int timeout = 10000;
    /**
     * When true, the form POSTs, the method-based getString and the blocking getStringGET send
     * COOKIES and then replace it from the reply's Set-Cookie header. getFile only sends it.
     */
    public static boolean enable_cookies = false;
    /**
     * A single Cookie header value. An update keeps only the first Set-Cookie list up to its first
     * ";". For a list printed as [sid=42; Path=/, x=1], the split gives "[sid=42" and removing "["
     * leaves "sid=42".
     */
    public static String COOKIES = "";
    /**
     * Adds X-Requested-With: XMLHttpRequest to the form POSTs and the GET-style calls. JSONPost,
     * Raw and RawPost always send it, whatever this flag holds.
     */
    public static boolean force_X = false;
    /**
     * Referer header for the form POSTs and the GET-style calls. An empty string means no Referer
     * is sent.
     */
    public static String REFERER = "";

    /**
     * JSON POST whose failures run an empty Runnable, so only a successful reply reaches the
     * caller, through callback.
     */
    public static void JPOST(final String url, final String body, final Callback<String> callback) {
        sendRequest(url, "POST", body, callback, () -> {
        });
    }

    /**
     * runnable runs when the connection cannot be opened, when the server answers with an error
     * status (getInputStream throws for those), or on any other IOException.
     */
    public static void JPOST(final String url, final String body, final Callback<String> callback, final Runnable runnable) {
        sendRequest(url, "POST", body, callback, runnable);
    }

    /**
     * JSON PUT through sendRequest. Failures run an empty Runnable and are not reported.
     */
    public static void JPUT(final String url, final String body, final Callback<String> callback) {
        sendRequest(url, "PUT", body, callback, () -> {
        });
    }

    /**
     * POSTs body to urlString and passes the response text to callback. Any exception, including
     * a malformed URL, runs runnable.
     */
    public static void JSONPost(final String urlString, final String body, final Callback<String> callback, final Runnable runnable) {
        (new Thread(() -> {
            try {
                InputStream inputStream = null;
                // A malformed address leaves url null. openConnection below then throws
                // NullPointerException, and the catch turns that into runnable.
                URL url = null;

                try {
                    url = new URL(urlString);
                } catch (MalformedURLException ignored) {

                }
                HttpURLConnection httpURLConnection;
                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setReadTimeout(timeout);
                    httpURLConnection.setConnectTimeout(timeout);
                } catch (Exception e) {
                    runnable.run();
                    return;
                }
                // setFollowRedirects is static and changes the default for every HttpURLConnection
                // created later in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                // setDoOutput must be on before getOutputStream, which also opens the connection
                // and sends the headers. Every setRequestProperty call therefore has to come
                // before it.
                httpURLConnection.setDoOutput(true);
                try {
                    httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    // The Host override wins when it is set. Otherwise the host is taken from
                    // urlString.
                    httpURLConnection.setRequestProperty("Host", HOST.equals("") ? hostOf(urlString) : HOST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final OutputStream outputStream = httpURLConnection.getOutputStream();
                // The body is encoded as UTF-8 to match Accept-Charset. No Content-Length header
                // is set in this method.
                outputStream.write(body.getBytes("UTF-8"));
                outputStream.close();
                try {
                    inputStream = httpURLConnection.getInputStream();
                } catch (IOException ignored) {
                    // Here getResponseCode reads the status after getInputStream failed. The error
                    // stream is used only for a status other than 200; otherwise inputStream stays
                    // null, the reader below throws, and runnable runs.
                    if (httpURLConnection instanceof HttpURLConnection && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        inputStream = httpURLConnection.getErrorStream();
                }
                StringBuilder sb = new StringBuilder();
                String str;
                // Lines are joined without separators, so a reply that spans several lines arrives
                // as one line.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((str = bufferedReader.readLine()) != null)
                    sb.append(str);

                bufferedReader.close();
                // callback runs on this worker thread, not on the thread that called JSONPost.
                if (callback != null)
                    callback.accept(sb.toString());
            } catch (Exception ignored) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        })).start();
    }

    /**
     * Sends body with the given method and content type. callback gets the response body and the
     * status; the status stays 200 unless getInputStream threw. errorCallback receives 400 for any
     * failure, including a malformed URL, because the null url fails at openConnection.
     */
    public static void Raw(final String urlString, final String method, final String body, final String contentType, final BiCallback<String, Integer> callback, final Callback<Integer> errorCallback) {
        (new Thread(() -> {
            // Becomes the server status only when getInputStream throws. For example, a 404 with
            // an error body reaches callback as (body, 404).
            int responseCode = HttpURLConnection.HTTP_OK;
            byte[] bytes;
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception e) {
                // A null body leaves bytes null; bytes.length then throws and errorCallback
                // receives 400.
                bytes = null;
            }
            InputStream inputStream = null;
            HttpURLConnection httpURLConnection = null;
            URL url = null;
            try {
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException ex) {

                }
                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setReadTimeout(timeout);
                    httpURLConnection.setConnectTimeout(timeout);
                } catch (Exception e) {
                    errorCallback.accept(400);
                    return;
                }
                HttpURLConnection.setFollowRedirects(true);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                // contentType is sent exactly as given and no charset is added, even though the
                // body below is UTF-8 bytes.
                httpURLConnection.setRequestProperty("Content-Type", contentType);
                // setRequestMethod throws ProtocolException for a method name it does not accept.
                // The outer catch reports that as 400.
                httpURLConnection.setRequestMethod(method);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                // The length is the UTF-8 byte count, not the character count. For example, "é" is
                // one character but two bytes, so Content-Length is 2.
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                try {
                    httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    httpURLConnection.setRequestProperty("Host", HOST.equals("") ? hostOf(urlString) : HOST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(bytes);
                if (outputStream != null) {
                    outputStream.close();
                }
                try {
                    inputStream = httpURLConnection.getInputStream();
                } catch (IOException ignored) {
                    if (httpURLConnection instanceof HttpURLConnection) {
                        responseCode = httpURLConnection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            inputStream = httpURLConnection.getErrorStream();
                        }
                    }
                }
                final StringBuilder sb = new StringBuilder();
                // This reads whichever stream was chosen. If getInputStream threw while the status
                // was 200, the stream is null, the reader throws, and errorCallback gets 400.
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String str;
                while ((str = bufferedReader.readLine()) != null)
                    sb.append(str);
                bufferedReader.close();
                if (callback != null) {
                    callback.accept(sb.toString(), responseCode);
                }
            } catch (Exception e) {
                if (errorCallback != null) {
                    errorCallback.accept(400);
                }
            }
        }
        )).start();
    }

    /**
     * POSTs body with the given content type. Only a status from 200 to 300 inclusive delivers the
     * response body to callback; any other status goes to errorCallback without reading the error
     * body.
     */
    public static void RawPost(final String urlString, final String body, final String contentType, final BiCallback<String, Integer> callback, final Callback<Integer> errorCallback) {
        (new Thread(() -> {
            // A null body leaves bytes null. bytes.length below then throws, and errorCallback
            // receives 400.
            byte[] bytes;
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception ex) {
                bytes = null;
            }
            InputStream inputStream = null;
            HttpURLConnection httpURLConnection = null;
            URL url = null;
            // Starts at 400, so a failure before the status is known reports 400 to
            // errorCallback.
            int responseCode = 400;
            try {
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {

                }
                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setReadTimeout(timeout);
                    httpURLConnection.setConnectTimeout(timeout);
                } catch (Exception e) {
                    errorCallback.accept(400);
                    return;
                }
                HttpURLConnection.setFollowRedirects(true);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                httpURLConnection.setRequestProperty("Content-Type", contentType);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                try {
                    httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    httpURLConnection.setRequestProperty("Host", HOST.equals("") ? hostOf(urlString) : HOST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(bytes);
                if (outputStream != null) {
                    outputStream.close();
                }
                // Reading the status sends the request and waits for the reply, so the status is
                // known even when getInputStream then throws for 4xx or 5xx. That exception is
                // ignored.
                responseCode = httpURLConnection.getResponseCode();
                try {
                    inputStream = httpURLConnection.getInputStream();
                } catch (IOException ignored) {

                }

                // The range includes 300, so a 300 reply takes the success path. For example, a
                // 204 reads an empty body and callback gets ("", 204), while a 404 goes to
                // errorCallback(404) and its body is not read.
                if (responseCode >= 200 && responseCode <= 300) {
                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String str;
                    while ((str = bufferedReader.readLine()) != null)
                        sb.append(str);

                    bufferedReader.close();
                    if (callback != null) {
                        callback.accept(sb.toString(), responseCode);
                    }
                } else if (errorCallback != null) {
                    errorCallback.accept(responseCode);
                }

            } catch (Exception ignored) {
                // An exception after the status was read reports that status. An exception before
                // it reports the initial 400.
                if (errorCallback != null) {
                    errorCallback.accept(responseCode);
                }
            }

        }
        )).start();
    }

    // Host part of a URL: the text between the scheme and the first "/".
    private static String hostOf(final String s) {
        return S.getTo(s.replace("http://", "").replace("https://", ""), "/");
    }

    /**
     * Sends a JSON body with the given method. The read timeout is fixed at 4000 ms, and no
     * connect timeout is set. Only IOException is caught, so body must be non-null: a null body
     * makes bytes.length throw outside that catch and neither callback runs.
     */
    private static void sendRequest(final String urlString, final String method, final String body, final Callback<String> callback, final Runnable runnable) {
        (new Thread(() -> {
            InputStream inputStream = null;
            byte[] bytes;
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception ex) {
                bytes = null;
            }
            URL url = null;
            try {
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {

                }
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {

                }
                // openConnection on a null url throws, and the empty catch swallows it. A
                // malformed address therefore ends up here and runs runnable.
                if (httpURLConnection == null) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                // Only a read timeout is set. The connect phase uses the connection's default.
                httpURLConnection.setReadTimeout(4000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                httpURLConnection.setRequestMethod(method);
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                // Counts the bytes of the UTF-8 body, which matches what is written below.
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                httpURLConnection.setRequestProperty("Host", !"".equals(HOST) ? HOST : hostOf(urlString));
                // This stream stays open while the reply is read and is closed after the body has
                // been collected.
                final OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(bytes);
                try {
                    // Error statuses make getInputStream throw. The exception is swallowed, the
                    // error body is never read, and the null check below runs runnable.
                    inputStream = httpURLConnection.getInputStream();
                } catch (IOException ignored) {

                }

                if (inputStream == null) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                final StringBuilder sb = new StringBuilder();
                // Lines are joined without separators before being passed to callback.
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String str;

                while ((str = bufferedReader.readLine()) != null)
                    sb.append(str);

                bufferedReader.close();
                if (outputStream != null) {
                    outputStream.close();
                }
                if (callback != null) {
                    callback.accept(sb.toString());
                }
            } catch (IOException ex) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
        )).start();
    }

    public static void getFile(final FileOutputStream fileOutputStream, final String urlString, final BiCallback<Integer, Boolean> callback, final Runnable runnable) {
        // Drops the byte count from progress. filePath is null, so outputStream must be non-null
        // and no resume is attempted.
        getFile(fileOutputStream, urlString, null, (percent, bytes, lengthKnown) -> callback.accept(percent, lengthKnown), runnable);
    }

    /**
     * Downloads urlString either into the given stream or, when that is null, into the file at
     * filePath. Progress goes to callback as (percent, bytes so far, length known). On an
     * IOException runnable runs; cancellation is through iscancel_getfile.
     */
    public static void getFile(final FileOutputStream outputStream, final String urlString, final String filePath, final TriCallback<Integer, Long, Boolean> callback, final Runnable runnable) {
        // Reset on the caller's thread before the worker starts. This clears a cancel requested
        // earlier, even one meant for a download that is still running.
        Net.iscancel_getfile = false;
        (new Thread(() -> {
            FileOutputStream fileOutputStream = null;
            HttpURLConnection httpURLConnection = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                long downloaded = 0L;
                // A malformed URL throws MalformedURLException, which is an IOException, so
                // runnable runs.
                final URL url = new URL(urlString);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Asks for an uncompressed body, so getContentLength counts the same bytes that
                // are read and written, and the percent calculation below holds.
                httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                httpURLConnection.setRequestProperty("Accept", "*/*");
                if (enable_cookies) {
                    httpURLConnection.setRequestProperty("Cookie", COOKIES);
                }
                // Resume an existing partial download
                if (filePath != null) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // The current size of the partial file becomes both the Range start and
                        // the starting count. For example, a 4000-byte file sends "bytes=4000-".
                        final long length = file.length();
                        // The Range header starts at the current file length. The bytes received
                        // are appended to filePath only when no output stream was passed in.
                        httpURLConnection.setRequestProperty("Range", "bytes=" + length + "-");
                        downloaded = length;
                    }
                }
                httpURLConnection.setInstanceFollowRedirects(true);
                // Only a 302 is followed by hand: the Location header is read, the first
                // connection is dropped and a new one is opened to that address. The new
                // connection carries none of the headers set above, Range included.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    final String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection.disconnect();
                    final URL redirectUrl = new URL(location);
                    httpURLConnection = (HttpURLConnection) redirectUrl.openConnection();
                }
                // getResponseCode above already connected the first connection. For a connection
                // opened on redirect, this is the call that connects it.
                httpURLConnection.connect();
                bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                // Only a 206 answer resumes; any other carries the whole file, which then replaces it.
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloaded = 0L;
                }
                // A stream passed in by the caller wins and is written from its current position,
                // whatever downloaded is. This method closes that stream at the end and on cancel.
                // Otherwise the file at filePath is truncated for a fresh download, or opened in
                // append mode to continue after the bytes already there.
                if (outputStream != null) {
                    fileOutputStream = outputStream;
                } else if (downloaded == 0L) {
                    fileOutputStream = new FileOutputStream(filePath);
                } else {
                    fileOutputStream = new FileOutputStream(filePath, true);
                }
                final byte[] buffer = new byte[BUFFER_LENGTH];
                // Total size is the remaining length plus the bytes already on disk. For example,
                // 4000 bytes on disk and a reported length of 6000 give totalLength = 10000.
                // getContentLength is -1 when unknown, so totalLength is -1 and the timed branch
                // below is used.
                final long totalLength = httpURLConnection.getContentLength() < 0 ? -1L : httpURLConnection.getContentLength() + downloaded;
                // Nothing is left to read. For example, 4000 bytes on disk and a 206 with length 0
                // give totalLength 4000, so 100 is reported at once. A 200 with length 0 and no
                // file gives 0 == 0, reported with lengthKnown false because totalLength is not
                // above 0.
                if (totalLength == downloaded) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                    callback.accept(100, downloaded, totalLength > 0L);
                    return;
                }
                // The first report is always 0 percent with 0 bytes, even when the download
                // resumes from a non-zero offset.
                callback.accept(0, 0L, totalLength > 0L);
                // Used only when the length is unknown, to limit reports to about one per second.
                long lastReportTime = System.currentTimeMillis();
                int lastPercent = 0;
                while (true) {
                    final int read = bufferedInputStream.read(buffer, 0, BUFFER_LENGTH);
                    // read returns -1 at end of stream. A 0 is treated the same way and also ends
                    // the loop.
                    if (read <= 0) {
                        break;
                    }
                    // Checked after a read, so the chunk just read is dropped. The file at filePath
                    // is deleted even when it held bytes from an earlier resumed run.
                    if (Net.iscancel_getfile) {
                        // The output stream is closed here even when the caller supplied it.
                        // runnable then signals the cancel: it is the same Runnable used for
                        // errors, so the caller cannot tell the two apart.
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        bufferedInputStream.close();
                        if (filePath != null) {
                            new File(filePath).delete();
                        }
                        if (runnable != null) {
                            runnable.run();
                        }
                        return;
                    }
                    downloaded += read;
                    if (totalLength > 0L) {
                        // The multiplication is done in long to avoid overflow on large files. For
                        // example, downloaded = 2500 and totalLength = 10000 give 25. A percent is
                        // reported only when it changes, and 100 is never sent from here: it comes
                        // once, after the loop.
                        final int percent = (int) (downloaded * 100L / totalLength);
                        if (lastPercent != percent) {
                            lastPercent = percent;
                            if (percent != 100) {
                                callback.accept(percent, downloaded, true);
                                lastPercent = percent;
                            }
                        }
                    } else if (System.currentTimeMillis() - lastReportTime > 1000L) {
                        // With no known length, the percent slot carries a constant 1 as a
                        // heartbeat, sent with the running byte count when more than 1000 ms have
                        // passed since the last report.
                        callback.accept(1, downloaded, false);
                        lastReportTime = System.currentTimeMillis();
                    }
                    // The chunk is written after the progress report, so the reported byte count
                    // can run one chunk ahead of what is on disk.
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedInputStream.close();
                // Final report: 100 with the total byte count, which includes bytes from an
                // earlier run when the server answered 206.
                callback.accept(100, downloaded, totalLength > 0L);
            } catch (IOException ex) {
                if (runnable != null) {

                    // Streams are closed before runnable runs, and failures while closing are
                    // ignored. Exceptions other than IOException are not caught here.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (bufferedInputStream != null) {
                            bufferedInputStream.close();
                        }
                    } catch (Exception ignored) {

                    }
                    runnable.run();
                }

            }
        })).start();
    }

    /**
     * Adapts a two-argument progress callback by dropping the byte count. filePath is passed, so
     * an existing partial file is resumed.
     */
    public static void getFile(final String urlString, final String filePath, final BiCallback<Integer, Boolean> callback, final Runnable runnable) {
        getFile(null, urlString, filePath, (percent, bytes, lengthKnown) -> callback.accept(percent, lengthKnown), runnable);
    }

    public static void getFile(final String urlString, final String filePath, final TriCallback<Integer, Long, Boolean> triCallback, final Runnable runnable) {
        // Downloads to filePath with no caller-supplied stream, so both resume and
        // delete-on-cancel apply to that file.
        getFile(null, urlString, filePath, triCallback, runnable);
    }

    /**
     * Blocking form POST that runs on the calling thread, so on Android it must not run on the
     * main thread. It returns the reply text, the error body for a non-200 reply, or "" when the
     * connection cannot be opened or an IOException occurs.
     */
    public static String getString(final String urlString, final String[][] array) {
        try {
            final StringBuilder sb = new StringBuilder();
            if (array != null) {
                for (final String[] fields : array) {
                    try {
                        // Only values are URL-encoded; keys are used as given. For example,
                        // {{"q","a b"},{"n","1"}} builds "q=a+b&n=1&", and the trailing "&" is
                        // removed below.
                        sb.append(fields[0] + "=" + URLEncoder.encode(fields[1], "UTF-8") + "&");
                    } catch (UnsupportedEncodingException ignored) {

                    }
                }
            }
            // Drops the final "&". A null or empty array leaves the body empty.
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            final String body = sb.toString();
            InputStream inputStream = null;
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException ignored) {

            }
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                return "";
            }
            urlc.setReadTimeout(4000);
            urlc.setDoOutput(true);
            urlc.setRequestProperty("User-Agent", userAgent);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Accept-Charset", "UTF-8");
            urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // body.length() counts characters. URLEncoder output is ASCII, so with ASCII keys it
            // equals the number of bytes written below.
            urlc.setRequestProperty("Content-Length", String.valueOf(body.length()));
            if (!REFERER.equals("")) {
                urlc.setRequestProperty("Referer", REFERER);
            }
            if (force_X) {
                urlc.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (enable_cookies) {
                urlc.setRequestProperty("Cookie", COOKIES);
            }
            // getOutputStream opens the connection, so every header must be set above this line.
            final OutputStream outputStream = urlc.getOutputStream();
            outputStream.write(body.getBytes());
            try {
                inputStream = urlc.getInputStream();
            } catch (IOException ignored) {
                // A non-200 status switches to the error stream, so the caller receives the
                // server's error text rather than "".
                if (urlc instanceof HttpURLConnection && urlc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    inputStream = urlc.getErrorStream();
                }
            }
            // The entry with a null key is the status line and is skipped below. Only the first
            // Set-Cookie entry is used.
            Map<String, List<String>> headerFields = urlc.getHeaderFields();
            if (enable_cookies) {
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    if (entry.getKey() == null)
                        continue;
                    if (entry.getKey().equals("Set-Cookie")) {
                        COOKIES = entry.getValue().toString().split(";")[0];
                        COOKIES = COOKIES.replace("[", "");
                        break;
                    }
                }
            }
            // The stream is null when getInputStream failed while the status was 200, or when
            // getErrorStream had no body to offer.
            if (inputStream == null) {
                return "";
            }
            final StringBuilder response = new StringBuilder();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                response.append(str);
            }
            reader.close();
            outputStream.close();
            return response.toString();
        } catch (IOException ex) {
            // An IOException whose message starts with "Cleartext HTTP" is logged as an error
            // before "" is returned. Every other IOException returns "" without logging.
            if (ex.getMessage() != null && ex.getMessage().startsWith("Cleartext HTTP")) {
                Log.e("Fucking Google", ex.getMessage());
            }
            return "";
        }

    }

    /**
     * Sends method to urlString, following redirects only when followRedirects is true. A status
     * from 200 to 300 inclusive sends the body to callback; anything else sends the status to
     * errorCallback.
     */
    public static void getString(final String urlString, final String method, final boolean followRedirects, final Callback<String> callback, final Callback<Integer> errorCallback) {
        (new Thread(() -> {
            // Holds the status once it is read. The catch at the end reports whatever value it
            // holds at that moment.
            int responseCode = HttpURLConnection.HTTP_OK;
            try {
                InputStream inputStream = null;
                URL url = null;
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException ignored) {

                }
                HttpURLConnection connection = null;
                try {
                    // A malformed URL fails here, and errorCallback is called directly with 400.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(timeout);
                    connection.setConnectTimeout(timeout);
                } catch (Exception ee) {
                    errorCallback.accept(400);
                    return;
                }

                // When followRedirects is false nothing is changed, so the connection keeps the
                // process-wide default that setFollowRedirects holds at that moment.
                if (followRedirects) {
                    HttpURLConnection.setFollowRedirects(true);
                    connection.setInstanceFollowRedirects(true);
                }
                connection.setRequestProperty("User-Agent", userAgent);
                // method can be any verb setRequestMethod accepts. DELETE, GET and HEAD come in
                // through the wrapper methods below.
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                try {
                    if (!REFERER.equals("")) {
                        connection.setRequestProperty("Referer", REFERER);
                    }
                    if (force_X) {
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    }
                    if (enable_cookies) {
                        connection.setRequestProperty("Cookie", COOKIES);
                    }
                    connection.setRequestProperty("Host", HOST.equals("") ? hostOf(urlString) : HOST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The status is read first, so an error status that makes getInputStream
                    // throw still reaches errorCallback.
                    responseCode = connection.getResponseCode();
                    inputStream = connection.getInputStream();
                } catch (IOException ignored) {

                }
                // This runs for error statuses too, so, for example, a 401 reply that sets a
                // cookie still updates COOKIES.
                if (enable_cookies) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                        if (entry.getKey() == null)
                            continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0];
                            COOKIES = COOKIES.replace("[", "");
                            break;
                        }
                    }
                }
                // A HEAD reply has no body, so callback gets "". A 300 counts as success here as
                // well.
                if (responseCode >= 200 && responseCode <= 300) {
                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String str;
                    while ((str = bufferedReader.readLine()) != null) {
                        sb.append(str);
                    }
                    bufferedReader.close();
                    if (callback != null) {
                        callback.accept(sb.toString());
                    }
                } else {
                    if (errorCallback != null) {
                        errorCallback.accept(responseCode);
                    }
                }
            } catch (Exception e) {
                if (errorCallback != null) {
                    errorCallback.accept(responseCode);
                }
            }
        }
        )).start();
    }

    /**
     * callback is null, so every reply, including a 200, goes to callback as (status, body).
     * runnable covers failures that leave no readable stream.
     */
    public static void getString(final String urlString, final String[][] array, final BiCallback<Integer, String> callback, final Runnable runnable) {
        getString(urlString, array, null, callback, runnable);
    }

    public static void getString(final String urlString, final String[][] array, final Callback<String> callback) {
        // The runnable passes "" to callback, so callback receives either the reply text or "".
        // Error statuses also end up as "", because no errorCallback is set.
        getString(urlString, array, callback, () -> callback.accept(""));
    }

    /**
     * Asynchronous form POST. Entries that are null or do not hold exactly two strings are
     * skipped. A 200 body goes to callback, any other reply goes to errorCallback as (status,
     * body), and runnable covers failures with no readable stream.
     */
    public static void getString(final String urlString, final String[][] array, final Callback<String> callback, final BiCallback<Integer, String> errorCallback, final Runnable runnable) {
        (new Thread(() -> {
            try {
                final StringBuilder sb = new StringBuilder();
                if (array != null) {
                    for (final String[] fields : array) {
                        if (fields != null) {
                            try {
                                if (fields.length == 2) {
                                    sb.append(fields[0] + "=" + URLEncoder.encode(fields[1], "UTF-8") + "&");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (sb.length() != 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                final String body = sb.toString();
                InputStream inputStream = null;
                URL url = null;
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException ignored) {

                }
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                } catch (Exception ignored) {

                }
                OutputStream outputStream;
                if (httpURLConnection == null) {
                    // A malformed URL leaves the connection null, so runnable runs and nothing is
                    // sent.
                    runnable.run();
                    return;
                }
                // Uses a fixed 30-second read timeout. The shared timeout is not used, and no
                // connect timeout is set.
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(body.length()));
                if (!REFERER.equals("")) {
                    httpURLConnection.setRequestProperty("Referer", REFERER);
                }
                if (force_X) {
                    httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }
                if (enable_cookies) {
                    httpURLConnection.setRequestProperty("Cookie", COOKIES);
                }
                httpURLConnection.setRequestProperty("Host", "".equals(HOST) ? hostOf(urlString) : HOST);
                // An empty form writes no body at all, while the Content-Length header above still
                // says 0.
                if (body.length() > 0) {
                    outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(body.getBytes());
                } else {
                    outputStream = null;
                }
                // Stays 200 unless getInputStream threw and errorCallback is set, in which case
                // the status was read.
                int code = HttpURLConnection.HTTP_OK;
                try {
                    inputStream = httpURLConnection.getInputStream();
                } catch (IOException e) {
                    // The status and error body are read only when errorCallback is set. Without
                    // it, a failed request leaves inputStream null and runnable runs.
                    if (errorCallback != null) {
                        if (httpURLConnection instanceof HttpURLConnection) {
                            code = httpURLConnection.getResponseCode();
                            if (code != HttpURLConnection.HTTP_OK) {
                                inputStream = httpURLConnection.getErrorStream();
                            }
                        }
                    }
                }
                // Cookies are taken from the reply, error or not, before the body is read.
                Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
                if (enable_cookies) {
                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                        if (entry.getKey() == null)
                            continue;
                        if (entry.getKey().equals("Set-Cookie")) {
                            COOKIES = entry.getValue().toString().split(";")[0];
                            COOKIES = COOKIES.replace("[", "");
                            break;
                        }
                    }
                }
                if (inputStream == null) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                final StringBuilder response = new StringBuilder();
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String str;
                while ((str = bufferedReader.readLine()) != null)
                    response.append(str);

                bufferedReader.close();
                // The output stream is closed only after the reply has been read.
                if (outputStream != null) {
                    outputStream.close();
                }
                // callback receives only a 200. Every other status goes to errorCallback with the
                // error body, as does a 200 when callback is null.
                if (callback != null && code == HttpURLConnection.HTTP_OK) {
                    callback.accept(response.toString());
                    return;
                }
                if (errorCallback != null) {
                    errorCallback.accept(code, response.toString());
                }
            } catch (IOException ex) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        })).start();
    }

    public static void getString(final String urlString, final String[][] array, final Callback<String> callback, final Runnable runnable) {
        // No errorCallback is passed, so a 200 body goes to callback and every failure or error
        // status runs runnable.
        getString(urlString, array, callback, null, runnable);
    }

    public static void getStringDELETE(final String urlString, final Callback<String> callback, final Callback<Integer> errorCallback) {
        // DELETE through the method-based getString with followRedirects false.
        getString(urlString, "DELETE", false, callback, errorCallback);
    }

    /**
     * Blocking GET that runs on the calling thread. It returns the body, the error body for a
     * non-200 reply, or "" on failure, and it updates COOKIES when enable_cookies is set.
     */
    public static String getStringGET(final String urlString) {
        InputStream inputStream = null;
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ignored) {

        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            // A malformed URL leaves url null, so openConnection throws and "" is returned.
            return "";
        }
        try {
            httpURLConnection.setReadTimeout(timeout);
            httpURLConnection.setConnectTimeout(timeout);
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
            if (!REFERER.equals("")) {
                httpURLConnection.setRequestProperty("Referer", REFERER);
            }
            if (force_X) {
                httpURLConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (enable_cookies) {
                httpURLConnection.setRequestProperty("Cookie", COOKIES);
            }
            httpURLConnection.setRequestProperty("Host", HOST.equals("") ? hostOf(urlString) : HOST);
            try {
                inputStream = httpURLConnection.getInputStream();
            } catch (IOException ignored) {
                // A non-200 status switches to the error stream, so its text is returned instead
                // of "".
                if (httpURLConnection instanceof HttpURLConnection && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getErrorStream();
                }
            }
            // Cookies are captured before the body is read, from error replies as well as
            // successful ones.
            if (enable_cookies) {
                Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    if (entry.getKey() == null)
                        continue;
                    if (entry.getKey().equals("Set-Cookie")) {
                        COOKIES = entry.getValue().toString().split(";")[0];
                        COOKIES = COOKIES.replace("[", "");
                        break;
                    }
                }
            }
        } catch (IOException e) {
            return "";
        }

        // A null inputStream makes the reader throw, so the method returns "".
        try {
            final StringBuilder sb = new StringBuilder();
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
            }
            bufferedReader.close();
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void getStringGET(final String urlString, final Callback<String> callback) {
        // No errorCallback is passed, so replies outside 200 to 300 are not reported.
        getStringGET(urlString, false, callback, null);
    }

    public static void getStringGET(final String urlString, final Callback<String> callback, final Callback<Integer> errorCallback) {
        getStringGET(urlString, false, callback, errorCallback);
    }

    public static void getStringGET(final String urlString, final boolean followRedirects, final Callback<String> callback, final Callback<Integer> errorCallback) {
        // When followRedirects is true, both the process-wide default and this connection's own
        // setting are turned on.
        getString(urlString, "GET", followRedirects, callback, errorCallback);
    }

    public static void getStringHEAD(final String urlString, final Callback<String> callback, final Callback<Integer> errorCallback) {
        // HEAD request. A success delivers "" to callback, because a HEAD reply has no body.
        getString(urlString, "HEAD", false, callback, errorCallback);
    }

    public static String getUserAgent() {
        return Net.userAgent;
    }

    public static void resetTIMEOUT() {
        // Sets the shared timeout to 1000 ms for every request that reads it after this call.
        Net.timeout = 1000;
    }

    public static void setTIMEOUT(final int timeout) {
        // The value is in milliseconds. HttpURLConnection treats 0 as no timeout.
        Net.timeout = timeout;
    }

    public static void setUserAgent(final String userAgent) {
        // Takes effect for requests that set their headers after this call, including ones already
        // started on other threads.
        Net.userAgent = userAgent;
    }

    public static void testLink(String url, Callback<Boolean> callback) {
        // Fetches url with GET on a worker thread and logs the reply body at warning level under
        // the tag "Network".
        Net.getStringGET(url, s -> Log.w("Network", s), null);
    }
}
