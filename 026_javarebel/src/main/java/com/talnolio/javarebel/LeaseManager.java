/*
 * Keeps one process-wide lease and the LeaseClient used to reach the license server, creating the
 * client lazily and replacing it on activation, migration or proxy change. Client swaps go through
 * setClient, which closes the old client, cancels the bulk-statistics schedule and queues a
 * feature load on the executor thread. That load records the server's features and then tries to
 * start bulk statistics. Redeploy events are sent one by one unless the server offers bulk
 * statistics.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

import com.talnolio.javarebel.conf.ConfigKeys;
import com.talnolio.javarebel.conf.LeaseConfig;

/**
 * Manages lease related tasks such as checking the license server or checking the lease.
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {
  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Null until first needed; a proxy change resets it so the next currentClient call builds a
   * client with the new proxy.
   */
  private final AtomicReference<LeaseClient> clientRef = new AtomicReference<LeaseClient>(null);

  /**
   * Feature sets keyed by server URL, written by loadFeatures on the executor thread and read by
   * isBulkStatisticsEnabled.
   */
  final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<String, Set<String>>();

  /**
   * Handle of the single bulk-statistics schedule; non-null means scheduling is already done for
   * the current client.
   */
  private final AtomicReference<ScheduledFuture<?>> updaterFuture = new AtomicReference<ScheduledFuture<?>>(null);

  private final HttpProxyHolder.ProxyChangeListener proxyChangeListener = new HttpProxyHolder.ProxyChangeListener() {
    @Override
    public final void call(ProxyProvider provider) {
      clientRef.set(null);
    }
  };

  /**
   * Volatile because the executor thread reads it in scheduleLeaseUpdates while synchronized
   * methods replace it.
   */
  private volatile EnterpriseLicenseData lease;

  private static LeaseManager instance;

  /**
   * One daemon thread runs feature loads and the bulk-statistics sender one at a time.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());

  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver");
    OfflineLeaseStore.init();
    HttpProxyHolder.getInstance().addListener(proxyChangeListener);
  }

  private static ThreadFactory createThreadFactory() {
    return new LeaseThreadFactory();
  }

  private void execute(Runnable runnable, int delay, TimeUnit timeUnit) {
    LOG.debug("scheduling lease updater: {}, {}, runnable: {}", delay, timeUnit, runnable);
    executor.scheduleWithFixedDelay(runnable, delay, delay, timeUnit);
  }

  private void execute(Runnable cmd) {
    executor.execute(cmd);
  }

  /**
   * Client close and updater cancel come first, then the executor stops; clearing instance lets
   * getInstance build a fresh manager.
   */
  private synchronized void shutdown() {
    setClient(null);
    executor.shutdown();
    lease = null;
    clientFeatures.clear();
    instance = null;
  }

  /**
   * Builds a client from the configured URL, checks status, creates the lease, installs the
   * client, migrates the lease if required and tries to start bulk statistics; on ClientException
   * the client is still installed but the lease is cleared and the error rethrown.
   */
  public final synchronized EnterpriseLicenseData activate(String username, String guid)
      throws LicenseServerException, Licensing.ActivationException {
    final LeaseClient client = createClient(LeaseConfig.getServerUrl());
    checkClient(username, guid, client);

    // Status is reported before setClient, so sendClientStatus still sees the previously installed
    // client.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        sendClientStatus(username, guid, client);
        setClient(client);
      }
    };
    try {
      EnterpriseLicenseData lease = client.createLease(username, guid);
      // Must run before migrateToZtlm, which treats currentClient() as the client to migrate from.
      runnable.run();
      this.lease = migrateToZtlm(lease);
      scheduleLeaseUpdates(currentClient());
    } catch (ClientException e) {
      runnable.run();
      this.lease = null;
      throw e;
    }
    return this.lease;
  }

  /**
   * Checks the client status at the license server.
   *
   * @param username username
   * @param guid     user guid
   * @param client   license server client
   * @throws Licensing.ActivationException rethrown if the server reports fault code 23
   */
  private static void checkClient(String username, String guid, LeaseClient client)
      throws Licensing.ActivationException {
    String clientGuid = ClientIdentity.getGuid();
    // The local identity's own guid skips the server check.
    if (clientGuid.equals(guid)) {
      return;
    }
    try {
      client.checkStatus(username, guid);
    } catch (Licensing.ActivationException e) {
      LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        throw e;
      }
    } catch (Exception e) {
      // Any exception with server request will be ignored
      LOG.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  private void sendClientStatus(String username, String guid, LeaseClient client) {
    String clientGuid = ClientIdentity.getGuid();
    if (clientGuid.equals(guid)) {
      return;
    }
    LeaseClient clientForCheck = client;
    LeaseClient existingClient = clientRef.get();
    // clientRef still holds the previous client here; if it points at another server the report
    // goes there instead.
    if (existingClient != null && !existingClient.getUrl().equals(client.getUrl())) {
      clientForCheck = existingClient;
    }
    clientForCheck.reportClientStatus(username, guid);
  }

  /**
   * Renews through a LeaseCreator bound to the current client, then retries starting bulk
   * statistics in case the lease just became valid.
   */
  public final synchronized EnterpriseLicenseData renewLease() throws LicenseServerException, Licensing.ActivationException {
    LeaseCreator creator = new LeaseCreator(currentClient(), createLeaseCallback());
    lease = creator.obtainLease(lease);
    scheduleLeaseUpdates(currentClient());
    return lease;
  }

  private LeaseCreator.LeaseTransformer createLeaseCallback() {
    return new LeaseCallback(this);
  }

  /**
   * True when no client exists yet or a lease is held; false only while a client is set without a
   * lease.
   */
  private boolean isReady() {
    if (clientRef.get() == null) {
      return true;
    } else if (lease != null) {
      return true;
    }
    return false;
  }

  private void sendStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
    if (clientRef.get() == null) {
      return;
    }
    if (isBulkStatisticsEnabled()) {
      return;
    }
    currentClient().sendStatistics(event);
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).
        append("lease", lease).
        toString();
  }

  /**
   * Lazy singleton; construction registers the statistics and proxy listeners and initializes the
   * offline store.
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  /**
   * Stores the offline lease and drops the in-memory one, so a later renewLease finds it through
   * LeaseCreator's offline lookup; server failures become an ActivationException with code 5.
   */
  public final synchronized EnterpriseLicenseData acquireOfflineLease(int duration) throws Licensing.ActivationException {
    LOG.info("going offline ..");
    try {
      LeaseClient client = currentClient();
      EnterpriseLicenseData lease = client.requestLease(duration);
      lease = migrateToZtlm(lease);
      lease.storeOffline();
      this.lease = null;
      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", lease.getValidUntil());
      return lease;
    } catch (LicenseServerException e) {
      LOG.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new Licensing.ActivationException(5, e, e.getDetails());
    }
  }

  /**
   * Acts only on a stored offline lease; on success it is removed locally and from memory,
   * otherwise the seat stays taken and code 20 is thrown.
   */
  public final void deleteLease() throws Licensing.ActivationException {
    EnterpriseLicenseData offlineLease = OfflineLeaseStore.getOfflineLease();
    if (offlineLease == null) {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }
    LOG.info("Deleting lease on server-side ..");
    LeaseClient client = currentClient();
    boolean success = client.deleteLease(offlineLease);
    if (success) {
      clearLease();
      LOG.infoEcho("Offline seat successfully deactivated.");
    } else {
      LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      throw new Licensing.ActivationException(20, null);
    }
  }

  public static boolean hasOfflineLease() {
    return (OfflineLeaseStore.getOfflineLease() != null);
  }

  public final int getSeats() throws Licensing.ActivationException {
    LeaseClient client = currentClient();
    int seats = client.getSeats();
    return seats;
  }

  /**
   * Deletes the stored offline lease only once it is no longer valid.
   */
  public final void removeExpiredOfflineLease() {
    EnterpriseLicenseData offlineLease = OfflineLeaseStore.getOfflineLease();
    if (offlineLease == null) {
      // no offline lease exists
      return;
    }
    if (!offlineLease.isValid()) {
      // expired.. should be removed!
      clearLease();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  private void clearLease() {
    OfflineLeaseStore.delete();
    lease = null;
  }

  /**
   * Without a client nothing is sent; with bulk statistics on, BulkStatsSender handles reporting
   * instead.
   */
  @Override
  public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
    if (clientRef.get() == null) {
      return;
    }
    if (isBulkStatisticsEnabled()) {
      // do nothing here
      return;
    }
    currentClient().sendStatistics(event);
  }

  public final void flushStatistics() {
    LeaseClient client = currentClient();
    client.flushStatistics();
  }

  private void scheduleClientUpdate(LeaseClient client) {
    if (client == null) {
      return;
    }
    execute(new ClientFeaturesLoader(this, client));
  }

  /**
   * Runs on the executor thread after each setClient; scheduling is retried here because earlier
   * calls saw no features and returned early.
   */
  void loadFeatures(LeaseClient client) {
    Set<String> features = client.getFeatures();
    clientFeatures.put(client.getUrl(), features);
    LOG.info("Loaded client features for url: {} -> {}", client.getUrl(), features);
    OfflineLeaseStore.setBulkStatisticsEnabled(isBulkStatisticsEnabled());
    scheduleLeaseUpdates(client);
  }

  /**
   * Starts at most one BulkStatsSender, only for a valid lease on a server offering
   * bulk-statistics; it runs at once, then 15 minutes after each run ends.
   */
  final void scheduleLeaseUpdates(LeaseClient client) {
    if (updaterFuture.get() != null) {
      return;
    }
    if (lease == null) {
      return;
    } else if (!lease.isValid()) {
      return;
    } else if (!isBulkStatisticsEnabled()) {
      return;
    }

    ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new BulkStatsSender(client), 0, 15, TimeUnit.MINUTES);
    // If another thread won the race, this schedule is cancelled so only one remains.
    if (!updaterFuture.compareAndSet(null, future)) {
      future.cancel(true);
    }
  }

  /**
   * Checks if bulk statistics update should run.
   *
   * @return true if the update scheduler should be running.
   */
  final boolean isBulkStatisticsEnabled() {
    // False until loadFeatures has stored features for the current client's exact URL, so a new
    // client starts with per-event statistics.
    LeaseClient client = clientRef.get();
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
   * Creates a client for the given url; fails if the client is not configured.
   */
  private static LeaseClient createClient(String url) {
    ProxyProvider proxyProvider = HttpProxyHolder.getInstance().getProxy();
    LeaseClient client = new LeaseClient(url, proxyProvider);
    // A client reporting a null URL is closed and an IllegalStateException names the given url.
    if (client.getUrl() != null) {
      return client;
    }
    client.close();
    throw new IllegalStateException("LS client not configured. " + url);
  }

  /**
   * The old client is closed and its updater cancelled before the new one is installed and its
   * feature load queued; null just clears.
   */
  private void setClient(LeaseClient client) {
    LeaseClient oldClient = clientRef.get();
    if (oldClient != null) {
      oldClient.close();
    }
    ScheduledFuture<?> currentUpdater = updaterFuture.get();
    if (currentUpdater != null) {
      currentUpdater.cancel(true);
      updaterFuture.set(null);
    }
    clientRef.set(client);
    scheduleClientUpdate(client);
  }

  /**
   * Lazily builds and installs a client from the configured server URL when none is set.
   */
  private LeaseClient currentClient() {
    LeaseClient client = clientRef.get();
    if (client != null) {
      return client;
    }
    client = createClient(LeaseConfig.getServerUrl());
    setClient(client);
    return client;
  }

  /**
   * Unneeded migration returns the input. On success the new client replaces the current one, the
   * configured URL is cleared, the new URL stored and the offline store marked migrated; on any
   * exception the error goes on the old client, the new client is closed and the input returned.
   */
  @Nonnull
  EnterpriseLicenseData migrateToZtlm(@Nonnull EnterpriseLicenseData licenseData) {
    if (!licenseData.isMigrationRequired()) {
      return licenseData;
    }
    LeaseClient old = currentClient();
    LeaseClient newClient = null;
    try {
      // The new URL appends the old client's suffix to ConfigKeys.ZTLM_URL.
      String ZtlmUrl = ConfigKeys.ZTLM_URL + old.getUrlSuffix();
      newClient = createClient(ZtlmUrl);

      EnterpriseLicenseData newLicenseData = newClient.migrateLease(licenseData.getMigrationData());
      LOG.info("User has been migrated from {} to ZTLM {}", old.getUrl(), ZtlmUrl);

      old.setMigrationError(null);
      setClient(newClient);
      LeaseConfig.setServerUrl(null);
      ZtlmMigrator.storeUrl(ZtlmUrl);
      OfflineLeaseStore.markMigrated();
      licenseData = newLicenseData;
    } catch (Exception e) {
      String message = e.getClass().getName() + " " + e.getMessage();
      LOG.error("Migration to ZTLM failed {}", message);
      old.setMigrationError(message);
      if (newClient != null) {
        newClient.close();
      }
    }
    return licenseData;
  }
}
