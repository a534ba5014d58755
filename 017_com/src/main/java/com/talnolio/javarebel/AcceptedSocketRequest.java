/*
 * Holds the three fields of an accepted-socket notification and converts them between JSON and
 * Java. The constructor reads the keys localPortOnTargetServer, localAddr and remoteAddr, and
 * writeJSONString writes those same keys, so a written object parses back into an equal one.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Represents a notification about an accepted socket.
 */
public class AcceptedSocketRequest extends JsonBean {

  private final int localPort;
  private final InetSocketAddress localAddress;
  private final InetSocketAddress remoteAddress;

  /**
   * A missing or non-numeric port fails with a NullPointerException or ClassCastException, and a
   * fractional number is truncated by intValue, so 8080.9 becomes 8080.
   */
  public AcceptedSocketRequest(JSONObject json) throws UnknownHostException, URISyntaxException {
    this.localPort = ((Number) json.get("localPortOnTargetServer")).intValue();
    this.localAddress = SocketAddressJson.fromJson((JSONObject) json.get("localAddr"));
    this.remoteAddress = SocketAddressJson.fromJson((JSONObject) json.get("remoteAddr"));
  }

  /**
   * The comma after the port is written here; the address entries go through SocketAddressJson,
   * with true passed for the first entry and false for the last.
   */
  public void writeJSONString(Writer out) throws IOException {
    out.write("{");
    out.write(JSONObject.toString("localPortOnTargetServer", new Integer(localPort)));
    out.write(",");
    SocketAddressJson.writeNamedAddress(out, "localAddr", localAddress, true);
    SocketAddressJson.writeNamedAddress(out, "remoteAddr", remoteAddress, false);
    out.write("}");
  }

  public int getLocalPort() {
    return localPort;
  }

  public InetSocketAddress getLocalAddress() {
    return localAddress;
  }

  public InetSocketAddress getRemoteAddress() {
    return remoteAddress;
  }

  /**
   * equals and hashCode use the same three fields, and a null address matches only another null,
   * so equal requests always hash alike.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + localPort;
    result = prime * result + ((localAddress == null) ? 0 : localAddress.hashCode());
    result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    AcceptedSocketRequest other = (AcceptedSocketRequest) obj;
    if (localPort != other.localPort) return false;
    if (localAddress == null) {
      if (other.localAddress != null) return false;
    } else if (!localAddress.equals(other.localAddress)) return false;
    if (remoteAddress == null) {
      if (other.remoteAddress != null) return false;
    } else if (!remoteAddress.equals(other.remoteAddress)) return false;
    return true;
  }
}
