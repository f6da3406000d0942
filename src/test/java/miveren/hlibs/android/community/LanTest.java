package miveren.hlibs.android.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.inet.Helper;
import miveren.hlibs.android.services.IOTCast;
import miveren.hlibs.java.Callback;
import miveren.hlibs.java.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/** LAN jobs on loopback only: IOTCast.BROADCAST_ADDRESS is 127.0.0.1, test devices bind 127.0.0.x. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything a test opens goes here so closeAll releases it even when an assertion fails
     * midway.
     */
    private final List<Closeable> open = new ArrayList<>();

    @Before
    public void loopbackOnly() throws Exception {
        // These statics are shared by every IOTCast call; resetting them keeps each test on its
        // own port with no relay left from another test.
        IOTCast.BROADCAST_ADDRESS = "127.0.0.1";
        IOTCast.BROADCAST_PORT = freePort();
        IOTCast.serverBroadcast = null;
    }

    @After
    public void closeAll() throws Exception {
        if (IOTCast.serverBroadcast != null) IOTCast.serverBroadcast.close();
        IOTCast.serverBroadcast = null;
        for (Closeable c : open) c.close();
    }

    /** A port free for TCP and UDP. */
    private static int freePort() throws IOException {
        // Also binds UDP on the port TCP just got, so the call throws instead of returning a port
        // that is free for TCP only; both sockets are closed before the port is returned.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
            return s.getLocalPort();
        }
    }

    private static void await(Supplier<Boolean> done) throws InterruptedException {
        // Polls every 20 ms for up to 250 rounds, about 5 seconds, then asserts once more so a
        // success on the last round still passes.
        for (int i = 0; i < 250 && !done.get(); i++) Thread.sleep(20);
        assertTrue("timed out", done.get());
    }

    private DatagramSocket device(String host, int port) throws IOException {
        // Binding to a chosen loopback address makes that address the packet source, which the
        // relay reports as the sender.
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
        // A receive that waits more than 5 seconds throws instead of hanging the test.
        s.setSoTimeout(5000);
        open.add(s);
        return s;
    }

    private static void send(DatagramSocket from, byte[] data, int port) throws IOException {
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    private static byte[] pack(String s) throws IOException {
        return ByteUlts.packagesByte(s.getBytes("UTF-8"));
    }

    private static String text(byte[] packet) {
        // receive hands over its whole 2000-byte buffer, so the length in the frame header, not
        // the array size, bounds the text.
        return ByteUlts.getString(ByteUlts.unpackageByte(packet));
    }

    private static String receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
        s.receive(p);
        return text(p.getData());
    }

    /** Keeps the relay's socket and records what the relay sends on it. */
    static class Recorder extends DatagramSocket {
        final DatagramSocket real;
        /**
         * Each packet is copied and trimmed to its length because the buffer may be reused;
         * CopyOnWriteArrayList because the relay thread adds while the test thread reads.
         */
        final List<DatagramPacket> sent = new CopyOnWriteArrayList<>();

        Recorder(DatagramSocket real) throws IOException {
            // Creates an unbound socket of its own that only close() touches; all traffic goes
            // through real.
            super((SocketAddress) null);
            this.real = real;
        }

        @Override
        public void receive(DatagramPacket p) throws IOException {
            // Delegates so the relay loop keeps reading from the bound socket after the swap.
            real.receive(p);
        }

        @Override
        public void send(DatagramPacket p) throws IOException {
            sent.add(new DatagramPacket(Arrays.copyOf(p.getData(), p.getLength()), p.getLength(), p.getAddress(), p.getPort()));
            real.send(p);
        }

        @Override
        public void close() {
            // Closing real ends the relay's pending receive; the unbound parent is closed as well.
            real.close();
            super.close();
        }
    }

    @Test
    public void relayAnswersPingsProtocolsAndBroadcasts() throws Exception {
        // The value stored under "proto_clock" is the reply to a "proto.clock" query.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("proto_clock", "v2").commit();
        int port = freePort();
        ServerBroadcast relay = new ServerBroadcast(app, "dev1");
        List<String> heard = new CopyOnWriteArrayList<>();
        relay.pingbackCallback = heard::add;
        // The relay binds in the background, so the test waits for socketRelay before swapping in
        // the recorder.
        relay.startRelayServer(port);
        await(() -> relay.socketRelay != null);
        Recorder recorder = new Recorder(relay.socketRelay);
        // All five test packets are sent after this swap, so the recorder sees every reply to
        // them.
        relay.socketRelay = recorder;
        // relay::close serves as a Closeable, so closeAll shuts the relay down.
        open.add(relay::close);

        DatagramSocket other = device("127.0.0.2", 0);
        send(other, pack("iotcast"), port);
        send(other, pack("proto.clock"), port);
        send(other, pack("proto.none"), port); // nothing stored: no answer
        send(other, "hello".getBytes("UTF-8"), port); // no protocol header: dropped
        send(other, pack("broadcast:lights on"), port);
        // Four callbacks: every framed packet is reported with its sender, including the
        // unanswered proto.none; the unframed "hello" is not.
        await(() -> heard.size() >= 4);

        // Answers go to the sender's address at the relay's port. On loopback they come back to the
        // relay from its own address, and it ignores them.
        assertEquals(Arrays.asList("iotcast|127.0.0.2", "proto.clock|127.0.0.2", "proto.none|127.0.0.2",
                "broadcast:lights on|127.0.0.2"), heard);
        // Only two replies: a ping reply carrying the name given to the constructor, and the
        // stored protocol value.
        assertEquals(2, recorder.sent.size());
        assertEquals("ping:dev1", text(recorder.sent.get(0).getData()));
        assertEquals("proto:clock:v2", text(recorder.sent.get(1).getData()));
        for (DatagramPacket p : recorder.sent) assertEquals(new InetSocketAddress("127.0.0.2", port), p.getSocketAddress());

        // A broadcast is raised inside the app as an intent carrying the text after "broadcast:"
        // and the sender's address.
        Intent local = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.IOT_BROADCAST", local.getAction());
        assertEquals("lights on", local.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("127.0.0.2", local.getStringExtra("android.intent.extra.IP"));

        // Own packets are known by this device's interface addresses.
        assertTrue(Helper.isLocalIp("127.0.0.1") && Helper.isLocalIp("::1"));
        // A name that does not resolve counts as not local instead of making the call fail.
        assertFalse(Helper.isLocalIp("127.0.0.2") || Helper.isLocalIp("no-such-host.invalid"));
    }

    @Test
    public void socketCommunitySendsMarkedTextOrReportsFailure() throws Exception {
        // Backlog 5, bound to loopback, so the only connections accepted come from the
        // SocketCommunity under test.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        open.add(server);
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        new SocketCommunity(app, "127.0.0.1", server.getLocalPort()).sendData("hello", results::add);
        try (Socket s = server.accept()) {
            // "<!--//-->" is appended after the text, and reading to end of stream shows the
            // sender closed its socket after writing.
            assertEquals("hello<!--//-->", new String(readAll(s.getInputStream()), "UTF-8"));
        }
        // The callback gets true once the send succeeded.
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        // Two sends at once: the long one, still writing while the short one is done, closes its own socket.
        SocketCommunity both = new SocketCommunity(app, "127.0.0.1", server.getLocalPort());
        // 1 << 24 zero chars, one byte each in UTF-8, make 16 MiB, keeping this send busy while
        // the second one starts.
        both.sendData(new String(new char[1 << 24]), results::add);
        // This connection is accepted but not read yet, so the socket buffers fill and the big
        // send stays in progress.
        Socket big = server.accept();
        both.sendData("b", results::add);
        try (Socket s = server.accept()) {
            assertEquals("b<!--//-->", new String(readAll(s.getInputStream()), "UTF-8"));
        }
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        big.setSoTimeout(5000);
        // 16777216 text bytes plus the 9-byte marker give 16777225.
        assertEquals((1 << 24) + 9, readAll(big.getInputStream()).length);
        big.close();
        // The third true belongs to the big send, which finishes once its data has been read.
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        server.close();
        // With the server closed the connection is refused and the callback gets false.
        new SocketCommunity(app, "127.0.0.1", server.getLocalPort()).sendData("hello", results::add);
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
    }

    private Socket connect() throws IOException {
        // Opens a connection to startPeer's server for the stream variants, which take the streams
        // of an open socket.
        Socket s = new Socket("127.0.0.1", IOTCast.BROADCAST_PORT);
        open.add(s);
        return s;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until end of stream, so it returns only once the other side closes or shuts down
        // its output.
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /** A device at BROADCAST_PORT: one packet per connection, answered "re:" + text; an upload's file is read to the end. */
    private BlockingQueue<String> startPeer() throws IOException {
        // Binds the static BROADCAST_PORT because IOTCast's TCP calls connect to a device there.
        ServerSocket server = new ServerSocket(IOTCast.BROADCAST_PORT, 5, InetAddress.getByName("127.0.0.1"));
        open.add(server);
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // A frame is a 5-byte header, then the body whose length ByteUlts.getLenght
                    // reads from that header, then a zero byte.
                    byte[] head = new byte[5];
                    in.readFully(head);
                    byte[] body = new byte[ByteUlts.getLenght(head) + 1]; // with the closing zero byte
                    in.readFully(body);
                    String text = new String(body, 0, body.length - 1, "UTF-8");
                    // An upload's file bytes follow its frame, so the rest of the stream is its
                    // body; any other message gets a framed reply.
                    if (text.startsWith("upload/")) {
                        got.add(text + "|" + new String(readAll(in), "UTF-8"));
                    } else {
                        got.add(text);
                        byte[] answer = pack("re:" + text); // sent in two parts
                        // The reply is split at byte 7 with a 100 ms pause, so the client has to
                        // put together a reply that arrives in pieces.
                        s.getOutputStream().write(answer, 0, 7);
                        Thread.sleep(100);
                        s.getOutputStream().write(answer, 7, answer.length - 7);
                        // Keeps the connection open until the client closes it, so the client
                        // cannot count on the server closing first.
                        in.read(); // until the client closes its socket
                    }
                } catch (IOException | InterruptedException closed) {
                    // closeAll closes the server socket, which makes accept throw and ends this
                    // thread.
                    return;
                }
            }
        }).start();
        return got;
    }

    @Test
    public void iotCastSendsStringsAndUploadsToDevice() throws Exception {
        BlockingQueue<String> got = startPeer();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Callback<String> answer = answers::add;

        // A string send is framed as "key/api/", and the callback gets the device's reply text.
        IOTCast.sendString("127.0.0.1", "key1", "api", answer, null);
        assertEquals("key1/api/", got.poll(5, TimeUnit.SECONDS));
        assertEquals("re:key1/api/", answers.poll(5, TimeUnit.SECONDS));
        IOTCast.socketUploadString("127.0.0.1", "note", "api", answer, null);
        // An upload string is framed as "uploadstring/api/<text>"; here only the reply is checked.
        assertEquals("re:uploadstring/api/note", answers.poll(5, TimeUnit.SECONDS));
        Socket s1 = connect();
        // Stream variants use the streams of an already connected socket instead of opening one.
        IOTCast.sendStreamString(s1.getInputStream(), s1.getOutputStream(), "key2", "api", answer, null);
        assertEquals("re:key2/api/", answers.poll(5, TimeUnit.SECONDS));
        Socket s2 = connect();
        IOTCast.StreamUploadString(s2.getInputStream(), s2.getOutputStream(), "note2", "api", answer, null);
        assertEquals("re:uploadstring/api/note2", answers.poll(5, TimeUnit.SECONDS));
        // Drops the string messages the peer recorded so the next poll sees the upload.
        got.clear();

        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        IOTCast.socketUpload("127.0.0.1", "a.txt", "k", new ByteArrayInputStream("file body".getBytes("UTF-8")),
                (total, finished) -> done.add(total + ":" + finished), null);
        assertEquals("upload/k/a.txt|file body", got.poll(5, TimeUnit.SECONDS));
        // The progress callback reports the total bytes and a finished flag: 9 bytes for "file
        // body".
        assertEquals("9:true", done.poll(5, TimeUnit.SECONDS));
        IOTCast.StreamUpload(connect().getOutputStream(), "b.txt", "k", new ByteArrayInputStream("xy".getBytes("UTF-8")),
                (total, finished) -> done.add(total + ":" + finished), null);
        assertEquals("upload/k/b.txt|xy", got.poll(5, TimeUnit.SECONDS));
        assertEquals("2:true", done.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void iotCastRunsOnErrorWhenNoDeviceAnswers() throws Exception {
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        // Nothing listens on BROADCAST_PORT in this test, so the connection fails and only the
        // error runnable runs.
        IOTCast.sendString("127.0.0.1", "k", "api", r -> errors.add("answer"), () -> errors.add("sendString"));
        assertEquals("sendString", errors.poll(5, TimeUnit.SECONDS));
        IOTCast.socketUpload("127.0.0.1", "p", "k", new ByteArrayInputStream(new byte[1]), (t, f) -> errors.add("done"),
                () -> errors.add("socketUpload"));
        assertEquals("socketUpload", errors.poll(5, TimeUnit.SECONDS));
        // 200 more milliseconds of silence show that no success callback fired late.
        assertNull(errors.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void scansAndBroadcastsGoToBroadcastAddressAndAnswersComeBack() throws Exception {
        // The listener holds the broadcast address and port and receives what each scan or
        // broadcast sends.
        DatagramSocket listener = device("127.0.0.1", IOTCast.BROADCAST_PORT);
        // With a relay already set, scanNearby starts none, so the listener keeps the port.
        IOTCast.serverBroadcast = new ServerBroadcast(app, "me"); // a relay is already there
        Callback<String> onAnswer = a -> {
        };
        IOTCast.scanNearby(app, onAnswer);
        assertEquals("iotcast", receive(listener));
        // The scan installs its callback on the existing relay, where the answers arrive.
        assertSame(onAnswer, IOTCast.serverBroadcast.pingbackCallback);
        IOTCast.scanProto(app, "clock", onAnswer);
        assertEquals("proto.clock", receive(listener));
        IOTCast.sendBroadCast(app, "hi", onAnswer);
        assertEquals("broadcast:hi", receive(listener));
        // sendStringBroadCast takes no callback but sends the same broadcast frame.
        IOTCast.sendStringBroadCast(app, "bye");
        assertEquals("broadcast:bye", receive(listener));
        // Frees the port for the relay that the next scan starts.
        listener.close();

        // With no relay yet, a scan starts one at BROADCAST_PORT. Its own "iotcast" comes back
        // from 127.0.0.1 and is ignored; the answer of another device reaches the callback.
        IOTCast.serverBroadcast = null;
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        IOTCast.scanNearby(app, answers::add);
        // The scan creates serverBroadcast at once; the wait covers the relay binding its socket.
        await(() -> IOTCast.serverBroadcast.socketRelay != null);
        assertEquals(IOTCast.BROADCAST_PORT, IOTCast.serverBroadcast.socketRelay.getLocalPort());
        send(device("127.0.0.2", 0), pack("ping:lamp"), IOTCast.BROADCAST_PORT);
        assertEquals("ping:lamp|127.0.0.2", answers.poll(5, TimeUnit.SECONDS));
        // 300 ms of silence confirm that the relay's own scan packet was not reported.
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nearbyAppIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IOTCast.startDevicePicker(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        assertEquals("action_device_picker", picker.intent.getAction());
        assertEquals("miveren.hservices2.Activities.NearbyActivity", picker.intent.getComponent().getClassName());
        // An intent started for a result also shows as a plain started activity, so this empties
        // the queue for the checks below.
        assertEquals(picker.intent, shadowOf(activity).getNextStartedActivity());

        IOTCast.sendCast(activity, "hello", "");
        // An empty target id starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        IOTCast.sendCast(activity, "hello", "tv1");
        Intent cast = shadowOf(activity).getNextStartedActivity();
        // Action, id extra and text extra are joined into one string so a single assertion checks
        // all three.
        assertEquals("action_device_send tv1 hello", cast.getAction() + " " + cast.getStringExtra("id") + " "
                + cast.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.parse("content://x/1"), Uri.parse("content://x/2")));
        IOTCast.sendMutiCast(activity, files, "tv1");
        Intent multi = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_device_send_muti", multi.getAction());
        assertEquals(files, multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void serviceStartsRelayAndRefreshRestartsIt() throws Exception {
        // create() runs onCreate, which is expected to set IOTCast.serverBroadcast and start its
        // relay on BROADCAST_PORT.
        ServiceController<IOTCast> service = Robolectric.buildService(IOTCast.class).create();
        ServerBroadcast relay = IOTCast.serverBroadcast;
        await(() -> relay.socketRelay != null);
        assertEquals(IOTCast.BROADCAST_PORT, relay.socketRelay.getLocalPort());
        // Expects ping:<model>_<text><<model>>; \Q...\E quotes Build.MODEL so any regex characters
        // in it match literally.
        assertTrue(relay.pingMessage, relay.pingMessage.matches("ping:\\Q" + Build.MODEL + "\\E_.+<\\Q" + Build.MODEL + "\\E>"));

        DatagramSocket stopped = relay.socketRelay;
        relay.close();
        // The port is let go only once the relay thread has left its receive.
        await(() -> {
            // Binding the port succeeds only once the old socket is released; the probe closes at
            // once so the port stays free.
            try (DatagramSocket probe = new DatagramSocket(IOTCast.BROADCAST_PORT)) {
                return true;
            } catch (IOException inUse) {
                return false;
            }
        });
        // ACTION_REFRESH through onStartCommand restarts the relay in place: the same
        // ServerBroadcast with a new open socket.
        service.withIntent(new Intent(app, IOTCast.class).setAction(IOTCast.ACTION_REFRESH)).startCommand(0, 1);
        await(() -> relay.socketRelay != stopped);
        assertFalse(relay.socketRelay.isClosed());
        assertSame(relay, IOTCast.serverBroadcast);
    }
}
