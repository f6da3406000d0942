/*
 * Sends one string per call over a fresh TCP connection on a new thread, and reports success or
 * failure through the callback.
 */
package miveren.hlibs.android.community;

import android.content.Context;

import miveren.hlibs.java.A;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketCommunity {
    private Socket socket;
    private String host;
    private int port;

    public SocketCommunity(Context context, String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void sendData(final String value, A<Boolean> pingbackCallback) {
        // The peer receives the value followed by the fixed suffix "<!--//-->".
        final String data = value + "<!--//-->";
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                SocketAddress socketAddress = new InetSocketAddress(host, port);
                socket.connect(socketAddress);
                socket.getOutputStream().write(data.getBytes("UTF-8"));
                socket.close();
                // The callback runs on the worker thread: true once the write and close succeed,
                // false after any exception.
                pingbackCallback.a(true);
            } catch (Exception e) {
                e.printStackTrace();
                pingbackCallback.a(false);
            }
        }).start();
    }

}
