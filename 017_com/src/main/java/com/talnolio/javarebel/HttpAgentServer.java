/*
 * Embeds an HTTP server that dispatches each request to a named command from the supplied map
 * through HttpCommandHandler. The constructor wires the config handler, a private thread pool and
 * the command handler. start launches the server and logs where it listens, and run blocks by
 * joining the server, so start comes before run. getUrl derives the reachable address from the
 * config's host and port.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.net.URI;
import java.util.Map;

public class HttpAgentServer implements ThrowingTask {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String name;
    private final HttpServer httpServer;
    private final HttpServerConfig config;

    public HttpAgentServer(String name, String remoteAgeentUrl, Map commands) {
        this.name = name;
        this.config = new HttpServerConfig();

        // Without a URL the config keeps no host; getUrl then falls back to localhost and start
        // logs only the port.
        if (remoteAgeentUrl != null) {
            config.setHost(remoteAgeentUrl);
        }

        this.httpServer = new HttpServer();
        // setHandlers installs the config as the only handler, and addHandler then appends the
        // command handler after it.
        this.httpServer.setHandlers(new HttpHandler[] { config });
        this.httpServer.setThreadPool(createAgentSettings());
        this.httpServer.addHandler(new HttpCommandHandler(this, name, commands));
    }

    // own thread pool settings
    private ThreadPoolSettings createAgentSettings() {
        // Daemon threads, between one and five, so this pool alone does not keep the JVM running.
        ThreadPoolSettings settings = new ThreadPoolSettings();
        settings.setName("lr-private-agent");
        settings.setMinThreads(1);
        settings.setMaxThreads(5);
        settings.setDaemon(true);
        return settings;
    }

    private int getPort() {
        return config.getPort();
    }

    public URI getUrl() {
        final String host;
        if (config.getHost() == null) {
            host = "localhost";
        } else {
            host = config.getHost();
        }
        // For example, with no host set and port 8080 this builds an http URI for localhost on
        // port 8080.
        return UriFactory.buildUri("http", host, getPort());
    }

    public void start() throws Exception {
        httpServer.start();
        logState();
        if (config.getHost() == null) {
            log.info("{} started HTTP listener on port {}", name, new Integer(getPort()));
        } else {
            log.info("{} started HTTP listener on {}:{}", new Object[] { name, config.getHost(), new Integer(getPort()) });
        }
    }

    private void logState() {
        // Each check overwrites message, so when several flags hold, the last one checked wins, in
        // the order starting, started, failed, running, stopping, stopped. Nothing is logged if
        // none holds.
        String message = null;
        if (config.isStarting()) {
            message = "{} is starting";
        }
        if (config.isStarted()) {
            message = "{} is started";
        }
        if (config.isFailed()) {
            message = "{} is failed";
        }
        if (config.isRunning()) {
            message = "{} is running";
        }
        if (config.isStopping()) {
            message = "{} is stopping";
        }
        if (config.isStopped()) {
            message = "{} is stopped";
        }
        if (message != null) {
            log.info(message, name);
        }
    }

    public void run() throws Exception {
        // Blocks the calling thread until the HTTP server's join returns.
        httpServer.join();
    }

    /**
     * Gives HttpCommandHandler package access to this agent's private logger so that its traces
     * share the agent's category.
     */
    static Logger getLogger(HttpAgentServer server) {
        return server.log;
    }
}
