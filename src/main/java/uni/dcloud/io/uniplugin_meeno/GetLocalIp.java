/*
 * Finds a local IPv4 address that other devices on the network can reach.
 */
package uni.dcloud.io.uniplugin_meeno;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class GetLocalIp {

    //获取本机在局域网中的IPv4地址
    public static String getLocalIPAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> addresses = intf.getInetAddresses(); addresses.hasMoreElements(); ) {
                InetAddress address = addresses.nextElement();
                // Returns the first non-loopback IPv4 address in the platform's interface order,
                // so with several networks the one chosen depends on that order.
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        // Null when only loopback or IPv6 addresses exist.
        return null;
    }
}
