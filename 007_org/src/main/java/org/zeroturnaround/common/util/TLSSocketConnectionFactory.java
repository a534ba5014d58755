package org.zeroturnaround.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets have every TLS protocol that the JVM supports enabled, also
 * on JVMs that enable only the older ones by default.
 */
public class TLSSocketConnectionFactory extends SSLSocketFactory {

  private static final String[] TLS_PROTOCOLS = { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" };

  private final SSLSocketFactory delegate;

  public TLSSocketConnectionFactory() throws GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, null, null);
    this.delegate = context.getSocketFactory();
  }

  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return enableTls(delegate.createSocket(s, host, port, autoClose));
  }

  public Socket createSocket() throws IOException {
    return enableTls(delegate.createSocket());
  }

  public Socket createSocket(String host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return enableTls(delegate.createSocket(host, port, localHost, localPort));
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enableTls(delegate.createSocket(address, port, localAddress, localPort));
  }

  private static Socket enableTls(Socket socket) {
    if (socket instanceof SSLSocket) {
      SSLSocket sslSocket = (SSLSocket) socket;
      List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
      List<String> enabled = new ArrayList<String>();
      for (String protocol : TLS_PROTOCOLS) {
        if (supported.contains(protocol))
          enabled.add(protocol);
      }
      if (!enabled.isEmpty())
        sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
    }
    return socket;
  }
}
