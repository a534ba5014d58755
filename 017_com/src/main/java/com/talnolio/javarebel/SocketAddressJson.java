/*
 * Converts InetSocketAddress to and from JSON with hostName, ip and port keys. The fields are
 * written by hand, so callers can inline them in a larger object or nest them under a name.
 * fromJson reads the same keys back and rebuilds the address through Inet6AddressFactory.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SocketAddressJson {

    public static InetSocketAddress fromJson(JSONObject protocol) {
        String hostName = (String) protocol.get("hostName");
        String ip = (String) protocol.get("ip");
        // port must be present and numeric, or intValue on the missing value throws; hostName and
        // ip may be absent and are passed on as null.
        int port = ((Number) protocol.get("port")).intValue();
        return Inet6AddressFactory.toSocketAddress(hostName, ip, port);
    }

    /**
     * Writes "name":{...} when a name is given, or else a bare nested object. The inner fields
     * never end with a comma because writeAddress receives false.
     */
    public static void writeNamedAddress(Writer out, String name, InetSocketAddress address, boolean hasNextField) throws IOException {
        if (name != null) {
            writeKey(out, name);
        }
        out.write("{");
        writeAddress(out, address, false);
        out.write("}");
        if (hasNextField) {
            out.write(",");
        }
    }

    public static void writeKey(Writer out, String name) throws IOException {
        out.write("\"" + name + "\":");
    }

    public static void writeAddress(Writer out, InetSocketAddress address, boolean hasNextField) throws IOException {
        out.write(JSONObject.toString("hostName", address.getHostName()));
        out.write(",");
        InetAddress inetAddress = address.getAddress();
        // An unresolved address has no InetAddress, so the ip field is omitted and only hostName
        // and port are written.
        if (inetAddress != null) {
            byte[] bytes = inetAddress.getAddress();
            String ip = IpAddressFormatter.formatAddress(bytes);
            if (inetAddress instanceof Inet6Address) {
                Inet6Address address6 = (Inet6Address) inetAddress;
                // For IPv6, a scope id taken from the host address text is appended after "%", the
                // usual textual form of a scoped IPv6 address.
                String scopeId = Inet6AddressFactory.getScopeId(address6.getHostAddress());
                if (scopeId != null) {
                    ip = ip + "%" + scopeId;
                }
            }
            out.write(JSONObject.toString("ip", ip));
            out.write(",");
        }
        out.write(JSONObject.toString("port", new Integer(address.getPort())));
        // A trailing comma lets the caller follow with more fields in the same object, as
        // BindServerSocketRequest does.
        if (hasNextField) {
            out.write(",");
        }
    }
}
