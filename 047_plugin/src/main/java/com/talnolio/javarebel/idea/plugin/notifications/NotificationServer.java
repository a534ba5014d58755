/*
 * Runs a per-project HTTP listener that reads each request body and hands it to
 * NotificationProtocol. initComponent must run before projectOpened, because it creates the
 * single-thread executor and the protocol. projectOpened then starts the accept loop on that
 * executor. projectClosed clears run and closes the socket, so the blocked accept fails and the
 * loop ends. run and port are volatile because the loop thread and IDE threads each write one and
 * read the other.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for notifications that agent sends via HTTP
 * <p/>
 * Even when agent can't use plugin socket, developer has same kind notification
 */
public class NotificationServer implements ProjectComponent {
  private NotificationProtocol protocol;
  private Project project;
  private Executor executor;
  private ServerSocket serverSocket = null;
  private volatile boolean run = true; // enough for this ServerSocket

  private volatile int port = 0;

  public NotificationServer(Project project) {
    this.project = project;
  }

  private Runnable getRunnable() {
    return new Runnable() {
      public void run() {
        try {
          // Port 0 asks the operating system for any free port. The chosen number is read back and
          // published through getPort, which returns 0 until binding succeeds and again after it
          // fails.
          serverSocket = new ServerSocket(0);
          port = serverSocket.getLocalPort();
          RebelLog.info("Using port " + port + " for notification server.");
        } catch (Exception e) {
          RebelLog.error("Couldn't listen on port " + port + ". Cause:");
          RebelLog.error(e);
          port = 0;
          run = false;
        }

        while (run) {
          Socket clientSocket = null;
          try {
            clientSocket = serverSocket.accept();
          } catch (SocketException e) {
            RebelLog.info("Notification server socket interrupted: " + e.getMessage());
            continue;
          } catch (IOException e) {
            RebelLog.error(e);
            continue;
          }
          try {
            communicate(clientSocket);
          } catch (Exception e) {
            RebelLog.error(e);
          }
        }
      }
    };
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
      // The client socket is closed after every request, so each connection carries exactly one
      // notification.
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out) {
    out.write("HTTP/1.1 200 OK\n");
    out.flush();
  }

  /**
   * Reads header lines until one with no letters or digits, which is the blank line ending the
   * headers, and keeps the digits of any Content-Length header. It then reads characters until the
   * body reaches that many bytes or the stream ends. For example, "Content-Length: 12" yields 12.
   * A missing or unparsable header leaves 0, giving an empty body, and a stream that ends before
   * the blank line also returns an empty string.
   */
  private String readData(BufferedReader in) throws IOException {
    String inputLine;
    StringBuilder post = new StringBuilder();
    boolean read = false;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      if (!read) {
        if (inputLine.toLowerCase().startsWith("content-length")) {
          try {
            content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
          } catch (NumberFormatException e) {
            content = 0;
          }
        }
      }

      // if EOL and no data
      if (!inputLine.matches(".*[\\p{Alnum}].*")) {
        while (post.toString().getBytes().length < content) {
          int c = in.read();
          if (c == -1) break;
          post.append(Character.toChars(c));
        }
        break;
      }
    }
    return post.toString();
  }

  public void projectOpened() {
    executor.execute(getRunnable());
  }

  public void projectClosed() {
    protocol = null;
    project = null;
    run = false;

    try {
      serverSocket.close();
    } catch (IOException ignore) {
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
