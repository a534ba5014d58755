package com.talnolio.jrebel.bundled.org.mortbay.jetty.bio;

import com.talnolio.javarebel.CI;
import com.talnolio.javarebel.CP;
import com.talnolio.javarebel.CS;
import com.talnolio.javarebel.DS;
import com.talnolio.javarebel.Dj;
import com.talnolio.javarebel.Du;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Socket Connector.
 * Binds to the configured address and hands each accepted socket
 * to its own connection handler.
 */
public class SocketConnector extends Dj {
  protected ServerSocket serverSocket;

  protected Set connections;

  // the underlying server socket
  public Object a_4() {
    return this.serverSocket;
  }

  // opens the server socket unless it is already open
  public void e() throws IOException {
    // A new socket is made only if none exists or the old one is closed, so repeated calls keep an
    // open socket.
    if (this.serverSocket == null || this.serverSocket.isClosed()) {
      this.serverSocket = createServerSocket(a_9(), d_2(), g());
    }

    this.serverSocket.setReuseAddress(e_5());
  }

  protected ServerSocket createServerSocket(String address, int port, int backlog) throws IOException {
    // A null address binds on all local interfaces; otherwise the name is resolved first, which
    // can throw UnknownHostException.
    return (address == null) ?
      new ServerSocket(port, backlog) :
      new ServerSocket(port, backlog, InetAddress.getByName(address));
  }

  // closes the server socket
  public void f() throws IOException {
    if(this.serverSocket != null) {
      this.serverSocket.close();
    }

    // Nulling the field lets e() open a new socket and makes i() return -1; it is not reached if
    // close throws.
    this.serverSocket = null;
  }

  // accepts one socket and dispatches a handler for it
  public void b_4(int acceptorID) throws IOException, InterruptedException {
    // Blocks until a client connects.
    Socket socket = this.serverSocket.accept();
    a(socket);
    new a(this, socket).d_2();
  }

  protected Du a_10(CS endpoint) {
    return new Du(this, endpoint, a_2());
  }

  protected CI b(int size) {
    return new CP(size);
  }

  public void a(CS endpoint, DS request) throws IOException {
    a connection = (a)endpoint;
    // setSoTimeout runs only when the connection's stored value differs from a_11, not on every
    // request.
    if (connection.a_7 != a_11) {
      connection.a_7 = a_11;
      ((Socket)endpoint.a_5()).setSoTimeout(a_11); // reset timeout
    }
    super.a(endpoint, request);
  }

  // local port of the open server socket, or -1
  public int i()
  {
    if (this.serverSocket == null || this.serverSocket.isClosed())
      return -1;
    return this.serverSocket.getLocalPort();
  }

  protected void a_7() throws Exception {
    // Created before calling super, so the set exists when super.a_7() proceeds.
    this.connections = new HashSet();
    super.a_7();
  }

  protected void b_3() throws Exception {
    super.b_3();
    Set set;
    // The set is copied under its lock and b() is called outside it. Iteration then holds no lock
    // and does not fail if the set changes meanwhile.
    synchronized (this.connections)
    {
      set = new HashSet(this.connections);
    }
    for (Iterator it = set.iterator(); it.hasNext(); ) { a connection = (a)it.next();
      connection.b();
    }
  }

  // let connection handlers reach the inherited protected callbacks
  static void connectionOpened(SocketConnector connector, Du connection) {
    connector.a(connection);
  }

  static void connectionClosed(SocketConnector connector, Du connection) {
    connector.b(connection);
  }
}
