package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates a SSL TCP socket.
 */
public class SslSocketCreator implements ProxiedSocketFactory {

  /**
   * One shared instance. The class keeps no state, so equals and hashCode treat every instance of
   * it alike.
   */
  private static final SslSocketCreator instance = new SslSocketCreator();

  static SslSocketCreator getInstance() {
    return instance;
  }

  /**
   * Creates a SSL socket connected to the given host and port, bound to the
   * given local address and port.
   * 
   * @see ProxiedSocketFactory#createSocket3(String, int, InetAddress, int)
   * @return Socket created.
   * @throws IOException Connection failed.
   * @throws UnknownHostException Host unknown.
   */
  public Socket createSocket3(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
    // SocketFactory already declares this four-argument overload, so no cast is needed here.
    return SSLSocketFactory.getDefault().createSocket(host, port, localAddr, localPort);
  }

  /**
   * Creates a SSL socket, applying the connection timeout of the given
   * config when it is not zero.
   * 
   * @see ProxiedSocketFactory#createSocket2(String, int, InetAddress, int,
   *      SocketConfig)
   * @return Socket created.
   * @throws IOException Connection failed.
   * @throws UnknownHostException Host unknown.
   */
  public Socket createSocket2(String host, int port, InetAddress localAddr, int localPort, SocketConfig socketConfig) throws IOException,
      UnknownHostException, RebelIOException {
    // A null config is rejected before any connection attempt is made.
    if (socketConfig == null) {
      throw new IllegalArgumentException("Parameters may not be null");
    }
    Socket socket = null;
    int timeout = socketConfig.getConnectionTimeout();
    // A timeout of zero means no connection timeout, so the plain factory call is used.
    if (timeout == 0) {
      socket = createSocket3(host, port, localAddr, localPort);
    } else {
      socket = SocketLoader.loadSocket("javax.net.ssl.SSLSocketFactory", host, port, localAddr, localPort, timeout);
      // A null result means SocketLoader gave no socket, and TimedSocketConnector is tried
      // instead.
      if (socket == null) {
        socket = TimedSocketConnector.connect(this, host, port, localAddr, localPort, timeout);
      }
    }
    return socket;
  }

  /**
   * Creates a SSL socket layered over an existing socket.
   * 
   * @see ProxiedSocketFactory#createSocket4(Socket, String, int, boolean)
   * @return Socket created.
   */
  public Socket createSocket4(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException,
      UnknownHostException {
    // The cast is needed because the layered overload exists only on SSLSocketFactory.
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    return factory.createSocket(socket, host, port, autoClose);
  }

  @Override
  public boolean equals(Object o) {
    // This needs an exact class match, so a subclass instance is never equal to this one.
    return o != null && o.getClass().equals(getClass());
  }

  @Override
  public int hashCode() {
    // Hashing the class keeps this consistent with the class-based equals.
    return getClass().hashCode();
  }
}
