/*
 * Runs a small HTTP-style listener for the project that receives notification posts and hands
 * their bodies to NotificationProtocol. initComponent must run before projectOpened, because it
 * creates the single-thread executor and the protocol the listening loop uses. projectOpened
 * starts the loop, and projectClosed stops it by clearing the flag and closing the socket so a
 * blocked accept returns. Port and bind host come from the rebel.notification.url custom property,
 * otherwise an ephemeral port on the loopback address is used. Each connection is handled to
 * completion before the next is accepted.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;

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

public class NotificationServer implements ProjectComponent{

  private Log      log = Log.getInstance("Notifications");
  private NotificationProtocol protocol;

  private Project project;

  private Executor executor;
  private ServerSocket serverSocket = null;
  /**
   * Volatile because the loop reads and writes these on the executor thread while projectClosed
   * and getPort use them from other threads.
   */
  private volatile boolean run = true;
  private volatile int port = 0;

  public NotificationServer(Project project){
    this.project = project;
  }

  private Runnable getRunnable(){
    return new Runnable(){
      public void run()
      {
        try
        {
          // A configured port is used as given; 0 lets the system choose, and the actual port is
          // then read back so getPort reports it.
          port = getPortIfDefined();
          serverSocket = new ServerSocket(port, 50, getBindAddress());
          if(port == 0)
            port = serverSocket.getLocalPort();
          log.info("Using port " + port + " for notification server.");
        }catch (Exception e){
          log.error("Couldn't listen on port " + port + ". Cause:");
          log.error(e);
          // On setup failure the port is reset to 0 and the loop is skipped.
          port = 0;
          run = false;
        }
        while(run){
          Socket clientSocket = null;
          try
          {
            clientSocket = serverSocket.accept();
          }catch (SocketException e){
            log.info("Notification server socket interrupted: " + e.getMessage());
            continue;
          }catch (IOException e)
          {
            log.error(e);
            continue;
          }
          try
          {
            // Errors from one connection are only logged, so the loop keeps serving later ones.
            communicate(clientSocket);
          }catch (Exception e)
          {
            log.error(e);
          }
        }
      }
    };
  }

  private int getPortIfDefined(){
    try
    {
      String notString = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if(notString == null)
        return 0;
      URI uri = new URI(notString);
      int port = uri.getPort();
      if(port <= 0)
        return 0;
      return port;
    }catch (Exception e)
    {
      log.error(e);
      return 0;
    }
  }

  /**
   * Binds to the configured URL's host when one is given and resolves; otherwise, or on any error,
   * binds to the loopback address that getByName(null) returns.
   */
  private InetAddress getBindAddress() throws IOException{
    try
    {
      String notString = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if(notString != null){
        String host = new URI(notString).getHost();
        if(host != null)
          return InetAddress.getByName(host);
      }
    }catch (Exception e)
    {
      log.error(e);
    }
    return InetAddress.getByName(null);
  }

  /**
   * Reads one request, passes its body to the protocol and then writes the status line; the
   * writer, reader and socket are closed in finally even if processing throws.
   */
  private void communicate(Socket clientSocket) throws IOException{
    PrintWriter out = null;
    BufferedReader in = null;
    try{
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

      String post = readData(in);

      protocol.processInput(post);

      respond(out);
    }finally
    {
      if(out != null)
        out.close();
      if(in != null)
        in.close();
      clientSocket.close();
    }
  }

  private void respond(PrintWriter out){
    // Only a status line is sent, with no headers or body.
    out.write("HTTP/1.1 200 OK\n");
    out.flush();
  }

  // Skips the request headers and reads content-length bytes of the body.
  private String readData(BufferedReader in) throws IOException{
    StringBuilder post = new StringBuilder();
    String inputLine;
    boolean read = false;
    int content = 0;
    // Reads header lines until the first line with no letter or digit, normally the blank line
    // ending the headers. Characters are then read one at a time until the body's encoded byte
    // length reaches the Content-Length value or the stream ends. For example, Content-Length: 12
    // followed by a blank line reads a 12-byte body.
    while ((inputLine = in.readLine()) != null)
    {
      if(!read && inputLine.toLowerCase().startsWith("content-length")){
        try{
          // Every non-digit is stripped, so Content-Length: 42 gives 42; a header with no digits
          // leaves an empty string and falls back to 0.
          content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
        }catch (NumberFormatException e){
          content = 0;
        }
      }
      if(!inputLine.matches(".*[\\p{Alnum}].*")){
        while (post.toString().getBytes().length < content){
          int c = in.read();
          if(c == -1)
            break;
          post.append(Character.toChars(c));
        }
        break;
      }
    }
    return post.toString();
  }

  public void projectOpened(){
    // Runs the listening loop on the executor's single thread, off the caller's thread.
    executor.execute(getRunnable());
  }

  /**
   * Clears the flag before closing the socket, so the loop exits instead of waiting on accept
   * again.
   */
  public void projectClosed(){
    protocol = null;
    project = null;
    run = false;
    try
    {
      if(serverSocket != null)
        serverSocket.close();
    }catch (IOException e){
    }
  }

  public void initComponent(){
    executor = Executors.newSingleThreadExecutor();
    protocol = new NotificationProtocol(project);
  }

  public void disposeComponent(){
  }

  @NotNull
  public String getComponentName(){
    return "NotificiationServer";
  }

  /**
   * Returns 0 until the socket is bound, and stays 0 if binding failed.
   */
  public int getPort(){
    return port;
  }

}
