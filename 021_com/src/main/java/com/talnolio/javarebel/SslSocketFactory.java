/*
 * Socket factory that builds SSL sockets from the JVM's default SSLSocketFactory, kept as one
 * shared instance. createSocket2 reads the connection timeout; zero connects without one,
 * otherwise SocketCreator is tried, then TimeoutSocketFactory if it gives null. All instances
 * compare equal.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SslSocketFactory wraps the default javax.net.ssl.SSLSocketFactory and
 * supports a connect timeout taken from the connection parameters.
 */
public final class SslSocketFactory implements HttpSocketFactory {

  private static final SslSocketFactory instance = new SslSocketFactory();

  static SslSocketFactory getInstance() {
    return instance;
  }

  public Socket createSocket3(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    javax.net.SocketFactory factory = javax.net.ssl.SSLSocketFactory.getDefault();
    return factory.createSocket( host, port, localAddress, localPort );
  }

  public Socket createSocket2(final String host, final int port, final InetAddress localAddress, final int localPort, final DefaultExtension params) throws IOException {
    if( params == null ) {
      throw new IllegalArgumentException( "Parameters may not be null" );
    }

    // A missing parameter reads as 0, which means no connect timeout.
    final int timeout = params.getIntParameter( "http.connection.timeout", 0 );
    if( timeout == 0 ) {
      return createSocket3( host, port, localAddress, localPort );
    } else {
      Socket s = null;
      s = SocketCreator.createSocket( "javax.net.ssl.SSLSocketFactory", host, port, localAddress, localPort, timeout );
      if( s == null ) {
        // The fallback receives this factory along with the timeout.
        s = TimeoutSocketFactory.connectWithTimeout( this, host, port, localAddress, localPort, timeout );
      }
      return s;
    }
  }

  public Socket createLayeredSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
    SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    // Layers SSL over an already connected socket.
    return socketFactory.createSocket( socket, host, port, true );
  }

  public boolean equals(final Object obj) {
    // Equality and the hash depend only on the class, matching the single shared instance.
    return obj != null && obj.getClass().equals( getClass() );
  }

  public int hashCode() {
    return getClass().hashCode();
  }

}
