/*
 * Starts at most one embedded Jetty server, which serves remoting requests through
 * EmbeddedRemotingHandler. start() checks a synchronized flag and clears the context class loader,
 * then calls startJetty. startJetty reads the port and host from RebelSettings and builds the
 * server with a daemon thread pool. It then starts the server, registers the shared servlet
 * context for request counting, and adds a shutdown hook that stops the server. Startup failures
 * are logged, not thrown.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Connector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Server;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.ServerConnector;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.QueuedThreadPool;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class EmbeddedRemoting {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    /**
     * This flag is set before startup is attempted, so any later call returns at once, even if the
     * first start logged a failure.
     */
    private static boolean started = false;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // start the server with no context class loader set
        ClassLoader ccl = MiscUtil.getContextClassLoader();
        MiscUtil.setContextClassLoader(null);
        try {
            startJetty();
        } finally {
            // Restored in finally, so the caller's class loader comes back even if startup throws.
            MiscUtil.setContextClassLoader(ccl);
        }
    }

    private static Server server = null;

    /**
     * Shared with EmbeddedRemotingHandler, which passes it to the request listener on every
     * request.
     */
    final static RebelServletContext servletContext = new NullServletContext();

    static private void startJetty() {
        log.info("initJetty");
        int port = RebelSettings.getRemotingPort();
        log.info("Remoting port is configured to {}", port);
        // A port of -1 disables remoting, and the null check keeps a second server from being
        // built.
        if (server == null && port != -1 && RemotingUtils.isPluginEnabled()) {
            log.infoEcho("Starting embedded remoting on port {}.", port);
            server = createServer();

            try {
                ServerConnector connector = new ServerConnector(server);
                connector.setPort(port);
                connector.setHost(RebelSettings.getRemotingHost());

                server.setConnectors(new Connector[]{connector});
                server.start();
                RequestCountingUtil.register(servletContext);
                // The hook is added only after server.start() has returned without an exception.
                addShutdownHook2(server);
                log.infoEcho("Embedded remoting started successfully with '{}-{}:{}'.", connector.getName(), connector.getHost(), connector.getPort());

            } catch (Exception e) {
                log.warnEcho("Embedded remoting failed to start.", e);
            }
        }
    }

    private static void addShutdownHook2(Server server) {
        Runtime.getRuntime().addShutdownHook(new CleanupThread("rebel-remote-cleanup", server));
    }

    private static Server createServer() {
        Server ret = new Server(createThreadPool("rebel-remoting-pool"));
        ret.setHandler(new EmbeddedRemotingHandler());
        ret.addBean(new ScheduledExecutorScheduler("rebel-connector-scheduler", true));
        return ret;
    }

    private static QueuedThreadPool createThreadPool(String prefix) {
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName(prefix);
        // Daemon threads keep the server from holding the JVM open at exit.
        pool.setDaemon(true);
        return pool;
    }

}
