/*
 * Immutable request body that pairs a socket id with a connection URL. It is written by hand as a
 * two-field JSON object through the JsonBean writeJSONString hook, and equality is by value over
 * both fields.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;

public class ActivateServerSocketRequest extends JsonBean {

    private final String socketId;
    private final URI connectionUrl;

    public ActivateServerSocketRequest(String socketId, URI connectionUrl) {
        this.socketId = socketId;
        this.connectionUrl = connectionUrl;
    }

    /**
     * Keys are written in a fixed order, socketId then connectionUrl. JSONObject.toString emits
     * one "key":value pair per call, so the comma and braces are written here.
     * connectionUrl.toString() is called unconditionally, so a null URL throws here, although
     * equals and hashCode accept null.
     */
    public void writeJSONString(Writer out) throws IOException {
        out.write("{");
        out.write(JSONObject.toString("socketId", socketId));
        out.write(",");
        out.write(JSONObject.toString("connectionUrl", connectionUrl.toString()));
        out.write("}");
    }

    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + (socketId == null ? 0 : socketId.hashCode());
        result = 31 * result + (connectionUrl == null ? 0 : connectionUrl.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ActivateServerSocketRequest other = (ActivateServerSocketRequest) obj;
        if (socketId == null) {
            if (other.socketId != null)
                return false;
        } else if (!socketId.equals(other.socketId))
            return false;
        if (connectionUrl == null) {
            if (other.connectionUrl != null)
                return false;
        } else if (!connectionUrl.equals(other.connectionUrl))
            return false;
        return true;
    }
}
