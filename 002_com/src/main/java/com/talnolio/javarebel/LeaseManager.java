/*
 * Keeps one process-wide license server client and the current lease, and runs its background work
 * on a single daemon scheduled thread. acquireLease validates the email and redirect URL, builds a
 * client and transfers the lease, then runs a LeaseAcquisitionTask that installs the client.
 * Installing a client closes the old one, cancels the bulk statistics job and queues a feature
 * load. Once a valid lease exists and the loaded features include bulk statistics, a sender runs
 * with 15 minutes between runs; until then redeploy events are forwarded one by one. renewLease
 * goes through LeaseUpdater, and shutdown, which the shutdown hook also runs, tears everything
 * down and clears the singleton.
 */
package com.talnolio.javarebel;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Handles communication with the License Server.
 */
public class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Extra parameters handed to each client that createClient builds; clients created before a
   * change are not updated here.
   */
  public static Map<String, String> clientProperties = new HashMap<String, String>();

  /**
   * Lazily created singleton; shutdown resets it to null, so a later getInstance builds a fresh
   * manager.
   */
  private static LeaseManager instance;

  /**
   * Current client; null until it is set or lazily created by getClient, and null again after
   * shutdown.
   */
  private final AtomicReference<LicenseServerClient> client = new AtomicReference<LicenseServerClient>(null);

  /**
   * Feature sets keyed by server root URL; hasBulkStatistics looks up the current client's URL
   * here.
   */
  private final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<String, Set<String>>();

  /**
   * Handle of the bulk statistics job; at most one is kept, and it is cancelled and reset whenever
   * the client changes.
   */
  private final AtomicReference<ScheduledFuture<?>> updateFuture = new AtomicReference<ScheduledFuture<?>>(null);

  /**
   * Online lease; it is null after a failed activation, after an offline lease is taken or
   * cleared, and after shutdown.
   */
  private volatile LicenseDto lease;

  private final ScheduledExecutorService executor;

  /**
   * Set once by shutdown; after that renewLease and createClient refuse to work.
   */
  private volatile boolean closed = false;

  /**
   * Only clients created after this is set use it.
   */
  private volatile UriConnectionFactory proxyTransport;

  private static ThreadFactory createThreadFactory() {
    return new LeaseThreadFactory();
  }

  private LeaseManager() {
    // A single daemon thread, so feature loads, the bulk sender and scheduled updaters run one at
    // a time in submission order and never keep the JVM alive.
    executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    log.debug("LeaseManager added as RedeployStatisticsObserver");

    ActivationManager.getInstance().initialize();

    // The hook calls shutdown on JVM exit, so the client is closed even when closeInstance is
    // never called.
    Runtime.getRuntime().addShutdownHook(new LeaseShutdownThread(this, "rebel-leaseManager-shutdown"));
  }

  /**
   * Initializes License Server interaction.
   *
   * @param request Data about the licensing
   */
  public synchronized LicenseDto acquireLease(String redirectUrl, LicenseRequest request)
      throws LicensingException, ActivationException {
    // Both checks run before any client is built; a bad email or URL fails with fault code 5.
    validateEmail(request.email);
    validateCredentials(redirectUrl);

    // Throws IllegalStateException when the manager is closed or the URL yields no server URL.
    final LicenseServerClient offlineClient = createClient(redirectUrl);

    if (request.requiresRegistration()) {
      // Only fault code 23 from this status probe aborts activation; other failures are logged and
      // ignored.
      checkClientStatus(request.clientKey, request.clientValue, offlineClient);
    }
    final Runnable acquisitionTask = new LeaseAcquisitionTask(this, request, offlineClient);

    try {
      final LicenseDto lease = offlineClient.transferLease(request);
      // The task runs synchronously here, not on the executor, so the new client is installed
      // before getClient is used below; otherwise getClient could create a client from the
      // configured URL instead.
      acquisitionTask.run();
      // The lease is set after setClient, so scheduling sees it. This first attempt may return
      // early because features are still loading on the executor; loadClientFeatures then retries.
      this.lease = lease;
      scheduleLeaseUpdates(getClient());
    } catch (LicensingActivationFailure e) {
      // An activation failure still sends the notice and installs the client, but clears the lease
      // before rethrowing; any other exception from transferLease leaves the previous client in
      // place.
      acquisitionTask.run();
      this.lease = null;
      throw e;
    }

    // This is the field, which was just set to the transferred lease.
    return lease;
  }

  private void validateCredentials(String url) throws ActivationException {
    String messageCode = "INVALID_CREDENTIALS";
    if (org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.isBlank(url)) {
      throw createActivationException(messageCode, null);
    }

    URI uri = null;
    try {
      uri = URI.create(url);
      String path = uri.getPath();
      UUID.fromString(org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils.substringAfterLast(path, "/"));
    } catch (IllegalArgumentException e) {
      throw createActivationException(messageCode, e);
    }
  }

  private void validateEmail(String email) throws ActivationException {
    // Only checks for an '@': 'a@' passes, while null and 'user.example.com' fail.
    if (email == null || !email.contains("@")) {
      throw createActivationException("INVALID_EMAIL", null);
    }
  }

  private ActivationException createActivationException(String messageCode, Exception exception) {
    LicensingMessage licensingMessage = LicensingMessages.build(messageCode, "", null);
    return new ActivationException(5, exception, licensingMessage);
  }

  /**
   * Ordered execution.
   */
  public void execute(Runnable run) {
    // Tasks share the single executor thread, so they run after any feature load or bulk send
    // already queued.
    executor.execute(run);
  }

  /**
   * Probes the license status before registration; runtime errors are swallowed just like
   * licensing failures.
   */
  private void checkClientStatus(String clientKey, String clientValue, LicenseServerClient client) throws ActivationException {
    try {
      client.getLicenseStatus(clientKey, clientValue);
    } catch (ActivationException e) {
      log.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        throw e;
      }
    } catch (LicensingException e) {
      log.debug("LS client checking failed: {}", e.getMessage());
    } catch (RuntimeException e) {
      log.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /*
   * Sends the reactivation notice, preferring the current client when the new one points to another server.
   */
  void refreshLease(LicenseRequest request, LicenseServerClient anotherClient) {
    if (!request.requiresRegistration()) {
      return;
    }

    LicenseServerClient client = this.client.get();

    // With no current client, or one with the same root URL, the new client sends the notice
    // itself.
    if (client != null && !client.getServerRootUrl().equals(anotherClient.getServerRootUrl())) {
      anotherClient = client;
    }

    anotherClient.notifyReactivation(request);
  }

  /**
   * With no client this returns true; otherwise it is true only while the online lease field is
   * set, which taking an offline lease clears.
   */
  public boolean hasLease() {
    if (client.get() == null) {
      return true;
    }

    return lease != null;
  }

  /**
   * Synchronized with acquireLease, so the two never interleave. The first getClient call may
   * create and install a client from the configured license URL.
   */
  public synchronized LicenseDto renewLease() throws LicensingException, ActivationException {
    if (closed) {
      throw new LicensingException("LeaseManager is closed, not updating the lease");
    }

    // LeaseUpdater first returns a valid stored offline lease; if it throws, the field keeps its
    // old value.
    lease = new LeaseUpdater(getClient()).obtainLease(lease);
    scheduleLeaseUpdates(getClient());

    return lease;
  }

  private void handleRedeployStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
    // Reads the field directly rather than through getClient, so a statistics event never creates
    // a client.
    if (client.get() == null) {
      return;
    }

    // With bulk statistics on, events are not sent one by one.
    if (hasBulkStatistics()) {
      return; // Bulk statistics enabled.
    }

    getClient().submitStatistics(event);
  }

  /**
   * Takes an offline lease via the client
   *
   * @param duration in days
   * @return license dto
   */
  public LicenseDto acquireOfflineLease(int duration) throws ActivationException {
    return acquireOfflineLease(duration, false);
  }

  /**
   * Takes an offline lease via the client
   *
   * @param duration in days
   * @return license dto
   */
  public LicenseDto acquireOfflineLeaseWithAutoRenew(int duration) throws ActivationException {
    return acquireOfflineLease(duration, true);
  }

  /**
   * Takes the lease through the current client and saves it locally if it is offline; any
   * LicensingException is rethrown as fault code 5 with the same message.
   */
  private LicenseDto acquireOfflineLease(int duration, boolean autoRenew) throws ActivationException {
    log.info("going offline for {} days, via autorenew: {}", duration, autoRenew);
    try {
      LicenseDto lease = getClient().acquireLease(duration, autoRenew);
      lease.saveIfOffline();
      // keep-offline is set on the successful lease acquisition
      if (ActivationManager.getInstance().isKeepOffline()) {
        ActivationManager.getInstance().setKeepOffline(true);
      }
      // we definitely don't have an online lease anymore
      this.lease = null;
      log.infoEcho("Successfully acquired an offline token. Valid until {}", lease.getValidUntilText());
      return lease;
    } catch (LicensingException e) {
      log.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new ActivationException(5, e, e.getLicensingMessage());
    }
  }

  /**
   * Keep-offline is turned off first, even when there is nothing to delete or the server refuses.
   * A refusal keeps the local offline lease and throws fault code 20.
   */
  public void deleteOfflineLease() throws ActivationException {
    ActivationManager.getInstance().setKeepOffline(false);
    LicenseDto offlineLease = ActivationManager.getInstance().getOfflineLease();
    if (offlineLease == null) {
      log.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    log.info("Deleting lease on server-side ..");
    if (getClient().deleteLease(offlineLease)) {
      clearLease();
      log.infoEcho("Offline seat successfully deactivated.");
    } else {
      log.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      throw new ActivationException(20, null);
    }
  }

  public static boolean hasOfflineLease() {
    return ActivationManager.getInstance().getOfflineLease() != null;
  }

  /**
   * Removes the stored offline lease only when it exists and is no longer valid; no server call is
   * made.
   */
  public void deleteExpiredOfflineLease() {
    LicenseDto offlineLease = ActivationManager.getInstance().getOfflineLease();
    if (offlineLease != null) {
      if (!offlineLease.isValidNow()) {
        clearLease();
        log.infoEcho("Local expired offline seat deleted.");
      }
    }
  }

  /**
   * Clears both the stored offline lease and the in-memory online lease.
   */
  private void clearLease() {
    ActivationManager.getInstance().clearOfflineLease();
    lease = null;
  }

  @Override
  public String toString() {
    return new org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder(this, org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle.DEFAULT_STYLE).append("lease", lease).toString();
  }

  /**
   * Synchronized lazy creation; the first call builds the executor, registers the statistics
   * listener and shutdown hook, and initializes activation.
   */
  public synchronized static LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }

    return instance;
  }

  /**
   * Does nothing when no instance exists, including after a shutdown, because shutdown sets the
   * instance to null.
   */
  public static void closeInstance() {
    if (instance != null) {
      instance.shutdown();
    }
  }

  public ActivationException getLicensingError() {
    // Like the other delegating methods, this may create and install a client from configuration
    // when none is set.
    return getClient().getPendingStatus();
  }

  /**
   * Forwards redeploy statistics to the License Server unless bulk statistics are used.
   */
  @Override
  public void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
    log.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);

    handleRedeployStatistics(event);
  }

  public void flushClient() {
    getClient().checkAvailability();
  }

  public String getClientInfo() {
    return getClient().getServerAddress();
  }

  /**
   * Null, as passed by shutdown through setClient, queues nothing.
   */
  private void loadFeaturesAsync(final LicenseServerClient client) {
    if (client == null) {
      return;
    }

    executor.execute(new FeatureLoadTask(this, client));
  }

  /**
   * Runs on the executor thread. Features are stored under this client's URL even if it has since
   * been replaced, while the bulk flag and scheduling read the current client's URL.
   */
  void loadClientFeatures(LicenseServerClient client) {
    Set<String> features = client.getFeatures();
    clientFeatures.put(client.getServerRootUrl(), features);
    log.info("Loaded client features for url: {} -> {}", client.getServerRootUrl(), features);
    ActivationManager.getInstance().setBulkStatisticsEnabled(hasBulkStatistics());

    // Retries scheduling now that features are known; the bulk sender can start from here after
    // acquireLease's own attempt returned early.
    scheduleLeaseUpdates(client);
  }

  /**
   * Starts the bulk sender only when there is no existing job, a lease valid now and the
   * bulk-statistics feature on the current client; its first run has no delay.
   */
  private void scheduleLeaseUpdates(LicenseServerClient client) {
    if (updateFuture.get() != null) {
      // Already have an update sender.
      return;
    }

    if (lease == null || !lease.isValidNow()) {
      // Wait until a valid lease is acquired.
      return;
    }

    if (!hasBulkStatistics()) {
      // Server does not support bulk statistics.
      return;
    }

    ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new BulkStatsSender(client), 0, 15, TimeUnit.MINUTES);
    // Another thread may have installed a job between the check and here; in that case this one
    // cancels its own, so only one sender runs.
    if (!updateFuture.compareAndSet(null, future)) {
      // There is already a future.
      future.cancel(true);
    }
  }

  /**
   * Returns false until the current client's features are loaded, for example right after
   * setClient and before the feature load task has run.
   */
  boolean hasBulkStatistics() {
    LicenseServerClient rootClient = client.get();
    if (rootClient == null) {
      return false;
    }

    Set<String> features = clientFeatures.get(rootClient.getServerRootUrl());
    if (features == null) {
      return false;
    }

    return features.contains("bulk-statistics");
  }

  public String resendVerificationEmail() throws LicensingException, ActivationException {
    return getClient().resendVerificationEmail();
  }

  /**
   * Uses the proxy transport when one is set. A client with no server URL is closed before the
   * exception is thrown.
   */
  private LicenseServerClient createClient(String url) {
    if (closed) {
      throw new IllegalStateException("We are closed already, cannot create LS client");
    } else {
      LicenseServerClient client = proxyTransport != null ? new LicenseServerClient(url, proxyTransport) : new LicenseServerClient(url);

      if (client.hasServerUrl()) {
        client.setExtraParams(clientProperties);
        return client;
      } else {
        client.close();
        throw new IllegalStateException("LS client not configured. " + url);
      }
    }
  }

  /**
   * Closes the old client and cancels its bulk job before installing the new one. Features load
   * asynchronously, so bulk statistics read false until they arrive. Passing null only tears down.
   */
  final void setClient(LicenseServerClient client) {
    LicenseServerClient oldClient = this.client.get();
    if (oldClient != null) {
      oldClient.close();
    }

    ScheduledFuture<?> future = updateFuture.get();
    if (future != null) {
      // Cancelling with interruption also stops a send that is running; the reset lets
      // scheduleLeaseUpdates start a new job for the next client.
      future.cancel(true);
      updateFuture.set(null);
    }

    this.client.set(client);
    loadFeaturesAsync(client);
  }

  /**
   * Returns the current client or lazily creates one from the configured license URL; it throws
   * IllegalStateException after shutdown or when the URL is not configured.
   */
  private LicenseServerClient getClient() {
    LicenseServerClient client = this.client.get();
    if (client != null) {
      return client;
    }

    client = createClient(LicensingConfig.getLicenseUrl());
    setClient(client);

    return client;
  }

  /**
   * The IDE's proxy; the next license server client connects through it.
   */
  public void setProxyProvider(org.zeroturnaround.http.ProxyProvider provider) {
    proxyTransport = provider == null ? null : new ProxyProviderTransport(provider);
  }

  public void scheduleLeaseUpdater(Runnable runnable, int period, TimeUnit timeUnit) {
    log.debug("scheduling lease updater: {}, {}, runnable: {}", period, timeUnit, runnable);
    // This schedule's handle is not kept, so setClient does not cancel it; it stops only when the
    // executor is shut down. The first run comes after one period.
    executor.scheduleWithFixedDelay(runnable, period, period, timeUnit);
  }

  /**
   * Order matters here. closed is set first so that createClient fails, setClient(null) closes the
   * client and cancels the bulk job, and then running tasks are interrupted. The wait for them
   * lasts at most 5 seconds, and an interrupt during it is restored on the thread.
   */
  public void shutdown() {
    log.info("closing");

    closed = true;

    setClient(null);
    executor.shutdownNow();
    lease = null;
    clientFeatures.clear();
    // Lets getInstance build a new manager afterwards.
    instance = null;

    try {
      boolean terminated = executor.awaitTermination(5, TimeUnit.SECONDS);
      if (!terminated) {
        log.warn("LeaseManager thread pool did not terminate within 5 seconds");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

}
