/*
 * Runs a small HTTP listener on the loopback address that accepts one connection at a time, reads
 * the request body, turns it into an IDE message and hands it to the shared NotificationProtocol
 * tagged with this server's id, then answers with a bare 200 status. getInstance caches one server
 * per id. start queues the accept loop on a single-thread executor, which binds the socket and
 * publishes the port. stop ends the loop by clearing the run flag and closing the socket.
 * Listeners are static, so every instance delivers to the same set.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class NotificationServer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationServer.class);
  private static final int DEFAULT_NOTIFICATION_PORT = 17434;
  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";
  
  /**
   * Cache of servers by id; getInstance adds entries and stop removes them, so a stopped id gets a
   * fresh server on the next lookup.
   */
  private static Map<String, NotificationServer> instances = new HashMap<>();
  /**
   * Shared by all instances: addListener and removeListener change it for every server, and each
   * delivered message carries the sending server's id.
   */
  private static NotificationProtocol protocol = new NotificationProtocol();
  
  private String serverId;
  private ExecutorService executor;
  private ServerSocket serverSocket;
  
  /**
   * Written by the executor thread and read by callers of stop and getNotificationUrl, hence
   * volatile; port stays 0 until a socket is bound and is reset to 0 when binding fails.
   */
  private volatile boolean run = true;
  private volatile int port = 0;
  
  private NotificationServer(String serverId) {
    this.serverId = serverId;
    // One thread runs the accept loop and also handles each connection, so connections are served
    // strictly one after another.
    this.executor = ExecutorUtil.newSingleThreadExecutor(threadName(serverId));
  }

  private static String threadName(String serverId) {
    // For id "a%b" this yields "rebel-notificationServer-ab-%d", leaving the trailing %d as the
    // only format specifier.
    return "rebel-notificationServer-" + sanitizeServerId(serverId) + "-%d";
  }

  /**
   * Removes '%' character because it will be interpreted as format specifier
   */
  private static String sanitizeServerId(String id) {
    return id.replace("%", "");
  }

  public synchronized static NotificationServer getInstance() {
    return getInstance("singleton");
  }
  
  /**
   * Returns the cached server for the id or creates and registers a new one; a new server is not
   * started here.
   */
  public synchronized static NotificationServer getInstance(String serverId) {
    if (instances.containsKey(serverId)) {
      return instances.get(serverId);
    }
    NotificationServer newServer = new NotificationServer(serverId);
    instances.put(serverId, newServer);
    return newServer;
  }
  
  public void start() {
    log.debug("NotificationServer start");
    run = true;
    executor.execute(getRunnable());
  }
  
  public void stop() {
    log.debug("NotificationServer stop on port {}", port);
    // run is cleared before the socket is closed, so the SocketException this causes in the
    // blocked accept ends the loop without being logged as an error.
    if (run) {
      instances.remove(serverId);
      run = false;
      // shutdown does not interrupt the running loop; closing the socket below is what wakes it.
      executor.shutdown();
      try {
        if (serverSocket != null) {
          serverSocket.close();
        }
        serverSocket = null;
      } catch (IOException e) {
        log.debug(e);
      }
    }
  }

  @Nullable
  public String getNotificationUrl() {
    return port > 0 ? "http://localhost:"+Integer.toString(port) : null;
  }
  
  private Runnable getRunnable() {
    return new Runnable() {

      public void run() {
        final ServerSocket socket;
        try {
          // A configured port is bound exactly or the loop gives up; 0 means try the default port
          // first, then any free one.
          port = getUserConfiguredPort();
          if (port == 0) {
            socket = findOpenSocket();
          } else {
            socket = createServerSocket(port);
          }

          // Replaces the requested value with the real one, which matters when port 0 let the
          // system choose.
          port = socket.getLocalPort();
          log.info("Using socket: {} for notification server.", socket);
        } catch (Exception e) {
          log.error("Couldn't listen on port {}", port, e);
          port = 0;
          run = false;
          return;
        } // if there's an exception, just complain using the logger
        serverSocket = socket;
        while (run && !Thread.currentThread().isInterrupted()) {
          Socket clientSocket;
          try {
            clientSocket = socket.accept();
            log.debug("NotificationServer got connection");
          } catch (SocketException e) {
            if (run) {
              log.info("Notification server socket interrupted: " + e.getMessage());
              log.error(e);
            }
            break;
          } catch (IOException e) {
            log.error(e);
            continue;
          }
          
          try {
            // A failure in one exchange is logged and does not stop the loop.
            communicate(clientSocket);
          } catch (Exception e) {
            log.error(e);
          }
        }
        log.debug("NotificationServer shutting down. port {}", port);
        try {
          socket.close();
        } catch (IOException e) {
          log.debug(e);
        }
      }
    };
  }

  @NotNull
  private static ServerSocket findOpenSocket() throws IOException {
    ServerSocket result = getSocketWithDefaultPort();
    if (result == null) {
      // Port 0 asks the system for any free ephemeral port.
      result = createServerSocket(0);
    }
    return result;
  }

  @Nullable
  private static ServerSocket getSocketWithDefaultPort() {
    try {
      return createServerSocket(DEFAULT_NOTIFICATION_PORT);
    } catch (IOException e) {
      // the default port is probably taken; the caller falls back to a different one
      log.debug("Socket create failed on port: {}. Error: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    } catch (Exception e) {
      log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    }
    return null;
  }

  @NotNull
  private static ServerSocket createServerSocket(int port) throws IOException {
    // Binding to the loopback address means only connections from the same host are accepted.
    return new ServerSocket(port, 50 /* backlog (max. number of pending connections)*/ , getBindAddress());
  }

  private int getUserConfiguredPort() {
    try {
      String notificationUrl = RebelConf.getProperty("rebel.notification.url");
      if (notificationUrl == null) {
        return 0;
      }
      URI uri = new URI(notificationUrl);
      int port = uri.getPort();
      if (port <= 0) {
        return 0;
      }
      return port;
    } catch (Exception e) {
      log.error(e);
      return 0;
    }
  }

  @NotNull
  private static InetAddress getBindAddress() {
    try {
      // A null host name resolves to the loopback address.
      return InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      // fall back to a hardcoded loopback address
      try {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
      } catch (UnknownHostException never) {
        throw new IllegalStateException(never);
      }
    }
  }

  /**
   * The finally block closes both streams and the socket even when parsing or delivery throws, in
   * which case no reply is sent.
   */
  private void communicate(@NotNull Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

      String post = readData(in);
      log.debug("NotificationServer received ["+post+"]");
      protocol.send(NotificationMessageParser.toIdeMessage(post), serverId);
      respond(out);
    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    // Status line plus the blank line ending the headers, with no body; the flush is needed
    // because PrintWriter auto-flush only applies to println, printf and format.
    out.write("HTTP/1.0 200 OK\r\n\r\n");
    out.flush();
  }

  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      // Any line starting with content-length, in any case, sets the body size; all non-digits are
      // stripped, so "Content-Length: 42" yields 42.
      if (inputLine.toLowerCase().startsWith("content-length")) {
        try {
          content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
        } catch (NumberFormatException e) {
          throw new IOException("Invalid Content-Length header: " + inputLine, e);
        }
      }
      //assume to find the content separated by the header with an empty line
      if (!inputLine.matches(".*[\\p{Alnum}].*")) {
        // A line with no letters or digits, such as the empty line after the headers, marks the
        // body start. Characters are then read until the body's byte length in the default charset
        // reaches the declared length or the stream ends. Without a Content-Length header, content
        // stays 0 and the body is empty.
        while (post.toString().getBytes().length < content) {
          int ch = in.read();
          if (ch == -1) {
            break;
          }
          post.append((char) ch);
        }
        break;
      }
    }
    return post.toString();
  }

  public static void addListener(NotificationListener listener) {
    protocol.addListener(listener);
  }

  public static void removeListener(NotificationListener listener) {
    protocol.removeListener(listener);
  }
}
