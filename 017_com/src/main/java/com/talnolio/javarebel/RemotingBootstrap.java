/*
 * Starts an embedded HTTP server for remoting, at most once per JVM, when a port is configured.
 * init is synchronized and sets the initialized flag before starting, so later calls return even
 * if startup failed. The server gets a daemon thread pool and the remoting handler, and a shutdown
 * hook stops it at JVM exit. The static servlet context is the one the handler passes on to the
 * listener.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class RemotingBootstrap {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  private static boolean initialized = false;

  private static EmbeddedServer server = null;

  private static final RebelServletContext servletContext = new EmbeddedServletContext();

  public synchronized static void init() {
    if (initialized) {
      return;
    }
    initialized = true;
    startEmbedded();
  }

  private static void startEmbedded() {
    logger.info("initJetty");
    // The default of -1 means no server is started; any other value is used as the port.
    int port = ConfigValues.getIntProperty("rebel.remoting_port", -1);
    logger.info("Remoting port is configured to " + port);
    if (server == null && port != -1) {
      logger.infoEcho("Starting embedded remoting on port " + port + ".");
      server = createServer(port);
      try {
        // If start throws, the failure is only logged and the server field stays set, so no retry
        // happens.
        server.start();
        RequestCountingUtil.register(servletContext);
        registerShutdownHook(server);
        logger.infoEcho("Embedded remoting started successfully.");
      } catch (Exception e) {
        logger.warnEcho("Embedded remoting failed to start.", e);
      }
    }
  }

  private static void registerShutdownHook(EmbeddedServer serverToStop) {
    Runtime.getRuntime().addShutdownHook(new RemotingShutdownHook(serverToStop));
  }

  private static EmbeddedServer createServer(int port) {
    EmbeddedServer server = new EmbeddedServer(port);
    server.setThreadPool(newPool("rebel-remoting-pool"));
    server.setHandler(new EmbeddedRemotingHandler());
    return server;
  }

  private static ServerThreadPool newPool(String name) {
    ServerThreadPool threadPool = new ServerThreadPool();
    threadPool.setName(name);
    // Daemon threads keep the pool from holding the JVM open.
    threadPool.setDaemon(true);
    return threadPool;
  }

  static RebelServletContext getServletContext() {
    return servletContext;
  }
}
