/*
 * Process-wide singleton that owns the current license server client, the current lease, the
 * feature sets fetched per server URL and one daemon scheduler thread. activate validates input,
 * acquires a lease, swaps in the new client and may migrate an auto-renewing lease to a ZTLM
 * server. replaceClient closes the old client, cancels the bulk-statistics task and queues a
 * feature load for the new one. When that load finds the bulk-statistics feature and the lease is
 * valid, loadFeatures starts a 15-minute statistics task. Redeploy events are sent one by one only
 * when that feature is absent. Offline leases are persisted and removed through AuthTokenStore.
 */
package com.talnolio.javarebel;

import java.net.URI;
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

import javax.annotation.Nonnull;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsEvent;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import com.talnolio.javarebel.conf.ServerConfig;

public final class LeaseManager implements RedeployStatisticsListener {

  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS"); //$NON-NLS-1$
  /**
   * Created lazily by getInstance and cleared by reset, so the next getInstance builds a fresh
   * manager.
   */
  private static LeaseManager instance;

  /**
   * Null until activate or the first getOrCreateClient; changed only through replaceClient, which
   * closes the previous client.
   */
  private final AtomicReference<LicenseServerClient> currentClient = new AtomicReference<LicenseServerClient>(null);
  /**
   * Keyed by client URL. Entries outlive client swaps until reset, so returning to a URL reuses
   * the feature set it loaded before.
   */
  final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<String, Set<String>>();
  /**
   * At most one bulk-statistics task is kept here: scheduleLeaseUpdates returns early while it is
   * set, and compareAndSet settles races.
   */
  private final AtomicReference<ScheduledFuture<?>> renewalTask = new AtomicReference<ScheduledFuture<?>>(null);

  /**
   * Volatile because the executor thread reads it in scheduleLeaseUpdates, while
   * acquireOfflineLease and clearLease write it without holding the monitor.
   */
  private volatile OfflineLease lease;

  /**
   * A single thread, so feature loads and statistics runs never overlap each other.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());

  private static ThreadFactory createThreadFactory() {
    return new LeaseThreadFactory();
  }

  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver");
    AuthTokenStore.initialize();
  }

  /**
   * Activates against the given license server and acquires a lease from it.
   *
   * @return the license information object
   */
  public synchronized final OfflineLease activate(String baseUrl, final Credentials credentials) throws LicensingException, ActivationException {
    // Both checks run before any client is created, so a bad email or URL leaves the manager's
    // state untouched.
    validateEmail(credentials.email);
    validateClientUrl(baseUrl);
    final LicenseServerClient client = createClient(baseUrl);

    // Only fault code 23 from the seat check aborts activation; any other failure is logged and
    // ignored.
    if (credentials.hasSeatCredentials()) {
      checkClientStatus(credentials.uniqueSeatId, credentials.seatClientId, client);
    }

    // Runs on success and also on LeaseRequestException, so email, GUID, usage and the client swap
    // are kept even when the server refuses the lease. Any other exception skips it and leaves the
    // current client in place.
    final Runnable cleanupAction = new Runnable() {

      @Override
      public void run() {
        ActivationSettings.saveEmail(credentials.email);
        if (credentials.hasSeatCredentials()) {
          InstallationGuidProvider.saveGuid(credentials.clientId);
        }
        recordUsage(credentials, client);

        replaceClient(client);
      }
    };

    try {
      OfflineLease offlineLease = client.acquireLease(credentials);
      // Must precede migrateToZtlm, which uses getOrCreateClient and so needs the new client
      // already installed.
      cleanupAction.run();
      lease = migrateToZtlm(offlineLease);
      // Right after replaceClient the feature load is still queued, so this only starts a task if
      // features for this URL were loaded earlier; otherwise loadFeatures starts it.
      scheduleLeaseUpdates(getOrCreateClient());
    } catch (LeaseRequestException ex) {
      cleanupAction.run();
      // With a client installed and no lease, isReady now reports false.
      lease = null;
      throw ex;
    }
    return lease;
  }

  /**
   * Besides being non-blank, the URL's last path segment must parse as a UUID. A path ending in a
   * plain word fails, and so does a malformed URI; both give INVALID_CREDENTIALS.
   */
  private void validateClientUrl(String baseUrl) throws ActivationException {
    if (StringUtils.isBlank(baseUrl)) {
      throw createActivationException("INVALID_CREDENTIALS", null); //$NON-NLS-1$
    }
    try {
      URI uri = URI.create(baseUrl);
      String unusedUuid = StringUtils.substringAfterLast(uri.getPath(), "/"); //$NON-NLS-1$
      UUID.fromString(unusedUuid);
    } catch (IllegalArgumentException e) {
      throw createActivationException("INVALID_CREDENTIALS", e); //$NON-NLS-1$
    }
  }

  private void validateEmail(String email) throws ActivationException {
    // StringUtils.contains returns false for null, so a null email is rejected here too. Only the
    // presence of '@' is checked.
    if (!StringUtils.contains(email, "@")) { //$NON-NLS-1$
      throw createActivationException("INVALID_EMAIL", null); //$NON-NLS-1$
    }
  }

  private static ActivationException createActivationException(String code, Exception cause) {
    LicensingMessage message = LicensingMessages.create(code, ""); //$NON-NLS-1$
    return new ActivationException(5, cause, message);
  }

  void execute(Runnable command) {
    executor.execute(command);
  }

  /**
   * Static and stateless: it only decides whether a seat-status failure is fatal.
   */
  private static void checkClientStatus(String uniqueSeatId, String clientId, LicenseServerClient client) throws ActivationException {
    try {
      client.checkClient(uniqueSeatId, clientId);
    } catch (ActivationException e) {
      LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        throw e;
      }
      // otherwise silent
    } catch (Exception e) {
      LOG.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /**
   * Called from the cleanup action before replaceClient, so currentClient is still the previous
   * one. If that client points at a different URL, usage is recorded through it rather than the
   * new client.
   */
  private void recordUsage(final Credentials credentials, final LicenseServerClient client) {
    if (!credentials.hasSeatCredentials()) {
      return;
    }
    LicenseServerClient usage = client;
    LicenseServerClient oldClient = currentClient.get();
    if (   oldClient != null
        && !oldClient.getUrl().equals(client.getUrl()))
    {
      usage = oldClient;
    }

    usage.recordUsage(credentials);
  }

  /**
   * Migrates an auto-renewing lease to the ZTLM server. Returns the given
   * lease unchanged if it is not auto-renewing or if the migration fails.
   */
  @Nonnull
  OfflineLease migrateToZtlm(@Nonnull OfflineLease lease) {
    // Leases that are not auto-renewing return as is, with no network traffic.
    if (!lease.getAutoRenew()) {
      return lease;
    }
    LicenseServerClient oldClient = getOrCreateClient();
    LicenseServerClient newClient = null;
    try {
      // The target URL is the ZTLM prefix joined to the current client's URL suffix.
      String actualZtlmUrl = com.talnolio.javarebel.conf.ServerUrls.ZTLM_URL_PREFIX + oldClient.getUrlSuffix();
      newClient = createClient(actualZtlmUrl);
      OfflineLease offlineLease;
      // An offline lease is reacquired as offline for the same day count. A temporary one is
      // requested with credentials built from the lease's own client name and id.
      if (lease.getOffline()) {
        offlineLease = newClient.acquireOfflineLease(lease.getValidityDays(), false);
      } else {
        offlineLease = newClient.acquireLease(new Credentials(lease.getClientName(), lease.getClientId(), lease.getClientName(), lease.getClientId()));
      }
      LOG.info("User has been migrated from {} to ZTLM {}", oldClient.getUrl(), actualZtlmUrl);
      // Reported before replaceClient, because replaceClient closes oldClient. A null error text
      // marks success; the failure path sends the exception class and message instead.
      oldClient.reportMigration(lease.getClientId(), lease.getClientName(), null);
      replaceClient(newClient);
      ActivationSettings.saveServerUrl(actualZtlmUrl);
      AuthTokenStore.onMigratedToZtlm();
      return offlineLease;
    } catch (Exception e) {
      LOG.warn("Migration to ZTLM failed {}", e.getMessage(), e);
      String errorMessage = e.getClass().getName() + " " + e.getMessage();
      oldClient.reportMigration(lease.getClientId(), lease.getClientName(), errorMessage);
      if (newClient != null) {
        newClient.close();
      }
      // On failure the original lease is returned, and the new client is closed so it is not left
      // open.
      return lease;
    }
  }

  /**
   * False only when a client exists but no lease is held, for example after a refused activation
   * or after going offline.
   */
  boolean isReady() {
    if (currentClient.get() == null) { // no client configured: no issues
      return true;
    }
    if (lease != null) {
      return true;
    }
    return false;
  }

  /**
   * Renews the current lease.
   */
  @Nonnull
  public synchronized final OfflineLease renewLease() throws LicensingException, ActivationException {
    // The renewer gets a callback into migrateToZtlm, so a renewed lease may come back from a ZTLM
    // server. Bulk scheduling is then retried for the current client.
    lease = new LeaseRenewer(getOrCreateClient(), createMigrationCallback()).renew(lease);
    scheduleLeaseUpdates(getOrCreateClient());
    return lease;
  }

  private LeaseRenewer.Migrator createMigrationCallback() {
    return new MigrationCallback(this);
  }

  /**
   * Never creates a client: events are dropped when none exists. They are also dropped when bulk
   * statistics are on, since the scheduled task sends them.
   */
  private void handleRedeployEvent(final RedeployStatisticsEvent event) {
    if (currentClient.get() == null) {
      // statistics are sent only when a client is present
      return;
    }
    if (hasBulkStatistics()) {
      // bulk statistics are sent by the scheduled task
      return;
    }

    final LicenseServerClient client = getOrCreateClient();
    client.sendStatistics(event);
  }

  /**
   * Lease an offline seat for {@code days} time, and save it.
   * @param days length of the seat to acquire
   * @throws ActivationException
   *           if we were unable to acquire the offline seat
   */
  public final OfflineLease goOffline(final int days) throws ActivationException {
    return acquireOfflineLease(days, false);
  }

  /**
   * Lease an offline auto-renewing seat for {@code days} time, and save it.
   * @param days length of the seat to acquire
   * @throws ActivationException
   *           if we were unable to acquire the offline seat
   */
  public final OfflineLease goOfflineAutoRenew(final int days) throws ActivationException {
    return acquireOfflineLease(days, true);
  }

  /**
   * Not synchronized, unlike activate and renewLease. The lease is migrated first, then saved,
   * which persists only when its offline flag is set. Clearing the in-memory lease afterwards
   * makes isReady false while a client exists. Any LicensingException becomes an
   * ActivationException that keeps the original message.
   */
  private OfflineLease acquireOfflineLease(final int days, boolean autoRenew) throws ActivationException {
    LOG.info("going offline for {} days, via autorenew: {}", days, autoRenew);

    try {
      OfflineLease offline = getOrCreateClient().acquireOfflineLease(days, autoRenew);
      offline = migrateToZtlm(offline);
      offline.saveOfflineLease();
      if (AuthTokenStore.shouldMarkOffline()) {
        AuthTokenStore.setOffline(true);
      }
      lease = null;
      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", offline.formatValidUntil());
      return offline;
    } catch (LicensingException ex) {
      LOG.warnEcho("Unable to acquire the offline token! {}", ex.getMessage());
      throw new ActivationException(5, ex, ex.getLicensingMessage());
    }
  }

  /**
   * Returns the offline seat to the server and deletes the locally stored token.
   * @throws ActivationException if the lease could not be deleted on the server
   */
  public final void returnOfflineSeat() throws ActivationException {
    // The offline mark is cleared first, even when no token exists or the server deletion fails.
    AuthTokenStore.setOffline(false);
    OfflineLease token = AuthTokenStore.loadOfflineLease();
    if (token == null) {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    LOG.info("Deleting lease on server-side ..");
    // The local token is deleted only after the server confirms; otherwise it stays and fault 20
    // is thrown.
    if (getOrCreateClient().deleteLease(token)) {
      clearLease();
      LOG.infoEcho("Offline seat successfully deactivated.");
    } else {
      LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      throw new ActivationException(20, null);
    }
  }

  /**
   * @return true if an offline token is stored
   */
  public static boolean hasOfflineToken() {
    return AuthTokenStore.loadOfflineLease() != null;
  }

  /**
   * Removes an expired offline seat.
   */
  public final void removeExpiredSeat() {
    final OfflineLease offlineLease = AuthTokenStore.loadOfflineLease();
    // isCurrentlyValid also fails when more than six months remain, so such a seat is removed as
    // well.
    if (offlineLease != null && !offlineLease.isCurrentlyValid()) {
      clearLease();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  private void clearLease() {
    AuthTokenStore.deleteOfflineLease();
    lease = null;
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("lease", lease)
      .toString();

  }

  /**
   * @return a singleton instance
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  /**
   * @return the client's activation error, if any
   */
  public final ActivationException getActivationError() {
    // Like getClientStatus and refreshClient, this creates a client from the configured URL if
    // none exists yet.
    return getOrCreateClient().getActivationError();
  }

  @Override
  public final void onRedeployStatisticsEvent(RedeployStatisticsEvent event) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
    handleRedeployEvent(event);
  }

  public final void refreshClient() {
    getOrCreateClient().refresh();

  }

  public final String getClientStatus() {
    return getOrCreateClient().getStatus();
  }

  private void scheduleFeatureLoad(LicenseServerClient client) {
    // replaceClient(null) from reset reaches here, and returning keeps it from submitting work to
    // an executor that is being shut down.
    if (client == null) {
      return;
    }

    execute(new FeatureLoadTask(this, client));
  }

  /**
   * Runs on the executor thread. It stores the features under the client URL, publishes the bulk
   * flag to the token store and then tries to start the statistics task.
   */
  void loadFeatures(final LicenseServerClient client) {
    Set<String> features = client.getFeatures();
    clientFeatures.put(client.getUrl(), features);
    LOG.info("Loaded client features for url: {} -> {}", client.getUrl(), features);
    AuthTokenStore.setBulkStatistics(hasBulkStatistics());
    scheduleLeaseUpdates(client);
  }

  /**
   * Starts the task only when none is running, the lease is valid and the current client has bulk
   * statistics. The first run is immediate, then each next run starts 15 minutes after the
   * previous one ends.
   */
  private void scheduleLeaseUpdates(final LicenseServerClient client) {
    if (renewalTask.get() != null) {
      return;
    }

    if (lease == null || !lease.isCurrentlyValid()) {
      return;
    }

    if (!hasBulkStatistics()) {
      return;
    }
    final ScheduledFuture<?> task = executor.scheduleWithFixedDelay(
        new BulkStatisticsTask(client),
        0, 15, TimeUnit.MINUTES);
    // If another thread stored a task first, this duplicate is cancelled.
    boolean set = renewalTask.compareAndSet(null, task);
    if (!set) {
      task.cancel(true);
    }
  }

  /**
   * False when no client exists or its URL has no loaded feature set yet, so bulk mode stays off
   * until loadFeatures has run.
   */
  final boolean hasBulkStatistics() {
    final LicenseServerClient client = currentClient.get();
    if (client == null) {
      return false;
    }
    Set<String> features = clientFeatures.get(client.getUrl());
    if (features == null) {
      return false;
    }
    return features.contains("bulk-statistics");
  }

  /**
   * A client with no resolvable URL is closed and reported through an unchecked
   * IllegalStateException, which activate does not catch.
   */
  private static LicenseServerClient createClient(String baseUrl) {
    LicenseServerClient newClient = new LicenseServerClient(baseUrl);
    if (newClient.getUrl() == null) {
      newClient.close();
      throw new IllegalStateException("LS client not configured. " + baseUrl);
    }
    return newClient;
  }

  /**
   * Clearing the task slot lets the next scheduleLeaseUpdates start a task bound to the new
   * client.
   */
  private void replaceClient(final LicenseServerClient newClient) {
    LicenseServerClient oldClient = currentClient.get();
    if (oldClient != null) {
      oldClient.close();
    }
    ScheduledFuture<?> future = renewalTask.get();
    if (future != null) {
      future.cancel(true);
      renewalTask.set(null);
    }
    currentClient.set(newClient);
    scheduleFeatureLoad(newClient);
  }

  private LicenseServerClient getOrCreateClient() {
    LicenseServerClient client = currentClient.get();
    if (client == null) {
      client = createClient(ServerConfig.getServerUrl());
      replaceClient(client);
    }
    return client;
  }

  /**
   * The first run comes one full interval after scheduling, not right away.
   */
  private void scheduleUpdater(Runnable command, int interval, TimeUnit unit) {
    LOG.debug("scheduling lease updater: {}, {}, runnable: {}", interval, unit, command);
    executor.scheduleWithFixedDelay(command, interval, interval, unit);
  }
  
  /**
   * replaceClient(null) runs before shutdown, so the old client is closed and the task cancelled
   * while the executor still accepts calls.
   */
  private synchronized void reset() {
    replaceClient(null);
    executor.shutdown();
    lease = null;
    clientFeatures.clear();
    instance = null;
  }



}// LeaseManager
