/*
 * Network helper that checks an address against the device's own interfaces.
 */
package miveren.hlibs.android.inet;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Helper {

    /**
     * True when the address is one of this device's own interface addresses. An address that
     * cannot be read gives false.
     */
    public static boolean isLocalIp(String ip) {
        try {
            // getByName also accepts a host name and may then resolve it. The loop compares the
            // result with equals against every address of every interface.
            InetAddress address = InetAddress.getByName(ip);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (Collections.list(ni.getInetAddresses()).contains(address)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
