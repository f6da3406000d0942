/*
 * Runs a UDP responder on a background thread: startRelayServer spawns runRelay, which binds a
 * broadcast-enabled socket and loops reading packets framed by ByteUlts. Each decoded text chooses
 * a reply: "iotcast" gets pingMessage back, "proto." asks for a stored preference value, and
 * "broadcast:" is re-sent as an Android intent. Calling close() from another thread closes the
 * socket, which makes the blocked receive throw and ends the loop.
 */
package miveren.hlibs.android.community;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.inet.Helper;
import miveren.hlibs.java.A;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Tạo một Server thiết lập các thông số broadcast như thế nào
 */
public class ServerBroadcast {
    protected String pingMessage;
    /**
     * Gets every non-empty decoded message followed by "|" and the sender's IP, and is called on
     * the relay thread.
     */
    public A<String> pingbackCallback;
    private Context context;
    private DatagramSocket socket;
    public DatagramSocket socketRelay;

    public ServerBroadcast(Context context) {
        this.context = context;
    }

    public ServerBroadcast(Context context, String pingMessage) {
        this.context = context;
        if (this.pingMessage == null)
            this.pingMessage = "ping:" + pingMessage;
    }

    private void runRelay(int port) {

        try {

            socketRelay = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
            socketRelay.setBroadcast(true);


            while (true) {
                // A fresh 15000-byte buffer per packet; unpackageByte reads only the header's
                // length, so the zero tail of the buffer is ignored.
                byte[] lmessage = new byte[15000];
                DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
                socketRelay.receive(packet);
                // Skips packets whose sender Helper.isLocalIp reports as local.
                if (Helper.isLocalIp(packet.getAddress().getHostAddress())) continue;
                // A datagram without the header makes unpackageByte return null, and getString
                // turns the resulting exception into "", so no branch matches and the callback is
                // skipped.
                String str_message = ByteUlts.getString(ByteUlts.unpackageByte(packet.getData()));

                if (str_message.equals("iotcast")) {
                    if (this.pingMessage == null)
                        this.pingMessage = "ping:h_server.1.0.55";

                    byte[] sendData = ByteUlts.packagesByte(this.pingMessage.getBytes("UTF-8"));
                    // Replies go to the sender's address on the same port the relay listens on.
                    DatagramPacket send_packet = new DatagramPacket(sendData, sendData.length, packet.getAddress(), port);
                    socketRelay.send(send_packet);

                    Thread.sleep(200);
                } else if (str_message.startsWith("proto.")) {
                    // For "proto.name" the reply is "proto:name:" plus the value stored under
                    // "proto_name"; a missing or empty value sends nothing.
                    String data = PreferenceManager.getDefaultSharedPreferences(context).getString("proto_" + str_message.substring(6), "");
                    if (!data.equals("")) {
                        byte[] sendData = ByteUlts.packagesByte(("proto:" + str_message.substring(6) + ":" + data).getBytes("UTF-8"));
                        DatagramPacket send_packet = new DatagramPacket(sendData, sendData.length, packet.getAddress(), port);
                        socketRelay.send(send_packet);

                        Thread.sleep(200);
                    }
                } else if (str_message.startsWith("broadcast:")) {

                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.IOT_BROADCAST");
                    intent.putExtra(Intent.EXTRA_TEXT, str_message.substring(10));
                    intent.putExtra("android.intent.extra.IP", packet.getAddress().getHostAddress());
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    context.sendBroadcast(intent);
                }

                if (pingbackCallback != null) {
                    if (!str_message.equals(""))
                        pingbackCallback.a(str_message + "|" + packet.getAddress().getHostAddress());
                }
            }

        } catch (Exception e) {
            // any socket error ends the relay loop
        }
    }

    public void close() {
        try {
            if (socketRelay != null) {
                socketRelay.close();
            }

            if (socket != null) {
                socket.close();
            }

        } catch (Exception ignored) {


        }
    }

    public void startRelayServer(final int port) {
        new Thread(() -> {
            runRelay(port);
        }).start();
    }
}
