/*
 * A per-project component that listens on the loopback interface with a minimal HTTP-style server
 * and passes each request body to a NotificationProtocol. initComponent creates the executor and
 * protocol, projectOpened starts the listener thread, and projectClosed stops the loop and closes
 * the socket. The port comes from the rebel.notification.url property, or an ephemeral port is
 * chosen, and getPort publishes it. Requests are handled one at a time on the single thread: read
 * the headers and body, process them, reply with a bare 200 status line, then close the
 * connection.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class NotificationServer implements ProjectComponent {

  private Log log = LoggerManager.getInstance().getLogger("Notifications");

  private NotificationProtocol protocol;

  private Project project;

  private Executor executor;

  private ServerSocket serverSocket = null;

  /**
   * Cleared by projectClosed or by a failed bind. It is checked before each accept.
   */
  private volatile boolean run = true;

  /**
   * Stays 0 until the socket is bound and is reset to 0 on failure, so getPort returning 0 means
   * there is no listener.
   */
  private volatile int port = 0;

  public NotificationServer(Project project) {
    this.project = project;
  }

  private Runnable getRunnable() {
    return new Runnable() {
      public void run() {
        try {
          port = getPortIfDefined();
          // A backlog of 0 leaves the queue length to ServerSocket's default. Port 0 asks the
          // system for a free port, which is read back below.
          serverSocket = new ServerSocket(port, 0, InetAddress.getByName(null));
          if (port == 0) {
            port = serverSocket.getLocalPort();
          }
          log.log("Using port " + port + " for notification server.");
        } catch (Exception e) {
          log.error("Couldn't listen on port " + port + ". Cause:");
          log.error(e);
          port = 0;
          run = false;
        }
        // After a failed bind, run is already false, so the loop body never touches serverSocket.
        while (run) {
          Socket clientSocket = null;
          try {
            // Closing the socket in projectClosed makes accept throw SocketException, and the loop
            // then re-checks run and exits. Other IO errors are logged, and the next connection is
            // accepted.
            clientSocket = serverSocket.accept();
          } catch (SocketException e) {
            log.log("Notification server socket interrupted: " + e.getMessage());
            continue;
          } catch (IOException e) {
            log.error(e);
            continue;
          }
          try {
            // A failing request is logged and does not stop the server.
            communicate(clientSocket);
          } catch (Exception e) {
            log.error(e);
          }
        }
      }
    };
  }

  /**
   * Only the URL's port is used. A missing property, a URL without a port (where getPort gives -1)
   * or a parse error all yield 0.
   */
  private int getPortIfDefined() {
    try {
      String notString = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if (notString == null) return 0;
      URI uri = new URI(notString);
      int port = uri.getPort();
      if (port <= 0) {
        return 0;
      } else {
        return port;
      }
    } catch (Exception e) {
      log.error(e);
      return 0;
    }
  }

  private void communicate(Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      String post = readData(in);
      protocol.processInput(post);
      respond(out);
    } finally {
      if (out != null) out.close();
      if (in != null) in.close();
      // Closing the socket ends the reply, so the client receives only the status line with no
      // headers.
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    out.write("HTTP/1.1 200 OK\n");
    out.flush();
  }

  /**
   * Reads header lines until one has no letter or digit (the blank separator), then reads
   * Content-Length bytes. "Content-Length: 42" keeps only the digits, giving 42. With no such
   * header the body is empty, and end of stream stops early.
   */
  private String readData(BufferedReader in) throws IOException {
    String inputLine;
    StringBuilder post = new StringBuilder();
    boolean read = false;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      if (!read && inputLine.toLowerCase().startsWith("content-length")) {
        content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
      }
      if (!inputLine.matches(".*[\\p{Alnum}].*")) {
        while (post.toString().getBytes().length < content) {
          int c = in.read();
          if (c == -1) {
            break;
          }
          post.append(Character.toChars(c));
        }
        break;
      }
    }
    return post.toString();
  }


  /**
   * initComponent must run first, because it creates the executor.
   */
  public void projectOpened() {
    executor.execute(getRunnable());
  }

  public void projectClosed() {
    // Setting run to false and closing the socket unblocks accept, so the listener thread can
    // leave its loop.
    protocol = null;
    project = null;
    run = false;
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException ignored) {
      // Do nothing
    }
  }

  public void initComponent() {
    executor = Executors.newSingleThreadExecutor();
    protocol = new NotificationProtocol(project);
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "NotificiationServer";
  }

  public int getPort() {
    return port;
  }
}
