/*
 * Resolves the installation GUID once, during class initialization, and keeps it in a volatile
 * field that later reads return directly. The lookup asks LicenseStore first. If LicenseStore has
 * nothing, a snapshot of the preferences store in the preferred metadata directory decides which
 * of the GUID and first-install-timestamp keys are missing, one transaction writes those keys
 * together, and the GUID is read back from LicenseStore. setInstallationGuid writes through
 * LicenseStore before updating the cached field, so both agree afterwards.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public final class InstallationGuidHolder {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
  /**
   * Filled by a static call, so the preferences store is read, and possibly written, the first
   * time any member of this class is used.
   */
  private static volatile String installationGuid = resolveInstallationGuid();

  private static String resolveInstallationGuid() {
    String guid = LicenseStore.getInstallationGuid();
    if (guid == null) {
      Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
      PreferencesSnapshot snapshot = prefs.snapshot();
      PreferencesTransaction tran = new PreferencesTransaction();
      // Keys are only added when absent, so an existing GUID or timestamp is never replaced by
      // this path.
      if (snapshot.get("jr_installation_guid") == null) {
        String newGuid = ByteCodec.randomString();
        tran.put("jr_installation_guid", null, newGuid);
        LOG.info("Generated installation GUID is " + newGuid);
      }

      if (snapshot.get("rebel.first.install.timestamp") == null) {
        // Stored as epoch milliseconds in decimal text.
        String timestamp = String.valueOf(System.currentTimeMillis());
        tran.put("rebel.first.install.timestamp", null, timestamp);
        LOG.info("Generated first install timestamp:" + timestamp);
      }
      try {
        prefs.run(tran);
      } catch (PreferencesTransaction.TransactionAbortedException e) {
        // preferences were modified concurrently; read back whatever is stored now
        LOG.warn("failed to save new guid due to concurrent modification", e);
      }
      // Reading back instead of returning newGuid keeps the result equal to the stored value even
      // when another writer aborted this transaction.
      guid = LicenseStore.getInstallationGuid();
    } else {
      LOG.info("Current installation GUID is " + guid);
    }
    return guid;
  }

  /**
   * Makes the same missing-key checks and single transaction as the lookup path, but returns
   * nothing and only logs when the transaction is aborted.
   */
  private static void ensureInstallationRecorded() {
    Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
    PreferencesSnapshot snapshot = prefs.snapshot();
    PreferencesTransaction tran = new PreferencesTransaction();
    if (snapshot.get("jr_installation_guid") == null) {
      String newGuid = ByteCodec.randomString();
      tran.put("jr_installation_guid", null, newGuid);
      LOG.info("Generated installation GUID is " + newGuid);
    }

    if (snapshot.get("rebel.first.install.timestamp") == null) {
      String timestamp = String.valueOf(System.currentTimeMillis());
      tran.put("rebel.first.install.timestamp", null, timestamp);
      LOG.info("Generated first install timestamp:" + timestamp);
    }
    try {
      prefs.run(tran);
    } catch (PreferencesTransaction.TransactionAbortedException e) {
      LOG.warn("failed to save new guid due to concurrent modification", e);
      return;
    }

  }

  private static void noop() {}

  public static String getInstallationGuid() {
    return installationGuid;
  }

  /**
   * LicenseStore also mirrors the GUID into the user preferences node; the cached field changes
   * only if that write did not throw.
   */
  public static void setInstallationGuid(String guid) {
    LicenseStore.setInstallationGuid(guid);
    installationGuid = guid;
  }
}
