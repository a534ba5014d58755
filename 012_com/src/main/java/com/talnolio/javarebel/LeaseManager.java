/*
 * Keeps one shared license lease, taken first from local offline storage and otherwise from a
 * license server through a LicenseServerClient that is swapped out and closed whenever the URL or
 * proxy changes. renewLease is the main entry: it reuses a valid offline lease, else updates the
 * server lease, then falls back to two fresh create attempts with pauses between them. Every
 * server lease passes through migrateLease, which may move the client to the ZTLM server and
 * repoint the configured license URL. goOffline and releaseSeat store and delete offline tokens,
 * and redeploy events send statistics to the server.
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

import com.talnolio.javarebel.conf.ConfigKeys;
import com.talnolio.javarebel.conf.LicenseConfig;

public final class LeaseManager
  implements StatisticsCollector.RedeployStatisticsListener
{
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static LeaseManager instance;
  private ProxyProvider proxyProvider;
  /**
   * Replaced only through setClient; volatile so unsynchronized readers such as
   * isClientUnavailable and onRedeployStatisticsEvent see the newest client.
   */
  private volatile LicenseServerClient client;
  private volatile License lease;
  /**
   * Null while a create is in flight or after one failed; true only once acquireNewLease has
   * finished.
   */
  private volatile Boolean serverLeaseAcquired;
  
  private LeaseManager()
  {
    // The proxyProvider field is still null at this point, so this first client is built without a
    // proxy until setProxyProvider replaces it.
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    setClient(new LicenseServerClient(this.proxyProvider, LicenseConfig.getLicenseUrl()));
    

    LOG.debug("LeaseManager added as RedeployStatisticsObserver. client is: {}", new Object[] { this.client });
  }
  



  /**
   * An offline lease wins over the server; a server lease is returned only if valid, otherwise
   * null, and a missing client URL surfaces as ActivationException code 6 from requestLease.
   */
  private synchronized License obtainLease()
    throws Licensing.ActivationException
  {
    License lease = loadOfflineLease();
    if (lease != null) {
      return lease;
    }
    LOG.info("Contacting License Server", new Object[0]);
    if (((lease = requestLease()) != null) && (lease.isValid())) {
      LOG.info("Lease successfully acquired. Lease: {}", new Object[] { lease });
      return lease;
    }
    return null;
  }
  
  private synchronized License loadOfflineLease()
  {
    License offlineToken = License.readOfflineLease();
    if (offlineToken != null) {
      if (offlineToken.isValid()) {
        LOG.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.", new Object[0]);
        
        LOG.info("Lease : {}", new Object[] { offlineToken });
        this.lease = offlineToken;
        return this.lease;
      }
      // An invalid offline lease is deleted locally only, so the server seat is not freed.
      removeOfflineToken();
    } else {
      LOG.trace("No offline lease found from local storage", new Object[0]);
    }
    return null;
  }
  
  public final synchronized License activate()
    throws LicenseServerException, Licensing.ActivationException
  {
    // setClient is reached only after createLease succeeds, so if it throws the existing client
    // stays in use.
    LicenseServerClient tempClient = new LicenseServerClient(this.proxyProvider, LicenseConfig.getLicenseUrl());
    License activationLease = tempClient.createLease(-1);
    setClient(tempClient);
    this.lease = migrateLease(activationLease);
    return this.lease;
  }
  
  // Moves a lease that needs migration to the ZTLM server; on failure the given lease is kept.
  private License migrateLease(License activationLease)
    throws LicenseServerException, Licensing.ActivationException
  {
    if ((activationLease != null) && (activationLease.needsMigration())) {
      LicenseServerClient ztlmClient = null;
      try
      {
        // Built from the base server URL plus the current client's GUID; the client, the URL
        // override, the system property and the offline store are switched only after the migrated
        // lease has been created.
        String ztlmUrl = ConfigKeys.LICENSE_SERVER_URL + this.client.getServerGuid();
        ztlmClient = new LicenseServerClient(this.proxyProvider, ztlmUrl);
        License migratedLease = ztlmClient.createLease(activationLease.getDuration());
        LOG.info("User has been migrated from {} to ZTLM {}", new Object[] { this.client.getUrl(), ztlmUrl });
        
        // Cleared on the old client just before setClient closes it.
        this.client.setMigrationError(null);
        setClient(ztlmClient);
        LicenseConfig.setLicenseUrl(ztlmUrl);
        SystemProperties.set("rebel.license.url", ztlmUrl);
        
        OfflineLicenseStore.refresh();
        return migratedLease;
      }
      catch (Exception e) {
        // Any exception is caught here, so migration failure never fails the caller: the error is
        // recorded on the old client, the half-built ZTLM client is closed and the unmigrated
        // lease is returned.
        String error = e.getClass().getName() + " " + e.getMessage();
        LOG.error("Migration to ZTLM failed {}", new Object[] { error });
        this.client.setMigrationError(error);
        if (ztlmClient != null) {
          ztlmClient.close();
        }
        return activationLease;
      }
    }
    return activationLease;
  }
  
  public final LicenseInfo getLicenseInfo() throws LicenseServerException, Licensing.ActivationException
  {
    return this.client.getLicenseInfo();
  }
  
  private synchronized License requestLease() throws Licensing.ActivationException {
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }
    try {
      this.lease = acquireNewLease();
    } catch (LicenseServerException e) {
      LOG.warn("Failed to acquire License Server lease! {}", new Object[] { e.getMessage() });
    }
    return this.lease;
  }
  
  private boolean hasValidLease()
  {
    // With no client configured there is no server to check against, so this counts as valid.
    if (isClientUnavailable()) {
      return true;
    }
    return (this.lease != null) && (this.serverLeaseAcquired != null) && (this.serverLeaseAcquired.booleanValue());
  }
  
  private License acquireNewLease() throws LicenseServerException, Licensing.ActivationException {
    // Reset before the call and set true only after create and migrate both succeed, so an
    // exception leaves it null.
    this.serverLeaseAcquired = null;
    License newLease = migrateLease(this.client.createLease(-1));
    this.serverLeaseAcquired = Boolean.valueOf(true);
    return newLease;
  }
  
  private boolean isClientUnavailable() {
    // Read once into a local so both null checks test the same client.
    LicenseServerClient currentClient = this.client;
    if ((currentClient == null) || (currentClient.getUrl() == null)) {
      return true;
    }
    return false;
  }
  
  /**
   * Example: no lease, no offline token and a failing server gives obtainLease null, the update
   * step is skipped, then two creates run five seconds apart and the second failure's
   * LicenseServerException is thrown.
   */
  public final synchronized License renewLease()
    throws LicenseServerException, Licensing.ActivationException
  {
    if (this.lease == null) {
      this.lease = obtainLease();
      if ((this.lease != null) && (this.lease.isValid())) {
        return this.lease;
      }
    } else if ((this.lease.isOffline()) && (this.lease.isValid())) {
      return this.lease;
    }
    
    LOG.info("Trying to update lease with the License Server.", new Object[0]);
    long started = System.currentTimeMillis();
    if (this.lease != null) {
      try {
        this.lease = migrateLease(this.client.updateLease(this.lease));
      } catch (LicenseServerException e) {
        LOG.info("Lease update failed for '{}', {}", new Object[] { this.lease, e.getMessage() });
        // A failed update keeps the old lease, so if it is still valid the recovery creates below
        // are skipped and it is returned.
        ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(3L));
      }
    }
    if ((this.lease == null) || (!this.lease.isValid())) {
      LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", new Object[] { this.lease });
      try
      {
        this.lease = acquireNewLease();
      } catch (LicenseServerException e) {
        LOG.info("First lease create failed: {}", new Object[] { e.getMessage() });
        ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(5L));
      }
    }
    // Last attempt; unlike the previous one its failure is rethrown to the caller.
    if ((this.lease == null) || (!this.lease.isValid())) {
      try {
        this.lease = acquireNewLease();
      } catch (LicenseServerException e) {
        LOG.warn("Lease update FAILED! License Server licensing will now expire!", new Object[0]);
        
        throw e;
      }
    }
    LOG.info("Lease updated in {}ms (lease = {}).", new Object[] { Long.valueOf(System.currentTimeMillis() - started), this.lease });
    return this.lease;
  }
  
  public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent", new Object[0]);
    if (isClientUnavailable()) {
      return;
    }
    
    boolean leaseExists = false;
    // Only the lease check takes the lock; the network call below runs outside it so it does not
    // block renewLease.
    synchronized (this) {
      leaseExists = (this.lease != null) && (!this.lease.isOffline());
    }
    if (leaseExists) {
      LOG.trace("Class reloaded. Submitting statistics to server ..", new Object[0]);
      
      // The second argument is false when an online lease is held and true when there is none or
      // it is offline; failures are tolerated either way.
      if (this.client.submitStatistics(event, false)) {
        LOG.info("Class reload statistics submitted to License Server.", new Object[0]);
      }
    }
    else if (this.client.submitStatistics(event, true)) {
      LOG.info("Class reload statistics submitted to License Server.", new Object[0]);
    } else {
      LOG.info("Class reloaded. Submitting statistics to LS failed, but that's okay.", new Object[0]);
    }
  }
  

  public final synchronized License goOffline(int offlineDays)
    throws Licensing.ActivationException
  {
    LOG.info("going offline ..", new Object[0]);
    
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }
    
    try
    {
      // The stored token is returned but this.lease is cleared, so the next renewLease picks it up
      // through loadOfflineLease.
      License offlineToken = this.client.createLease(offlineDays);
      offlineToken = migrateLease(offlineToken);
      offlineToken.store();
      
      this.lease = null;
      
      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", new Object[] { offlineToken.getValidUntil() });
      
      return offlineToken;
    } catch (LicenseServerException e) {
      LOG.warnEcho("Unable to acquire the offline token! {}", new Object[] { e.getMessage() });
      // Code 5 carries the server's status code.
      throw new Licensing.ActivationException(5, e, e.getStatusCode());
    }
  }
  

  public final void releaseSeat()
    throws Licensing.ActivationException
  {
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }
    
    License offlineToken = OfflineLicenseStore.load();
    if (offlineToken == null) {
      LOG.infoEcho("No offline token exists.. nothing to be done!", new Object[0]);
      return;
    }
    try {
      LOG.info("Deleting lease on server-side ..", new Object[0]);
      // The local token is deleted only after the server confirms; a refusal throws code 20, which
      // the catch below rewraps as code 20 with a cause.
      if (!this.client.deleteLease(offlineToken)) {
        LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!", new Object[0]);
        
        LOG.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!", new Object[0]);
        throw new Licensing.ActivationException(20, null);
      }
      clearLocalLease();
      LOG.infoEcho("Offline seat successfully deactivated.", new Object[0]);
    } catch (Exception e) {
      LOG.errorEcho("Following error occured when removing offline token: {}", new Object[] { e.getMessage() });
      throw new Licensing.ActivationException(20, e);
    }
  }
  

  public static boolean hasOfflineToken()
  {
    if (OfflineLicenseStore.load() != null) {
      return true;
    }
    return false;
  }
  

  /**
   * Deletes only an expired local token and never contacts the server.
   */
  public final void removeExpiredOfflineSeat()
  {
    License offlineToken = OfflineLicenseStore.load();
    if ((offlineToken != null) && (!offlineToken.isValid())) {
      clearLocalLease();
      LOG.infoEcho("Local expired offline seat deleted.", new Object[0]);
    }
  }
  
  private void removeOfflineToken()
  {
    try
    {
      clearLocalLease();
      LOG.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!", new Object[0]);
    } catch (Exception e) {
      LOG.errorEcho("Following error occured when removing offline token: " + e.getMessage(), new Object[0]);
    }
  }
  
  private void clearLocalLease() {
    // Storage is deleted first, so a failure there leaves the in-memory lease untouched.
    OfflineLicenseStore.delete();
    this.lease = null;
  }
  
  @Override
  public final String toString()
  {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("lease", this.lease).toString();
  }
  



  /**
   * Makes at most one attempt, swallows every exception and reports whether a valid lease is held
   * afterwards.
   */
  private synchronized boolean ensureValidLease()
  {
    if ((this.lease == null) || (!this.lease.isValid())) {
      LOG.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!", new Object[0]);
      try {
        this.lease = requestLease();
      } catch (Exception e) {
        LOG.warn("Lease create failed: {}", new Object[] { e.getMessage() });
      }
    }
    return (this.lease != null) && (this.lease.isValid());
  }
  
  /**
   * Synchronized on the class so concurrent first calls create a single instance.
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }
  
  public final int getSeatCount() throws Licensing.ActivationException {
    if (isClientUnavailable()) {
      throw new Licensing.ActivationException(6, null);
    }
    return this.client.getSeatCount();
  }
  
  public final void setLicenseServer(String host) {
    this.client.setLicenseServer(host);
  }
  
  public final void reconnect() {
    if (isClientUnavailable()) {
      // Unlike the other server calls this raises IllegalStateException instead of
      // ActivationException code 6.
      throw new IllegalStateException("LS client not configured");
    }
    this.client.reconnect();
  }
  
  public final synchronized void setProxyProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
    // The new client uses the current license URL, so a URL set by migration is kept.
    setClient(new LicenseServerClient(this.proxyProvider, LicenseConfig.getLicenseUrl()));
  }
  
  private void setClient(LicenseServerClient client) {
    // The old client is closed before replacement, so no caller may keep using a reference to it.
    if (this.client != null) {
      this.client.close();
    }
    this.client = client;
  }
}
