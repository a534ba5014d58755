/*
 * Runs a small socket listener for one project. It accepts one connection at a time, reads an
 * HTTP-style request body, hands the body to NotificationProtocol and answers with a bare 200
 * status line. initComponent must run before projectOpened, because it creates the executor and
 * the protocol that the listening loop uses. The port comes from the rebel.notification.url
 * property when that URL carries one; otherwise the system picks a free port, and getPort reports
 * 0 after a failed bind. projectClosed stops the loop by clearing the run flag and closing the
 * server socket, which breaks the blocked accept.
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
   * Read by the listening thread and cleared by projectClosed or by a failed bind; volatile so
   * that the loop sees the change from another thread.
   */
  private volatile boolean run = true;
  /**
   * Written by the listening thread and read through getPort from other threads; 0 means not yet
   * bound or the bind failed.
   */
  private volatile int port = 0;

  public NotificationServer(Project aProject) {
    project = aProject;
  }

  private Runnable getRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        try {
          // A port of 0 asks ServerSocket for any free port, so the real port has to be read back
          // after binding.
          port = getPortIfDefined();
          serverSocket = new ServerSocket(port);
          if (port == 0) {
            port = serverSocket.getLocalPort();
          }
          log.log("Using port " + port + " for notification server.");
        }
        catch (Exception e) {
          log.error("Couldn't listen on port " + port + ". Cause:");
          log.error(e);
          // Reset to 0 so that getPort does not report a port that nothing is listening on, and
          // clearing run skips the accept loop.
          port = 0;
          run = false;
        }

        while (run) {
          Socket clientSocket = null;
          try {
            // Blocks until a client connects; when projectClosed closes the socket, this throws a
            // SocketException, and by then run is already false, so continue ends the loop.
            clientSocket = serverSocket.accept();
          }
          catch (SocketException e) {
            log.log("Notification server socket interrupted: " + e.getMessage());
            continue;
          }
          catch (IOException e) {
            log.error(e);
            continue;
          }

          // Each client is handled inline on this thread, so the next accept waits until this
          // exchange finishes.
          try {
            communicate(clientSocket);
          }
          catch (Exception e) {
            log.error(e);
          }
        }
      }
    };
  }

  /**
   * Returns the explicit port of the rebel.notification.url property, and 0 when the property is
   * absent or unparsable or the URL has no port. For example, a URL with port 8080 gives 8080,
   * while one without a port makes getPort return -1, so this returns 0.
   */
  private int getPortIfDefined() {
    try {
      String notString = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if (notString == null) {
        return 0;
      }
      URI uri = new URI(notString);
      int port = uri.getPort();
      if (port <= 0) {
        return 0;
      } else {
        return port;
      }
    }
    catch (Exception e) {
      log.error(e);
      return 0;
    }
  }

  /**
   * The finally block closes both streams and the socket even when the protocol throws, so a
   * failed request does not leak the connection.
   */
  private void communicate(Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      String post = readData(in);
      protocol.processInput(post);
      respond(out);
    }
    finally {
      if (out != null) out.close();
      if (in != null) in.close();
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    out.write("HTTP/1.1 200 OK\n");
    out.flush();
  }

  /**
   * Reads header lines until the first one with no letter or digit, which is the blank line that
   * ends the headers, then reads characters until the body's encoded length reaches
   * Content-Length. For example, with "Content-Length: 12" the non-digits are stripped to give 12,
   * and reading stops at 12 bytes or at end of stream. Without that header, content stays 0 and an
   * empty string is returned.
   */
  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    boolean read = false;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      if (!read && inputLine.toLowerCase().startsWith("content-length")) {
        try {
          content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
        }
        catch (NumberFormatException e) {
          content = 0;
        }
      }
      if (inputLine.matches(".*[\\p{Alnum}].*")) {
        continue;
      }

      while (post.toString().getBytes().length < content) {
        int c = in.read();
        if (c == -1) {
          break;
        }
        post.append(Character.toChars(c));
      }
      // The body is complete, so no further lines are consumed.
      break;
    }

    return post.toString();
  }

  @Override
  public void projectOpened() {
    executor.execute(getRunnable());
  }

  @Override
  public void projectClosed() {
    protocol = null;
    project = null;
    // run is cleared before the socket is closed, so the resulting SocketException in accept ends
    // the loop instead of retrying.
    run = false;
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException ignore) {
    }
  }

  @Override
  public void initComponent() {
    // projectOpened submits the listening loop to this executor, so this method must run first.
    executor = Executors.newSingleThreadExecutor();
    protocol = new NotificationProtocol(project);
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "NotificiationServer";
  }

  public int getPort() {
    return port;
  }
}
