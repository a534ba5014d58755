/*
 * Socket factory whose sockets all come from an SSLContext initialized with the single
 * TrustManager passed to the constructor, with no explicit key managers or random source. Each
 * createSocket overload and each cipher-suite query delegates to that context's own socket
 * factory. The context is built on first use and then kept for the life of this factory.
 */
package org.zeroturnaround.http.standard;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ZTSSLSocketFactory extends SSLSocketFactory {

  private SSLContext sslcontext = null;
  private final TrustManager trustManager;


  public ZTSSLSocketFactory(final TrustManager trustManager) {
    this.trustManager = trustManager;
  }


  /**
   * Builds the context on the first call and returns the cached one afterwards, so every socket
   * shares one context.
   */
  private SSLContext getSSLContext() {
    if (this.sslcontext == null) {
      this.sslcontext = createEasySSLContext();
    }
    return this.sslcontext;
  }

  /**
   * Wraps any failure, such as an unknown protocol name or an init error, in a RuntimeException,
   * so the socket methods, which declare only IOException, raise it unchecked.
   */
  private SSLContext createEasySSLContext() {
    try {
      // Requests the protocol named "SSL", with the supplied trust manager as the context's only
      // one.
      SSLContext context = SSLContext.getInstance("SSL");
      context.init(null, new TrustManager[] { trustManager}, null);
      return context;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Socket createSocket() throws IOException {
    return getSSLContext().getSocketFactory().createSocket();
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
      int localPort) throws IOException {
    return getSSLContext().getSocketFactory().createSocket(address, port, localAddress, localPort);
  }

  public Socket createSocket(InetAddress address, int port) throws IOException {
    return getSSLContext().getSocketFactory().createSocket(address, port);
  }

  /**
   * Layers TLS over an already connected socket; autoClose decides whether closing the TLS socket
   * also closes the underlying one.
   */
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException, UnknownHostException {
    return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return getSSLContext().getSocketFactory().createSocket(host, port);
  }

  /**
   * Querying cipher suites also forces the context to be created.
   */
  public String[] getDefaultCipherSuites() {
    return getSSLContext().getSocketFactory().getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return getSSLContext().getSocketFactory().getSupportedCipherSuites();
  }

}
