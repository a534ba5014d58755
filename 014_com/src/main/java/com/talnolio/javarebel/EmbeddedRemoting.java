/*
 * Starts an embedded HTTP server for remoting, at most once per class, when rebel.remoting_port is
 * configured. start() sets initialized under the class lock before doing any work, so later calls
 * return at once even if the first start failed. initEmbeddedServer reads the port and builds a
 * server with a daemon thread pool and a RemotingServlet handler. After a successful start it
 * registers the shared servletContext with RequestCountingUtil and adds a shutdown hook that stops
 * the server. A start failure is logged, not thrown.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class EmbeddedRemoting {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
  private static boolean initialized = false;

  public static synchronized void start() {
    if (initialized) {
      return;
    }

    initialized = true;

    initEmbeddedServer();
  }

  private static EmbeddedServer server = null;

  /**
   * Shared context that RemotingServlet passes to its request listener for every request this
   * server receives.
   */
  static final RebelServletContext servletContext = new RemotingServletContext();

  private static void initEmbeddedServer() {
    log.info("initJetty");
    // The default of -1 means remoting is off; any other value, including 0, is used as the port.
    int port = PropertyReader.getIntProperty("rebel.remoting_port", -1);
    log.info("Remoting port is configured to " + port);
    if (server == null && port != -1) {
      log.infoEcho("Starting embedded remoting on port " + port + ".");
      server = createServer(port);
      try {
        server.start();

        RequestCountingUtil.register(servletContext);
        // The hook is added only after server.start() returns, so a server that failed to start
        // never gets a hook.
        registerShutdownHook(server);

        log.infoEcho("Embedded remoting started successfully.");
      } catch (Exception e) {
        log.warnEcho("Embedded remoting failed to start.", e);
      }
    }
  }

  private static void registerShutdownHook(EmbeddedServer server) {
    Runtime.getRuntime().addShutdownHook(new RemotingShutdownHook(server));
  }

  private static EmbeddedServer createServer(int port) {
    EmbeddedServer server = new EmbeddedServer(port);
    server.setThreadPool((ServerThreadPool) createThreadPool("rebel-remoting-pool"));
    server.setHandler(new RemotingServlet());
    return server;
  }

  private static NamedThreadPool createThreadPool(String name) {
    NamedThreadPool pool = new NamedThreadPool();
    pool.setName(name);
    // Daemon threads keep an idle remoting pool from holding the JVM open at exit.
    pool.setDaemon(true);
    return pool;
  }
}
