/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback, so it reports a live link, not that any server can be reached.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection, without needing a Context.
 */
public class ConnectionChecker {
    /**
     * True when any network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        }
        catch (SocketException error) {
            // Failing to list the interfaces counts as being offline.
            return false;
        }
        return false;
    }
}
