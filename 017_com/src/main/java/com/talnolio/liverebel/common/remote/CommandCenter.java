/*
 * Holds the process-wide command center connection in a public static field. The static
 * initializer builds it from liverebel.host, liverebel.port and liverebel.path (defaults localhost
 * and 9001), always over HTTPS with a 30 second timeout. Initialization also registers one JVM
 * shutdown hook, which runs whatever Runnable was last passed to setShutdownHook and then shuts
 * down the shared pool. reconnect asks FailoverHost for a failover address for the current host
 * and port and, if one is given, replaces the connection while keeping its base path.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.javarebel.Configuration2;
import com.talnolio.javarebel.ConnectionManager;
import com.talnolio.javarebel.HostInfo;
import com.talnolio.javarebel.HttpRequestSender;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.Scheme;

public class CommandCenter {

  private final static Logger LOG = LoggerFactory.getLogger(CommandCenter.class);
  private final static ConnectionManager connectionPool = new ConnectionManager();

  /**
   * Mutable and read directly by other classes for each request; reconnect swaps it for a new
   * instance.
   */
  public static RestConnection connection;
  private static volatile Runnable shutdownHook;

  static {
    initialize(
        Configuration2.getPropertyOrDefault("liverebel.host", "localhost"),
        Configuration2.getIntProperty("liverebel.port", 9001),
        Configuration2.getProperty("liverebel.path"));
  }
  
  public static void reconnect() {
    HostInfo hostInfo = connection.getHostInfo();
    String failoverAddress = FailoverHost.getFailoverAddress(hostInfo.getHost(), hostInfo.getPort());
    if(failoverAddress != null) {
      connectFromAddress(failoverAddress, connection.getBasePath());
    }
  }
  
  private static void connectFromAddress(String address, String basePath) {
    // Expects "host:port", so "backup:9443" yields host backup and port 9443. A string with no
    // colon is ignored, and a non-numeric port makes parseInt throw NumberFormatException.
    String[] urlParts = address.split(":");
    if(urlParts.length < 2) {
      // invalid address
      return;
    }
    connectTo(urlParts[0], Integer.parseInt(urlParts[1]), basePath);
  }

  private static void connectTo(String host, int port, String basePath) {
    Scheme scheme = new Scheme("https", new SslSocketFactory(), port);
    // null becomes "" and "cc" becomes "/cc"; unlike BetterRemote, a lone "/" is kept.
    if(basePath == null) {
      basePath = "";
    }
    else if (basePath.length() > 0 && !basePath.startsWith("/")) {
      basePath = "/" + basePath;
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Command Center address: {}://{}:{}{}", new Object[] {
          scheme.getName(),  
          host,
          Integer.valueOf(port),
          basePath
          });
    }
    HttpRequestSender httpClient = new HttpRequestSender(connectionPool);
    httpClient.getHostInfo().setHost(host, port, scheme);
    httpClient.getParams().setTimeout(30000L);
    connection = new RestConnection(httpClient, basePath);
  }
  
  private static void initialize(String host, int port, String basePath) {
    connectTo(host, port, basePath);

    // Runs once, when the class is initialized, so only one hook is registered.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
  }

  public static void setShutdownHook(Runnable shutdownHook) {
    CommandCenter.shutdownHook = shutdownHook;
  }

  static Runnable getShutdownHook() {
    return shutdownHook;
  }

  static Logger getLogger() {
    return LOG;
  }

  static ConnectionManager getConnectionPool() {
    return connectionPool;
  }  
}
