/*
 * Talks to nearby devices over the local network and through an external device-picker activity.
 * Static helpers do one of four things: launch that activity with explicit intents, exchange one
 * framed request and response over TCP on BROADCAST_PORT, stream an upload after a framed header,
 * or send one framed UDP broadcast. Each network helper runs on its own new thread and reports
 * through callbacks on that thread. The broadcast helpers and the service lifecycle share one
 * static ServerBroadcast, which whichever runs first creates and starts as a relay server on the
 * same port. As a started service, the class builds a device name, keeps the relay running, and
 * below API 26 re-triggers itself every 30 seconds through AlarmManager.
 */
package miveren.hlibs.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.community.ServerBroadcast;
import miveren.hlibs.android.helper.Indentity;
import miveren.hlibs.android.systems.Systems;
import miveren.hlibs.java.BiCallback;
import miveren.hlibs.java.Callback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class IOTCast extends Service {
    /**
     * Serves as the TCP port for the request helpers and as the UDP destination and relay port, so
     * changing it moves every channel at once.
     */
    public static int BROADCAST_PORT = 2689;
    /**
     * This is the limited broadcast address, so datagrams reach every host on the local subnet
     * rather than one peer.
     */
    public static String BROADCAST_ADDRESS = "255.255.255.255";
    /**
     * One process-wide instance shared by the scan methods and the service. Whoever creates it
     * first fixes its identity string, so a scan run before onCreate uses whatever deviceName
     * holds then, initially empty.
     */
    public static ServerBroadcast serverBroadcast;
    /**
     * Holds the Systems.getIntTimeSpan value from the last alarm scheduling. It stays 0 until
     * scheduleRefresh runs on a device below API 26, and 0 disables the refresh throttle in
     * onStartCommand.
     */
    private int lastRefreshTime = 0;
    public static String ACTION_REFRESH = "act.refresh";
    /**
     * Suffix appended to the identity, wrapped in angle brackets once onCreate fills it; empty
     * means it has not been computed yet.
     */
    private static String deviceName = "";

    /**
     * The explicit component and action select the picker screen in another package. The intent is
     * returned so callers can launch it themselves or check that it resolves.
     */
    public static Intent getDevicesPickerIntent()
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
        intent.setAction("action_device_picker");
        return intent;
    }

    public static void startDevicePicker(Activity activity)
    {
        try {
            Intent intent = getDevicesPickerIntent();
            // The caller's onActivityResult must match request code 1000. Any exception, including
            // the target activity not being installed, is swallowed, so the call silently does
            // nothing.
            activity.startActivityForResult(intent, 1000);
        }catch (Exception e)
        {

        }
    }

    public static void sendCast(Context context, String text, String id)
    {
        // An empty id means no target device was chosen, so nothing is sent. id must be non-null
        // because equals runs before the try.
        if (!id.equals(""))
        {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
                intent.setAction("action_device_send");
                if (!id.equals(""))
                {
                    intent.putExtra("id", id);
                }
                // The text travels as EXTRA_TEXT with the target in the id extra; launch failures
                // are swallowed as in startDevicePicker.
                intent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(intent);
            }catch (Exception e)
            {

            }
        }
    }

    public static void sendMutiCast(Context context, ArrayList<Uri> list, String id)
    {
        if (!id.equals(""))
        {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
                intent.setAction("action_device_send_muti");
                if (!id.equals(""))
                {
                    intent.putExtra("id", id);
                }
                // Works like sendCast but sends several content URIs, passed as a parcelable list
                // under EXTRA_STREAM with its own action.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                context.startActivity(intent);
            }catch (Exception e)
            {

            }
        }
    }

    public static void sendString(String address, String key, String apiClient, Callback<String> callback, Runnable onError)
    {
        // The whole exchange runs on a new thread, so callback and onError fire on that thread,
        // not the caller's.
        new Thread(()->{
            InputStream input;
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, BROADCAST_PORT));
                socket.setKeepAlive(true);
                OutputStream out = socket.getOutputStream();
                input = socket.getInputStream();
                // The request body is key and apiClient, each followed by a slash, framed by
                // packagesByte before it is written.
                byte[] b = (key + "/" + apiClient + "/").getBytes("UTF-8");
                byte[] output = ByteUlts.packagesByte(b);

                out.write(output);
                out.flush();
            }catch (IOException e)
            {
                // A connection or write failure closes the half-opened socket and reports through
                // onError. Errors later, while reading, are only printed, and the callback is not
                // called.
                try { socket.close(); } catch (IOException ignored) { }
                if (onError != null)
                {
                    onError.run();
                }
                return;
            }

            // try-with-resources closes the socket after the response is read, whether or not
            // parsing succeeds.
            try (Socket open = socket) {
                // the 5-byte header carries the payload length
                byte[] head = new byte[5];
                input.read(head, 0, 5);
                int lengthOut = ByteUlts.getLenght(head);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(head);
                int _cur = 0;
                if (lengthOut > 0)
                {
                    // Reads the body in chunks of at most 16384 bytes, and readFully blocks until
                    // each chunk is complete. For a length of 40000 the chunks are 16384, 16384
                    // and 7232 bytes.
                    while(_cur < lengthOut)
                    {
                        int max = 1024 * 16;
                        int takes =  lengthOut - _cur;
                        if (takes > max) takes = max;
                        byte[] body = new byte[takes];
                        new DataInputStream(input).readFully(body, 0, takes);
                        bytes.write(body);
                        _cur += takes;
                    }
                }

                // The header stays in the buffer because unpackageByte takes the whole frame,
                // header and body. Its result is turned into the response String by getString.
                String respose = ByteUlts.getString(ByteUlts.unpackageByte(bytes.toByteArray()));

                if (callback != null)
                {
                    callback.call(respose);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }
    /**
     * Performs the same exchange as sendString over caller-supplied streams instead of a fresh TCP
     * socket.
     */
    public static void sendStreamString(InputStream stream, OutputStream output,String key, String apiClient, Callback<String> callback, Runnable onError)
    {
        new Thread(()->{
            try {


                byte[] b = (key + "/" + apiClient + "/").getBytes("UTF-8");
                byte[] send = ByteUlts.packagesByte(b);
                output.write(send);
                output.flush();
            }catch (IOException e)
            {
                if (onError != null)
                    onError.run();
                return;

            }

            try {

                byte[] head = new byte[5];
                stream.read(head, 0, 5);
                int lengthOut = ByteUlts.getLenght(head);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(head);
                int _cur = 0;
                if (lengthOut > 0)
                {
                    while(_cur < lengthOut)
                    {
                        int max = 1024 * 16;
                        int takes =  lengthOut - _cur;
                        if (takes > max) takes = max;
                        byte[] body = new byte[takes];
                        new DataInputStream(stream).readFully(body, 0, takes);
                        bytes.write(body);
                        _cur += takes;
                    }
                }

                String respose = ByteUlts.getString(ByteUlts.unpackageByte(bytes.toByteArray()));

                // Both streams are closed before the callback runs, so the caller cannot reuse
                // them for another request. If reading throws, they are left open.
                output.close();
                stream.close();
                if (callback != null)
                {
                    callback.call(respose);
                }


            }catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Uploads a string instead of querying. The body is the word uploadstring, then apiClient,
     * then key, in a different order from sendString.
     */
    public static void socketUploadString(String address,String key, String apiClient, Callback<String> callback, Runnable onError)
    {
        new Thread(()->{
            Socket socket;
            OutputStream out;
            InputStream input;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, BROADCAST_PORT));
                socket.setKeepAlive(true);
                out = socket.getOutputStream();
                input = socket.getInputStream();
                byte[] b = ("uploadstring" + "/" + apiClient + "/" + key).getBytes("UTF-8");
                byte[] output = ByteUlts.packagesByte(b);
                out.write(output);
                out.flush();
            }catch (IOException e)
            {
                if (onError != null)
                    onError.run();
                return;

            }

            try {
                byte[] head = new byte[5];
                input.read(head, 0, 5);
                int lengthOut = ByteUlts.getLenght(head);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(head);
                int _cur = 0;
                if (lengthOut > 0)
                {
                    while(_cur < lengthOut)
                    {
                        int max = 1024 * 16;
                        int takes =  lengthOut - _cur;
                        if (takes > max) takes = max;
                        byte[] body = new byte[takes];
                        // Unlike sendString, this accepts short reads. The count actually returned
                        // is written and added to _cur, and the loop continues until lengthOut
                        // bytes have arrived.
                        int take = input.read(body, 0, takes);
                        if (take != takes)
                            takes = take;
                        bytes.write(body,0, takes);
                        _cur += takes;
                    }
                }

                String respose = ByteUlts.getString(ByteUlts.unpackageByte(bytes.toByteArray()));

                // The streams and socket are closed only on success. Any exception in this block
                // is dropped without a trace, and neither callback nor onError runs.
                out.close();
                input.close();
                socket.close();
                if (callback != null)
                {
                    callback.call(respose);
                }


            }
            catch (Exception e) {

            }

        }).start();
    }

    /**
     * Stream-based twin of socketUploadString, with the same uploadstring body and short-read
     * loop. It closes both caller streams after a successful read.
     */
    public static void StreamUploadString(InputStream streamInput,OutputStream outpuStream,String key, String apiClient,
                                    Callback<String> callback, Runnable onError)
    {
        new Thread(()->{

            try
            {
                byte[] b = ("uploadstring" + "/" + apiClient + "/" + key).getBytes("UTF-8");
                byte[] send = ByteUlts.packagesByte(b);
                outpuStream.write(send);
                outpuStream.flush();
            }
            catch (IOException e)
            {
                if (onError != null)
                    onError.run();
                return;
            }


            try {
                byte[] head = new byte[5];
                streamInput.read(head, 0, 5);
                int lengthOut = ByteUlts.getLenght(head);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(head);
                int _cur = 0;
                if (lengthOut > 0)
                {
                    while(_cur < lengthOut)
                    {
                        int max = 1024 * 16;
                        int takes =  lengthOut - _cur;
                        if (takes > max) takes = max;
                        byte[] body = new byte[takes];
                        int take = streamInput.read(body, 0, takes);
                        if (take != takes)
                            takes = take;
                        bytes.write(body,0, takes);
                        _cur += takes;
                    }
                }

                String respose = ByteUlts.getString(ByteUlts.unpackageByte(bytes.toByteArray()));

                streamInput.close();
                outpuStream.close();

                if (callback != null)
                {
                    callback.call(respose);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Sends a framed header of upload, key and path, then the raw bytes of file without framing.
     * The receiver must therefore treat everything after the header, up to the end of the stream,
     * as content.
     */
    public static void socketUpload(String address,String path, String key, InputStream file,
                                    BiCallback<Long, Boolean> callback, Runnable onError)
    {
        new Thread(()->{
            try {
                Socket socket = new Socket();
                // callback is invoked without a null check, so it must be non-null; onError may be
                // null.
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress(address, BROADCAST_PORT));
                byte[] buffer = new byte[1024 * 16];
                OutputStream out = socket.getOutputStream();
                byte[] b = ("upload" + "/" + key + "/" + path).getBytes("UTF-8");
                byte[] send = ByteUlts.packagesByte(b);
                out.write(send);

                int len;
                int lastUpdate = Systems.getIntTimeSpan();
                long totalRead = 0;
                // Copies the data in reads of up to 16384 bytes. Progress calls carry the running
                // byte total with false, and the final call carries the full total with true.
                while((len = file.read(buffer, 0, buffer.length)) != -1)
                {
                    int current = Systems.getIntTimeSpan();
                    totalRead += len;
                    // report progress only when the time span has moved on
                    if (current - lastUpdate > 1)
                    {
                        callback.call(totalRead, false);
                        lastUpdate = current;
                    }
                    out.write(buffer, 0, len);
                }
                // Closing the socket's output stream also closes the socket, which ends the stream
                // for the receiver. Nothing is read back.
                out.close();
                callback.call(totalRead, true);
            }catch (IOException e)
            {
                if (onError != null)
                    onError.run();
            }

        }).start();
    }
    /**
     * Uses the same upload protocol as socketUpload, written to a caller-supplied stream that is
     * closed when the copy finishes.
     */
    public static void StreamUpload(OutputStream out,String path, String key,InputStream inputStream,BiCallback<Long, Boolean> callback, Runnable onError)
    {
        new Thread(()->{

            try {
                byte[] buffer = new byte[1024 * 16];
                byte[] b = ("upload" + "/" + key + "/" + path).getBytes("UTF-8");
                byte[] send = ByteUlts.packagesByte(b);
                out.write(send);

                int len;
                int lastUpdate = Systems.getIntTimeSpan();
                long totalRead = 0;
                while((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    int current = Systems.getIntTimeSpan();
                    totalRead += len;
                    if (current - lastUpdate > 1)
                    {
                        callback.call(totalRead, false);
                        lastUpdate = current;
                    }
                    out.write(buffer, 0, len);
                }

                out.close();
                callback.call(totalRead, true);
            }catch (IOException e)
            {
                if (onError != null)
                    onError.run();
            }
        }).start();
    }


    /**
     * Makes sure the shared relay server exists, installs pingbackCallback on it, then sends one
     * framed iotcast datagram to the broadcast address. Each call replaces the earlier callback,
     * so only the latest scan's callback stays registered. This method never calls it itself.
     */
    public static void scanNearby(Context context, Callback<String> pingbackCallback)
    {


        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context) + deviceName);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }

        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(()->{
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                // Each send uses a fresh socket closed in finally, so a failed send only prints
                // the error and leaves no socket open.
                byte[] b = ByteUlts.packagesByte("iotcast".getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(b, b.length, InetAddress.getByName(BROADCAST_ADDRESS),BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null) socket.close();
            }

        }).start();

    }

    /**
     * Works like scanNearby, but the payload is proto. followed by the given name, so a proto of
     * printer sends proto.printer.
     */
    public static void scanProto(Context context, String proto, Callback<String> pingbackCallback)
    {
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context) + deviceName);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }

        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(()->{
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] b = ByteUlts.packagesByte(("proto." + proto).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(b, b.length, InetAddress.getByName(BROADCAST_ADDRESS),BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null) socket.close();
            }
        }).start();

    }

    /**
     * Sends broadcast: followed by data and, like the scan methods, registers pingback on the
     * shared relay server.
     */
    public static void sendBroadCast(Context context, String data, Callback<String> pingback)
    {
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context) + deviceName);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }

        serverBroadcast.pingbackCallback = pingback;

        new Thread(()->{
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] b = ByteUlts.packagesByte(("broadcast:" + data).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(b, b.length, InetAddress.getByName(BROADCAST_ADDRESS),BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null) socket.close();
            }
        }).start();

    }

    /**
     * Sends the same broadcast: payload as sendBroadCast but creates no relay server and registers
     * no callback.
     */
    public static void sendStringBroadCast(Context context, String data)
    {
        new Thread(()->{
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] b = ByteUlts.packagesByte(("broadcast:" + data).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(b, b.length, InetAddress.getByName(BROADCAST_ADDRESS),BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null) socket.close();
            }
        }).start();

    }


    @Override
    public void onCreate() {



        super.onCreate();

        // deviceName is static, so the name is computed once per process and later onCreate calls
        // keep it.
        if( deviceName.equals(""))
        {
            // For models with this prefix, the name comes from a content provider's getType. If
            // that throws, deviceName stays empty and the identity gets no suffix.
            if (Build.MODEL.startsWith("wanda"))
            {
                // these devices expose their name through a settings provider
                try {
                    String name = getContentResolver().getType(Uri.parse("content://vsys.providers.settings?device.name"));
                    deviceName = "<" + name + ">";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Otherwise the model string is used, so a model reported as X gives the suffix
                // <X>.
                deviceName = "<" + Build.MODEL + ">";
            }
        }

        // Starts the relay server here unless a scan method has already created it.
        if (serverBroadcast == null)
        {
            serverBroadcast = new ServerBroadcast(this, Indentity.getIndentity(this) + deviceName);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A refresh arriving less than 30 time-span units after the last scheduling returns before
        // scheduleRefresh, so the alarm is not re-armed. A lastRefreshTime of 0 means nothing has
        // been scheduled, which always lets the refresh through.
        if (ACTION_REFRESH.equals(intent.getAction()))
        {
            int minus = Systems.getIntTimeSpan() - lastRefreshTime;
            if (minus < 30 && lastRefreshTime != 0)
            {
                return START_NOT_STICKY;
            }

            else if(serverBroadcast == null)
            {
                serverBroadcast = new ServerBroadcast(this, Indentity.getIndentity(this) + deviceName);
                serverBroadcast.startRelayServer(BROADCAST_PORT);
            }
            else if (serverBroadcast.socketRelay == null || serverBroadcast.socketRelay.isClosed() == true)
            {
                serverBroadcast.startRelayServer(BROADCAST_PORT);
            }
        }

        // Any other start, and any refresh that passed the throttle, re-arms the alarm.
        scheduleRefresh();

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed. Below API 26, the pending alarm intent starts it again instead.
        return START_NOT_STICKY;
    }

    /**
     * Only below API 26, sets a repeating RTC alarm every 30000 ms, first firing 30 seconds from
     * now, that delivers ACTION_REFRESH back to this service. On newer versions nothing is
     * scheduled and lastRefreshTime stays 0.
     */
    private void scheduleRefresh() {
        Intent msgIntent = new Intent(IOTCast.this, IOTCast.class);
        msgIntent.setAction(ACTION_REFRESH);

        int apiVersion = android.os.Build.VERSION.SDK_INT;
        if (apiVersion < Build.VERSION_CODES.O) {
            // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every
            // call. Each call therefore replaces the previous repeating alarm instead of adding
            // another.
            PendingIntent pendingIntent = PendingIntent.getService(IOTCast.this, 0, msgIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            long firstMillis = System.currentTimeMillis() + 1000 * 30;
            lastRefreshTime = Systems.getIntTimeSpan();
            // RTC alarms do not wake the device, so refreshes wait until it is awake.
            alarmManager.setRepeating(AlarmManager.RTC, firstMillis, 1000 * 30, pendingIntent);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }
}
