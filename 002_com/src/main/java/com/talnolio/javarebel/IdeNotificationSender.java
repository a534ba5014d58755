/*
 * Sends IDE notifications as HTTP POST requests through a bounded queue that one daemon background
 * thread drains. notify and consoleNotify build a request through IdeRequestBuilder and offer it
 * to the queue. The first enabled send starts the post thread and registers a shutdown hook, and
 * the hook interrupts the thread so PostCycleTask flushes what remains. When the logger is an
 * EchoLogger, error and warning messages are also echoed locally. A static suspended flag, shared
 * by all instances, pauses sending while queued requests stay in place.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class IdeNotificationSender implements IDENotifications {
  static final Logger logger = LoggerFactory.getLogger("IDENotifications");
  /**
   * Non-null only when the configured logger is an EchoLogger; notify uses it to echo ERROR and
   * WARN messages locally.
   */
  private static final EchoLogger localLogger = logger instanceof EchoLogger ? (EchoLogger)logger : null;

  /**
   * Capacity 50: once 50 requests are waiting, offer fails and send logs a warning instead of
   * blocking the caller.
   */
  final BlockingQueue<com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpRequest> queue = new LinkedBlockingQueue<>(50);
  final HttpClientProvider clientProvider;
  private final String baseUrl;
  
  final Thread postCycleThread;
  /**
   * Guards the one-time start of the post thread; it is set true up front when notifications are
   * disabled, and by shutdown, so startPostCycle will not start the thread afterwards.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);
  private final Thread shutdownHook;
  /**
   * Static, so suspend and resume on one instance affect every instance; each constructor call
   * resets it to false.
   */
  private static volatile boolean suspended;

  public IdeNotificationSender() {
    // The client is created only when the post thread calls the provider as it begins running.
    this(() -> createHttpClient());
  }
  
  protected IdeNotificationSender(HttpClientProvider clientProvider) {
    this.clientProvider = clientProvider;
    String configBaseUrl = PluginConfig.getIdeHttpUrl();
    // Falls back to a local loopback address when the configured URL has no text.
    if (!StringUtils.hasText(configBaseUrl)) {
      configBaseUrl = "http://127.0.0.1:17434";
    }
    
    this.baseUrl = configBaseUrl;
    
    // The thread and hook exist only when notifications are enabled; otherwise both stay null and
    // started is preset, so startPostCycle never touches them.
    if (PluginConfig.isNotificationEnabled()) {
      this.postCycleThread = new Thread(new PostCycleTask(this), "rebel-IDENotificationsImpl-PostCycle");
      // Daemon, so a thread blocked in queue.take() does not keep the JVM alive.
      this.postCycleThread.setDaemon(true);
      this.shutdownHook = new Thread(new ShutdownHookTask(this), "rebel-IDENotificationsImpl-ShutdownHook");
    } else {
      this.postCycleThread = null;
      this.shutdownHook = null;
      this.started.set(true); 
    }
    
    suspended = false;
  }

  private static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient createHttpClient() {
    return HttpClientFactory.createClient(1000,
      new NoProxyProvider()).build();
  }

  /**
   * Marks the sender started so no later send starts the thread, interrupts the post thread so it
   * drains the queue and exits, and unregisters the hook; removeShutdownHook throws
   * IllegalStateException if the JVM is already shutting down.
   */
  public void shutdown() {
    started.set(true);
    if (postCycleThread != null) {
      postCycleThread.interrupt();
    }
    
    if (shutdownHook != null) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
      shutdownHook.interrupt();
    }
  }


  @Override
  public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    // Collapses each run of newlines to one space for the local echo only, so "a\n\nb" becomes "a
    // b"; the request still carries the original message.
    if (message != null) {
      String buffer = message.replaceAll("\\n+", " ");
      if (localLogger != null && level == IDENotificationLevel.ERROR) {
        localLogger.errorEchoLocal(buffer);
      } else if (localLogger != null && level == IDENotificationLevel.WARN) {
        localLogger.warnEchoLocal(buffer);
      }
    }
    // Sent for every level and for null messages; only ERROR and WARN are echoed locally.
    send(this.baseUrl, title, message, level, type);
  }

  @Override
  public void consoleNotify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    send(this.baseUrl + (this.baseUrl.endsWith("/") ? "" : "/") + "echo-log", title, message, level, type);
  }
  
  void suspend() {
    suspended = true;
  }
  
  void resume() {
    suspended = false;
  }
  
  private void send(String url, String title, String message, IDENotificationLevel level, IDENotificationType type) {
    // The config is checked on every send, so nothing is queued while notifications are disabled;
    // LOG_ECHO requests are left out of the trace output.
    if(!PluginConfig.isNotificationEnabled()) {
      if(IDENotificationType.LOG_ECHO != type) logger.trace("Skipped sending IDE notification to {}: [{}] {}, {}, {}, {}", url, level.name, title, message, type.name, type.subtype);
      return;
    }

    // Starts the post thread on the first enabled send; later calls do nothing.
    startPostCycle();
    if(IDENotificationType.LOG_ECHO != type) logger.trace("Sending IDE notification to {}: [{}] {}, {}, {}, {}", url, level.name, title, message, type.name, type.subtype);
    com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpRequest request = IdeRequestBuilder.buildRequest(url, title, message, level, type);
    // offer does not block, so a full queue drops the request; the Exception is never thrown and
    // only records the caller's stack in the log.
    if (!queue.offer(request)) {
      logger.warn("Unable to add IDE notification request to queue:", new Exception());
    }
  }

  void startPostCycle() {
    // compareAndSet ensures the thread start and hook registration happen once, even with
    // concurrent senders.
    if (started.compareAndSet(false, true)) {
      postCycleThread.start();
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }

  /**
   * Blocks until a request is queued, then makes at most two attempts. An IOException waits one
   * second and retries, while success or any other exception ends the loop. After a second
   * IOException the request is dropped. InterruptedException from take or sleep propagates to
   * PostCycleTask.
   */
  void sendNext(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.HttpClient httpClient) throws InterruptedException {
    com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpRequest request = queue.take();
    for (int i = 0; i < 2; i++) {
      try {
        // parseResponse reads the whole response body and logs it at debug level.
        httpClient.execute(request, this::parseResponse);
      } catch (IOException e) {
        logger.warn("{} while sending notification to the IDE: {}", e.getClass().getName(), e.getMessage());
        Thread.sleep(1000);

        continue;
      } catch (Exception e) {
        logger.warn("{} while sending notification to the IDE: {}", e.getClass().getName(), e.getMessage());
      }
      
      break;
    }
  }

  private Void parseResponse(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse response) throws IOException {
    try {
      String content = com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      logger.debug("Ide response: {}", response.getCode(), content);
    } catch (com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ParseException ex) {
      // Wrapping as IOException sends parse failures into the retrying branch of sendNext.
      throw new IOException(ex);
    }

    return null;
  }
  
  static boolean isSuspended() {
    return suspended;
  }
}
