/*
 * Queues IDE notifications as HTTP requests and posts them from one background daemon thread.
 * notify builds a request to the configured base URL and offers it to the pending queue. The
 * PostCycleRunner thread calls sendNextNotification over and over, which takes requests in order
 * and sends them with the shared client. The first notify call starts the thread, and stop ends it
 * through an interrupt. The started flag guards that single start and also covers the case where
 * no thread exists.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

public class IdeNotificationsImpl implements IDENotifications {
    private static final Logger LOG = LoggerFactory.getLogger("IDENotifications");
    private static final int DEFAULT_PORT = 17434;
    private static final String DEFAULT_URL = "http://localhost:17434";
    private final BlockingQueue<HttpRequest> pending;
    private final HttpClient client;
    private final String baseUrl;
    private final Thread postCycleThread;
    private final AtomicBoolean started;

    public IdeNotificationsImpl() {
        this(createClient());
    }

    /**
     * Protected so another client can be supplied; the no-arg constructor builds the default one.
     */
    protected IdeNotificationsImpl(HttpClient httpClient) {
        this.started = new AtomicBoolean(false);
        this.pending = new LinkedBlockingQueue();
        this.client = httpClient;
        String baseUrl = PluginConfig.getIdeHttpUrl();
        // A missing or empty configured URL falls back to the local default.
        this.baseUrl = StringUtils.isEmpty(baseUrl) ? DEFAULT_URL : baseUrl;
        if (PluginConfig.isNotificationEnabled()) {
            this.postCycleThread = new Thread(new PostCycleRunner(this), "rebel-IDENotificationsImpl-PostCycle");
            // Daemon, so a blocked or pending send never keeps the JVM from exiting.
            this.postCycleThread.setDaemon(true);
            return;
        }
        // With notifications disabled there is no thread. started is set true up front so
        // ensureStarted never calls start on null.
        this.postCycleThread = null;
        this.started.set(true);
    }

    private static HttpClient createClient() {
        try {
            HttpClient client = HttpClient.create();
            client.getSettings().set(IdeRequestOption.DEFAULT);
            client.getSettings().set(false);
            return client;
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped because the constructor chained through this(...)
            // cannot surround that call with a try.
            throw new RuntimeException("Error creating IDENotificationsImpl", e);
        }
    }

    public void stop() {
        // Setting started also keeps a later notify from starting the thread after stop.
        this.started.set(true);
        if (this.postCycleThread != null) {
            this.postCycleThread.interrupt();
        }
    }

    @Override // org.zeroturnaround.javarebel.IDENotifications
    public void notify(String title, String message, IDENotifications.IDENotificationLevel level, IDENotifications.IDENotificationType type) {
        ensureStarted();
        // Error and warning messages are also echoed to the log. A null message skips the echo,
        // but the request is still queued.
        if (message != null && level == IDENotifications.IDENotificationLevel.ERROR) {
            LOG.errorEcho(message);
        }
        if (message != null && level == IDENotifications.IDENotificationLevel.WARN) {
            LOG.warnEcho(message);
        }
        LOG.debug("Sending IDE notification to {}: [{}] {}, {}, {}, {}", this.baseUrl, level.name, title, message, type.name, type.subtype);
        HttpRequest request = new HttpRequest(this.baseUrl);
        request.setTimeout((Integer) 1000);
        request.addParameter(NotificationKeys.TITLE, title);
        request.addParameter(NotificationKeys.MESSAGE, message);
        request.addParameter(NotificationKeys.LEVEL, level.name);
        request.addParameter(NotificationKeys.TYPE, type.name);
        request.addParameter("subtype", type.subtype);
        if (!this.pending.offer(request)) {
            LOG.warn("Unable to add request to IDENotificationsImpl queue:", new Exception());
        }
    }

    private void ensureStarted() {
        // compareAndSet lets only the first caller start the thread, even when notify is called
        // from several threads at once.
        if (this.started.compareAndSet(false, true)) {
            this.postCycleThread.start();
        }
    }

    final void sendNextNotification() throws InterruptedException {
        // Blocks until a request is queued. InterruptedException propagates to end the runner
        // loop.
        HttpRequest request = this.pending.take();
        try {
            this.client.send(request);
        } catch (Exception e) {
            // Send failures are only logged, so one failed post does not stop later requests.
            LOG.warn("Exception while sending notification to the IDE: {}", e.getMessage());
        }
    }
}
