/*
 * Runs a small local HTTP-style listener, one per serverId, that feeds each request body to its
 * own NotificationProtocol. getInstance keeps a registry keyed by serverId. start submits an
 * accept loop to a single-thread executor; the loop binds on the loopback address to the port from
 * rebel.notification.url, or else the default port, or else any free port. Each connection is
 * handled on that same thread: read headers and body, process them, reply 200 and close. stop
 * clears run, removes the instance from the registry, shuts down the executor and closes the
 * socket to end the blocking accept.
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

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class NotificationServer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationServer.class);

  private static final int DEFAULT_NOTIFICATION_PORT = 17434;

  private static Map<String, NotificationServer> instances = new HashMap<String, NotificationServer>();

  private String serverId;
  private NotificationProtocol protocol;
  private ExecutorService executor;
  private ServerSocket serverSocket;
  /**
   * Volatile because stop writes these on the caller's thread while the accept loop reads them.
   */
  private volatile boolean run = true;
  /**
   * Stays 0 until a socket is bound, and is reset to 0 after a bind failure; getNotificationUrl
   * returns null while it is 0.
   */
  private volatile int port = 0;

  private NotificationServer(String serverId) {
    this.serverId = serverId;
    this.protocol = new NotificationProtocol(serverId);
    // One thread, so connections are handled strictly one at a time.
    this.executor = ExecutorUtil.newSingleThreadExecutor("rebel-notificationServer-" + serverId + "-%d");
  }

  /**
   * Returns the default instance of the notification server.
   *
   * @return An instance of the notification server.
   */
  public static synchronized NotificationServer getInstance() {
    return getInstance("singleton");
  }

  /**
   * The same id returns the same object until stop removes it from the registry; after that a new
   * server is created.
   */
  public static synchronized NotificationServer getInstance(String serverId) {
    if (instances.containsKey(serverId)) {
      return instances.get(serverId);
    }
    NotificationServer newServer = new NotificationServer(serverId);
    instances.put(serverId, newServer);
    return newServer;
  }

  /**
   * Starts listening for notifications in the background.
   */
  public void start() {
    log.debug("NotificationServer start");
    // Set before the task is submitted so the loop's first check passes.
    run = true;
    executor.execute(getRunnable());
  }

  /**
   * Stops the server and closes its socket.
   */
  public void stop() {
    log.debug("NotificationServer stop on port {}", port);
    // Only the first call while running does work; a repeated call sees run as false.
    if (run) {
      instances.remove(serverId);
      run = false;
      executor.shutdown();
      try {
        if (serverSocket != null) {
          // Closing the socket makes a blocked accept throw SocketException, which ends the loop.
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
    return (port > 0) ? "http://localhost:" + Integer.toString(port) : null;
  }

  private Runnable getRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        ServerSocket socket;
        try {
          // Briefly holds the configured value so that the failure log shows the port that was
          // tried.
          port = getUserConfiguredPort();
          if (port == 0) {
            socket = findOpenSocket();
          } else {
            socket = createServerSocket(port);
          }
          // When bound to port 0 the OS picks a port, so the real one is read back here.
          port = socket.getLocalPort();
          log.info("Using socket: {} for notification server.", socket);
        } catch (Exception e) {
          log.error("Couldn't listen on port {}", port, e);
          // After a failed bind the URL becomes null and the loop never starts.
          port = 0;
          run = false;
          return;
        }

        // Published so that stop can close it.
        serverSocket = socket;
        while (run && (!Thread.currentThread().isInterrupted())) {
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
          // A failure while handling one request does not stop the server.
          try {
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
    // Tries the default port first and falls back to an OS-chosen free port.
    ServerSocket result = getSocketWithDefaultPort();
    if (result == null) {
      result = createServerSocket(0);
    }
    return result;
  }

  @Nullable
  private static ServerSocket getSocketWithDefaultPort() {
    try {
      return createServerSocket(DEFAULT_NOTIFICATION_PORT);
    } catch (IOException e) {
      log.debug("Socket create failed on port: {}. Error: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    } catch (Exception e) {
      log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    }
    return null;
  }

  @NotNull
  private static ServerSocket createServerSocket(int port) throws IOException {
    // Backlog of 50, bound to the loopback address so only local clients can connect.
    return new ServerSocket(port, 50, getBindAddress());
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
      // getByName(null) returns the loopback address.
      return InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      try {
        return InetAddress.getByAddress(new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 1});
      } catch (UnknownHostException never) {
        // getByAddress only throws for an array of the wrong length, so this cannot be reached
        // with four bytes.
        throw new IllegalStateException(never);
      }
    }
  }

  /**
   * Streams and the socket are closed in finally even when processing throws.
   */
  private void communicate(@NotNull Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(
          new InputStreamReader(clientSocket.getInputStream()));
      String post = readData(in);
      log.debug("NotificationServer received [" + post + "]");
      protocol.processInput(post);
      // The reply is sent only after processing, so the client waits for listeners and
      // notification dispatch to finish.
      respond(out);
    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    // Only a status line and a blank line, with no headers or body.
    out.write("HTTP/1.0 200 OK\r\n\r\n");
    out.flush();
  }

  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      if (inputLine.toLowerCase().startsWith("content-length")) {
        // Strips every non-digit from the header line, e.g. "Content-Length: 42" gives 42.
        content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
      }
      // Skip header lines; the first line without letters or digits ends the headers
      if (inputLine.matches(".*[\\p{Alnum}].*"))
        continue;
      else {
        // Reads the body one char at a time until its byte count in the default charset reaches
        // the content length or the stream ends. Without a Content-Length header, content stays 0
        // and the body is empty.
        while (post.toString().getBytes().length < content) {
          int c = in.read();
          if (c < 0)
            break;
          post.append((char) c);
        }
        break;
      }
    }
    return post.toString();
  }

  /** Runs the listener on each agent notification of its type. */
  public static void addListener(NotificationListener listener) {
    NotificationProtocol.addListener(listener);
  }

  public static void removeListener(NotificationListener listener) {
    NotificationProtocol.removeListener(listener);
  }
}
