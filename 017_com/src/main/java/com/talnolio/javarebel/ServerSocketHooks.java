/*
 * Static callbacks called from instrumented socket code, keeping one SocketBinding per socket
 * object in SocketInfoRegistry. On bind, an address listed in SocketAddressRegistry is swapped for
 * a local IP and a free port. beforeBind and afterBind then ask DaemonClient to reserve the
 * original address and register the target, moving the binding state through 2, 3 and 4. Address
 * getters report the original source address instead of the real one, accept hooks record accepted
 * connections, and close removes the binding and notifies the daemon. Most public hooks wrap their
 * work in enterHook and exitHook, so a hook called while another runs on the same thread returns
 * its input unchanged.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ServerSocketHooks {

  private static final Logger logger = LoggerFactory.getInstance();
  /**
   * Per-thread nesting depth of hook calls as an Integer; null means no hook is running on this
   * thread.
   */
  private static final ThreadLocal reentryDepth = new ThreadLocal();


  /**
   * Its return value replaces the bind argument. A nested call returns local untouched, and
   * exitHook runs in finally even on exception, so the depth stays balanced.
   */
  public static SocketAddress transformServerSocketBindAddress(Object socket, SocketAddress local, int backlog) throws Exception {
    try {
      if (enterHook()) {
        return local;
      }
      return transformBind(socket, local, backlog);
    } finally {
      exitHook();
    }
  }

  /**
   * Redirects only addresses with a non-zero port that are present in SocketAddressRegistry; port
   * 0 and unlisted addresses come back as local. If a binding exists, found by socket or by source
   * address, its target is reused; otherwise a new target is created and stored under this socket.
   * Any failure removes the socket's binding before rethrowing.
   */
  private static SocketAddress transformBind(Object socket, SocketAddress local, int backlog) throws Exception {
    logger.trace("ServerSocket transform: " + local);
    InetSocketAddress localAddress = (InetSocketAddress) local;
    try {
      if (localAddress.getPort() != 0 && SocketAddressRegistry.containsAddress(localAddress)) {
        // Every new binding records protocol http, which beforeBind later passes to
        // DaemonClient.request.
        String protocol = "http";
        SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
        if (info == null) {
          // Falls back to a binding for the same source address held under another socket object;
          // the binding found is not stored under this socket here.
          info = SocketInfoRegistry.lookupSocketInfo(localAddress);
        }
        InetSocketAddress targetAddress = null;
        if (info != null) {
          targetAddress = info.getTargetAddress();
        }
        if (targetAddress == null) {
          // Example: a source of port 8080 becomes ol.getLocalSocketIp() plus whatever port
          // allocateFreePort got, say 54321, and the binding keeps both so getters can report 8080
          // later.
          targetAddress = new InetSocketAddress(ol.getLocalSocketIp(), allocateFreePort());
          logger.log("ServerSocket new address: " + localAddress + " -> " + targetAddress);
          info = new SocketBinding(localAddress, targetAddress, backlog, protocol);
          SocketInfoRegistry.putSocketInfo(socket, info);
        } else {
          logger.log("ServerSocket rebind, while old binding is still active " + targetAddress);
        }
        return targetAddress;
      }
      return local;
    } catch (Exception e) {
      SocketInfoRegistry.removeSocketInfo(socket);
      logger.error(e);
      throw e;
    }
  }

  /**
   * Unlike the other public hooks, this one has no reentry guard. It drops the socket's binding so
   * a failed bind leaves no mapping, and returns e for the inserted code to throw.
   */
  public static Exception doCatchException(Object socket, SocketAddress local, int backlog, Exception e) throws Exception {
    logger.trace("exception thrown while binding");
    logger.errorTrace(e);
    logger.trace("cleaning internal mappings");
    SocketInfoRegistry.removeSocketInfo(socket);
    return e;
  }


  /**
   * Guarded entry for beforeBind; a nested call on the same thread does nothing.
   */
  public static void doBeforeBind(Object socket, InetAddress addr, int port) throws Exception {
    try {
      if (enterHook()) {
        return;
      }
      beforeBind(socket, addr, port);
    } finally {
      exitHook();
    }
  }

  /**
   * Acts only on a binding still in state 1, and skips the daemon if source and target are equal.
   * Otherwise it asks DaemonClient to reserve the source address with the binding's backlog and
   * protocol. A non-null id is recorded with state 2; a null id leaves state 1 and no id.
   * Exceptions remove the binding and propagate.
   */
  private static void beforeBind(Object socket, InetAddress addr, int port) throws Exception {
    logger.log("binding: addr=" + addr + ", port=" + port);
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return;
    }
    int lastState = info.getState();
    if (lastState < 2) {
      InetSocketAddress targetAddress = info.getTargetAddress();
      InetSocketAddress localAddress = info.getSourceAddress();
      try {
        if (localAddress.equals(targetAddress)) {
          logger.log("source and target addresses are the same, not binding socket in daemon");
          return;
        }
        logger.log("ServerSocket remote bind " + localAddress + " -> " + targetAddress);
        String socketId = DaemonClient.request(localAddress, info.getBacklog(), info.getProtocol());
        if (socketId != null) {
          info.markRemotelyBound(socketId);
          logger.trace("ServerSocket remote bind successful: " + targetAddress);
        } else {
          logger.log("got null socketId, shutdown in progress?");
          return;
        }
      } catch (Exception e) {
        logger.log("got exception(" + e + "), cleaning internal mappings");
        SocketInfoRegistry.removeSocketInfo(socket);
        throw e;
      }
    }
  }


  /**
   * Guarded entry for afterBind; a nested call on the same thread does nothing.
   */
  public static void doAfterBind(Object socket) throws Exception {
    try {
      if (enterHook()) {
        return;
      }
      afterBind(socket);
    } finally {
      exitHook();
    }
  }

  /**
   * Marks the binding state 3 whether or not beforeBind reached state 2. claimSocketInfo then
   * removes other sockets' bindings for the same source address. Without a daemon socket id it
   * stops at state 3; otherwise it registers a socket URI for the target and moves to state 4.
   */
  private static void afterBind(Object socket) throws Exception {
    logger.log("ServerSocket after local bind " + socket);
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return;
    }
    info.markLocallyBound();
    SocketInfoRegistry.claimSocketInfo(info.getSourceAddress(), socket);

    if (info.getState() < 4) {
      InetSocketAddress targetAddress = info.getTargetAddress();
      try {
        logger.trace("ServerSocket after bind " + targetAddress);
        String socketId = info.getSocketId();
        if (socketId != null) {
          // The URI is built from the target address, for example port 54321 with the host part
          // from getHostName, which may do a reverse DNS lookup.
          DaemonClient.registerUri(socketId, toSocketUri(targetAddress));
        } else {
          return;
        }
        info.markRemotelyActivated();
      } catch (Exception e) {
        SocketInfoRegistry.removeSocketInfo(socket);
        logger.error(e);
        throw e;
      }
    }
  }


  /**
   * Returns the binding's original source port instead of the redirected one, so callers see the
   * port they asked for. -1, which ServerSocket uses for an unbound socket, passes through, as do
   * sockets without a binding or without a source address.
   */
  public static int onGetLocalPort(Object socket, int port) {
    try {
      if (enterHook()) {
        return port;
      }
      return resolveLocalPort(socket, port);
    } finally {
      exitHook();
    }
  }

  private static int resolveLocalPort(Object socket, int port) {
    if (port == -1) return port;
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return port;
    }
    InetSocketAddress localAddress = info.getSourceAddress();
    if (localAddress == null) {
      logger.log("could not find source address, not returning the original source port");
      return port;
    }
    return localAddress.getPort();
  }

  public static InetAddress onGetLocalInetAddress(Object socket, InetAddress addr) {
    try {
      if (enterHook()) {
        return addr;
      }
      return resolveLocalInetAddress(socket, addr);
    } finally {
      exitHook();
    }
  }

  /**
   * Same lookup as resolveLocalPort but for the IP: null passes through, and a socket with a
   * binding reports the source address's InetAddress.
   */
  private static InetAddress resolveLocalInetAddress(Object socket, InetAddress addr) {
    if (addr == null) return addr;
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return addr;
    }
    InetSocketAddress localAddress = info.getSourceAddress();
    if (localAddress == null) {
      logger.log("could not find source address, not returning the original source host/ip");
      return addr;
    }
    return localAddress.getAddress();
  }

  public static SocketAddress onGetLocalAddress(Object socket, SocketAddress local) {
    try {
      if (enterHook()) {
        return local;
      }
      return resolveLocalAddress(socket, local);
    } finally {
      exitHook();
    }
  }

  /**
   * Returns the whole source InetSocketAddress in place of the real local address; the
   * localAddress hook that ServerSocketBindProcessor inserts leads here.
   */
  private static SocketAddress resolveLocalAddress(Object socket, SocketAddress local) {
    if (local == null) return local;
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return local;
    }
    InetSocketAddress localAddress = info.getSourceAddress();
    if (localAddress == null) {
      logger.log("could not find source address, not returning the original source host/ip");
      return local;
    }
    return localAddress;
  }


  public static Socket onAcceptSocket(Object socket, Socket acceptedSocket) throws Exception {
    try {
      if (enterHook()) {
        return acceptedSocket;
      }
      return registerAcceptedSocket(socket, acceptedSocket);
    } finally {
      exitHook();
    }
  }

  /**
   * Looks up the server socket's binding only to decide whether to register the accepted socket.
   * With a binding, getAcceptedSocketInfo records it in the accepted-connection registry and the
   * result is only logged. The accepted socket is returned unchanged on every path.
   */
  private static Socket registerAcceptedSocket(Object socket, Socket acceptedSocket) throws Exception {

    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    logger.trace("ServerSocket acceptSocket " + socket + ", acceptedSocket=" + acceptedSocket + ", socketInfo=" + info);
    if (info == null) {
      return acceptedSocket;
    }
    SocketAddressPair acceptSocketInfo = SocketInfoRegistry.getAcceptedSocketInfo(acceptedSocket);
    logger.trace("ServerSocket acceptSocket registered " + socket + ", acceptedSocket=" + acceptedSocket + ", socketInfo=" + info + ", acceptedSocketInfo=" + acceptSocketInfo);
    return acceptedSocket;
  }

  public static SocketChannel onAcceptChannel(Object socket, SocketChannel acceptedSocket) throws Exception {
    try {
      if (enterHook()) {
        return acceptedSocket;
      }
      return registerAcceptedChannel(socket, acceptedSocket);
    } finally {
      exitHook();
    }
  }

  /**
   * Channel counterpart of registerAcceptedSocket, reached from the accept hook that
   * ServerSocketBindProcessor inserts; the channel is returned unchanged.
   */
  private static SocketChannel registerAcceptedChannel(Object socket, SocketChannel acceptedSocket) throws Exception {

    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    logger.trace("ServerSocket acceptChannel " + socket + ", acceptedSocket=" + acceptedSocket + ", socketInfo=" + info);
    if (info == null) {
      return acceptedSocket;
    }
    SocketAddressPair acceptSocketInfo = SocketInfoRegistry.getAcceptedChannelInfo(acceptedSocket);
    logger.trace("ServerSocket acceptChannel registered " + socket + ", acceptedSocket=" + acceptedSocket + ", socketInfo=" + info + ", acceptedSocketInfo=" + acceptSocketInfo);
    return acceptedSocket;
  }

  public static void onClose(Object socket) throws Exception {
    try {
      if (enterHook()) {
        return;
      }
      handleClose(socket);
    } finally {
      exitHook();
    }
  }

  /**
   * Reads the socket id before removing the binding, because the daemon notice still needs it
   * after the mapping is gone. A binding never reserved remotely has a null id and gets no notice.
   */
  private static void handleClose(Object socket) throws Exception {
    logger.log("ServerSocket close " + socket);
    SocketBinding info = SocketInfoRegistry.getSocketInfo(socket);
    if (info == null) {
      return;
    }
    final InetSocketAddress targetAddress = info.getTargetAddress();
    logger.trace("ServerSocket close " + targetAddress);
    String socketId = info.getSocketId();
    SocketInfoRegistry.removeSocketInfo(socket);
    if (socketId != null) {
      DaemonClient.sendNotice(socketId);
    }
  }

  /**
   * Builds a URI with scheme socket, the host name and the port, and no path, query or fragment;
   * the checked URISyntaxException is rethrown unchecked.
   */
  private static URI toSocketUri(InetSocketAddress addr) {
    try {
      return new URI("socket", null, addr.getHostName(), addr.getPort(), null, null, null);
    } catch (URISyntaxException e) {
      throw new RuntimeException("should never happen", e);
    }
  }

  /**
   * Binds a ServerSocket to port 0 so the operating system picks a free port, reads the port, and
   * closes the socket in finally. The port is only known to be free at that moment, and another
   * bind may take it before the redirected bind runs.
   */
  private static int allocateFreePort() throws IOException {
    ServerSocket ss = null;
    try {
      ss = new ServerSocket(0);
      return ss.getLocalPort();
    } finally {
      if (ss != null) {
        ss.close();
      }
    }
  }

  //supporting methods

  private static boolean enterHook() {
    // Returns false for the outermost hook on a thread and true when one is already running, but
    // increments the depth either way, so every call needs a matching exitHook. Example: the outer
    // call sets 1 and returns false, and a nested call sets 2 and returns true.
    boolean reentry = true;
    Integer reentryCounter = (Integer) reentryDepth.get();
    if (reentryCounter == null) {
      reentry = false;
      reentryCounter = new Integer(1);
    } else {
      reentryCounter = new Integer(reentryCounter.intValue() + 1);
    }
    reentryDepth.set(reentryCounter);
    return reentry;
  }

  /**
   * Decrements the depth and clears the ThreadLocal at 0, so the next hook on this thread counts
   * as outermost again; a missing counter is ignored.
   */
  private static void exitHook() {
    Integer i = (Integer) reentryDepth.get();
    if (i != null) {
      i = new Integer(i.intValue() - 1);
      if (i.intValue() == 0) {
        reentryDepth.set(null);
      } else {
        reentryDepth.set(i);
      }
    }
  }


}
