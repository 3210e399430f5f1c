/*
 * Reads a network interface's hardware address through java.net.NetworkInterface and formats it as
 * text.
 */
package app.alraRen;

import java.net.NetworkInterface;

public class Utils {

    /**
     * The hardware address of the named interface as colon-separated hex, or null when the
     * interface does not exist or has no address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // getHardwareAddress can itself return null, and that case ends in null below like an
            // unknown interface does.
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Writes two upper-case hex digits per byte, so the bytes 0x0A and 0xFF give
                // "0A:FF". A negative byte prints as its unsigned value.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
