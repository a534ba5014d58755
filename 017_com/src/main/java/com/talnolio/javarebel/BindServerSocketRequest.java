/*
 * Immutable request that describes a server socket bind: address, backlog and protocol. It is
 * written as one flat JSON object with the address fields inlined rather than nested, and it is
 * compared by value over all three fields.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;

public class BindServerSocketRequest extends JsonBean {

    private final InetSocketAddress address;
    private final int backlog;
    private final String protocol;

    public BindServerSocketRequest(InetSocketAddress address, int backlog, String protocol) {
        this.address = address;
        this.backlog = backlog;
        this.protocol = protocol;
    }

    public void writeJSONString(Writer out) throws IOException {
        out.write("{");
        // With hasNextField true, writeAddress emits hostName, ip when resolved, and port, then a
        // trailing comma, so backlog can follow in the same object. For port 8080 and backlog 50
        // the output ends with "port":8080,"backlog":50,"protocol":... followed by the closing
        // brace.
        SocketAddressJson.writeAddress(out, address, true);
        out.write(JSONObject.toString("backlog", new Integer(backlog)));
        out.write(",");
        out.write(JSONObject.toString("protocol", protocol));
        out.write("}");
    }

    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + backlog;
        result = 31 * result + (address == null ? 0 : address.hashCode());
        result = 31 * result + (protocol == null ? 0 : protocol.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BindServerSocketRequest other = (BindServerSocketRequest) obj;
        // backlog is a primitive, so it is compared first without a null check; the two object
        // fields then use the null-tolerant pattern.
        if (backlog != other.backlog)
            return false;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (protocol == null) {
            if (other.protocol != null)
                return false;
        } else if (!protocol.equals(other.protocol))
            return false;
        return true;
    }
}
