/*
 * Starts one embedded remoting server per JVM run. init guards with a static flag so only the
 * first call does any work. startEmbeddedServer builds the server with a daemon thread pool and a
 * request handler, then starts it. It also registers a placeholder servlet context for request
 * counting and adds a JVM shutdown hook. Start failures are logged, not thrown.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class EmbeddedRemotingServer {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
      
  private static boolean initialized = false;
      
  public static synchronized void init() {
    if (initialized) {
      return;
    }
    // The flag is set before starting, so a failed start is not retried on later calls.
    initialized = true;
    startEmbeddedServer();
  }
      
  private static EmbeddedServer server = null;

  static final RebelServletContext nullServletContext = new NullServletContext();

  private static synchronized void startEmbeddedServer() {
    log.info("initJetty");
    // -1 is the default when rebel.remoting_port is unset, and it keeps the server from being
    // created.
    int remotingPort = PluginConfig.getSetting("rebel.remoting_port", -1);
    log.info("Remoting port is configured to " + remotingPort);
    if (server == null && remotingPort != -1 && RemotingUtils.isPluginEnabled()) {
      log.infoEcho("Starting embedded remoting on port " + remotingPort + ".");
      server = createServer(remotingPort);
      try {
        server.start();
        RequestCountingUtil.register(nullServletContext);
        registerShutdown(server);
        log.infoEcho("Embedded remoting started successfully.");
      } catch (Exception e) {
        log.warnEcho("Embedded remoting failed to start.", e);
      }
    }
  }

  private static void registerShutdown(final EmbeddedServer server) {
    ShutdownHookThread shutdownHook = new ShutdownHookThread(server);
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  }

  private static EmbeddedServer createServer(int port) {
    EmbeddedServer server = new EmbeddedServer(port);
    ThreadPool threadPool = (ThreadPool) createThreadPool("rebel-remoting-pool");
    server.setThreadPool(threadPool);
    RemotingRequestHandler handler = new RemotingRequestHandler();
    server.setHandler(handler);
    return server;
  }

  private static ThreadPoolBuilder createThreadPool(String name) {
    ThreadPoolBuilder threadPool = new ThreadPoolBuilder();
    threadPool.setName(name);
    // Daemon threads keep the pool from holding the JVM open at exit.
    threadPool.setDaemon(true);
    return threadPool;
  }

}
