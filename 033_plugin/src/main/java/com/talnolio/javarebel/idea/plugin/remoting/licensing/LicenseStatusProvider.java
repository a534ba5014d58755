/*
 * Holds one shared, cached copy of the JRebel licence details and refreshes it from the
 * integration at most once every two minutes. Each public accessor takes licenseLock, refreshes
 * the cache if it is stale, then reads from it. A failed fetch is logged and leaves a null cache,
 * which reads as no licence.
 */
package com.talnolio.javarebel.idea.plugin.remoting.licensing;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicenseStatusProvider {

  /**
   * Two minutes, which is 120000 ms.
   */
  private static final long REFRESH_TIMEDELAY = TimeAmount.minutes(2).toMilliseconds();

  private final static LicenseStatusProvider instance = new LicenseStatusProvider();
  private final ReentrantLock licenseLock = new ReentrantLock();

  private Licensing.SDKLicenseInfo licenseInfo;
  private long lastInfoUpdateTime = 0;
  private final Log log = Log.getInstance("License");

  private LicenseStatusProvider() {
  }

  public static LicenseStatusProvider getInstance() {
    return instance;
  }

  /**
   * Callers must hold licenseLock, because the cached fields have no other guard.
   */
  private void updateLicenseInfo() {
    // A null cache forces a refetch on every call, and a cache fetched at 0 ms is reused for a
    // call at 90000 ms but refetched for one at 120000 ms.
    if (licenseInfo == null || (System.currentTimeMillis() - lastInfoUpdateTime) >= REFRESH_TIMEDELAY) {
      LicensingStatus jrebelLicensingStatus = null;
      try {
        jrebelLicensingStatus = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
      } catch (Exception ex) {
        log.error(ex);
      }
      if (jrebelLicensingStatus != null) {
        licenseInfo = jrebelLicensingStatus.license;
      } else {
        licenseInfo = null;
      }
      // The time is stamped even after a failure, which only matters once a valid licence has been
      // cached.
      lastInfoUpdateTime = System.currentTimeMillis();
    }
  }

  public boolean hasLicense() {
    licenseLock.lock();
    try {
      updateLicenseInfo();
      final Licensing.SDKLicenseInfo license = licenseInfo;
      // Both a missing licence and an invalid one count as false.
      return license != null && license.isValid();
    } finally {
      licenseLock.unlock();
    }
  }

  public String getUid() {
    licenseLock.lock();
    try {
      updateLicenseInfo();
      String result = null;
      if (licenseInfo != null) result = licenseInfo.getUid();
      return result;
    } finally {
      licenseLock.unlock();
    }
  }

  public String getEmail() {
    licenseLock.lock();
    try {
      updateLicenseInfo();
      String result = null;
      if (licenseInfo != null) result = licenseInfo.getEMail();
      return result;
    } finally {
      licenseLock.unlock();
    }
  }

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    licenseLock.lock();
    try {
      updateLicenseInfo();
      return licenseInfo;
    } finally {
      licenseLock.unlock();
    }
  }
}
