/*
 * Socket factory for the https scheme. It opens SSL sockets from one SSLContext per instance,
 * created lazily, whose only trust manager is a SignedTrustManager over the default trust store.
 * createSocketWithTimeout binds to the given local address and connects within the configured
 * connection timeout, or creates a connected socket directly when the timeout is zero. Any failure
 * while building the context surfaces as LicenseException. All instances compare equal and share
 * one hash code, so schemes built with fresh instances count as the same factory.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.javarebel.SocketConfigException;
import com.talnolio.javarebel.LicenseException;
import com.talnolio.javarebel.SocketOptions;
import com.talnolio.javarebel.SocketFactoryBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslSocketFactory implements SocketFactoryBase {

  private SSLContext sslContext = null;
  
  private static SSLContext createSslContext() {
    try {
      SSLContext ctx = SSLContext.getInstance("SSL");
      // Null key managers and a null random source let the platform use its defaults for both.
      ctx.init(null, new TrustManager[] {new SignedTrustManager(null)}, null);
      return ctx;
    } catch (Exception e) {
      throw new LicenseException(e.toString());
    }
  }
  
  private SSLContext getSslContext() {
    // Built on first use and then cached in this instance.
    if (sslContext == null) {
      sslContext = createSslContext();
    }
    return sslContext;
  }

  public Socket createSocket3(String host, int port, InetAddress clientHost, int clientPort)
      throws IOException, UnknownHostException {
    return getSslContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
  }
  
  public Socket createSocketWithTimeout(String host, int port, InetAddress localAddress, int localPort, SocketOptions params) 
      throws IOException, UnknownHostException, SocketConfigException {
    if (params == null) {
      throw new IllegalArgumentException("Parameters may not be null");
    }
    int timeout = params.getConnectionTimeout();
    SocketFactory socketfactory = getSslContext().getSocketFactory();
    // A timeout of 0 means no connect timeout, so the direct createSocket, which connects at once,
    // is used. Otherwise an unconnected socket is bound to the local address and connect is
    // limited to timeout milliseconds.
    if (timeout == 0) {
      return socketfactory.createSocket(host, port, localAddress, localPort);
    } else {
      Socket socket = socketfactory.createSocket();
      InetSocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
      InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
      socket.bind(localaddr);
      socket.connect(remoteaddr, timeout);
      return socket;
    }
  }
  
  public boolean equals(Object obj) {
      // Equality depends on the class alone, matching hashCode below.
      return ((obj != null) && obj.getClass().equals(SslSocketFactory.class));
  }

  public int hashCode() {
      return SslSocketFactory.class.hashCode();
  }
}
