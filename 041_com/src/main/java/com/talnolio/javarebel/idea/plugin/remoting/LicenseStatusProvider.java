/*
 * Process-wide cache of the current license status, guarded by one lock. Each public accessor
 * takes the lock, refreshes the cache when it is empty or at least two minutes old, then reads
 * from it. Both the remoting project and the header builder read from this single instance.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicenseStatusProvider {
  private static final long REFRESH_TIMEDELAY = TimeAmount.minutes(2).toMilliseconds();

  private static final LicenseStatusProvider instance = new LicenseStatusProvider();
  private final ReentrantLock licenseLock = new ReentrantLock();
  /**
   * Null after a failed or empty query. Because null forces a refresh, every call retries while
   * the query keeps failing.
   */
  private Licensing.SDKLicenseInfo licenseInfo;
  private long lastInfoUpdateTime = 0;
  private final Log log = LoggerManager.getInstance().getLogger("License");

  private LicenseStatusProvider() {
  }

  public static LicenseStatusProvider getInstance() {
    return instance;
  }

  /**
   * Callers must hold licenseLock. Example: refreshed at t=0, a call at 90 s uses the cache and a
   * call at 120 s queries again. On an exception the error is logged, the cache is set to null,
   * and the timestamp is still updated.
   */
  private void updateLicenseInfo() {
    if (licenseInfo == null || (System.currentTimeMillis() - lastInfoUpdateTime >= REFRESH_TIMEDELAY)) {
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
      lastInfoUpdateTime = System.currentTimeMillis();
    }
  }

  public boolean hasLicense() {
    licenseLock.lock();
    try {
      updateLicenseInfo();
      Licensing.SDKLicenseInfo license = licenseInfo;
      // True only when license info is present and reports itself valid.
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
      if (licenseInfo != null) {
        result = licenseInfo.getUid();
      }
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
      if (licenseInfo != null) {
        result = licenseInfo.getEMail();
      }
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
