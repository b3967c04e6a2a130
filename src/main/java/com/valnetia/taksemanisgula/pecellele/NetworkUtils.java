/*
 * Reports whether the device has any network interface that is up and not loopback, by scanning
 * the interfaces Java lists.
 */
package com.valnetia.taksemanisgula.pecellele;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces gives null when it finds no interfaces, which counts as no
            // network.
            if (interfaces == null) return false;
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (ni.isUp() && !ni.isLoopback()) return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
