/*
 * Supplies one installation identifier, read from the preferences store for the preferred metadata
 * directory. The stored value is read once, during class initialization, into INSTALLATION_GUID.
 * When nothing is stored, a random GUID and a first-install timestamp are created and saved first.
 * setGuid can later put an in-memory override in front of that value, and getGuid returns the
 * override. ensureInstallIdentity repeats the create-if-missing writes but changes neither
 * in-memory value.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public final class InstallationGuid {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
  private static final String INSTALLATION_GUID = initGuid();

  private static String cachedGuid;

  private static String initGuid() {
    String guid = LicenseStore.getInstallationGuid();
    if (guid == null) {
      Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
      PreferencesSnapshot copy = prefs.snapshot();
      PreferencesTransaction tran = new PreferencesTransaction();
      // Both keys are checked against the same snapshot so that any missing ones are written
      // together in one transaction.
      if (copy.get("jr_installation_guid") == null) {
        final String generated = ByteCodec.randomString();
        tran.put("jr_installation_guid", null, generated);
        LOG.info("Generated installation GUID is " + generated);
      }
      if (copy.get("rebel.first.install.timestamp") == null) {
        final String generated = String.valueOf(System.currentTimeMillis());
        tran.put("rebel.first.install.timestamp", null, generated);
        LOG.info("Generated first install timestamp:" + generated);
      }
      try {
        prefs.run(tran);
      } catch (PreferencesTransaction.TransactionAbortedException e) {
        LOG.warn("failed to save new guid due to concurrent modification", e);
      }
      // Re-reading instead of returning the generated string means a value saved by a concurrent
      // writer, which aborts this transaction, is the one returned.
      guid = LicenseStore.getInstallationGuid();
    } else {
      LOG.info("Current installation GUID is " + guid);
    }
    return guid;
  }



  /**
   * The override wins once set. Otherwise the value captured at class initialization is returned,
   * even if the store has changed since.
   */
  public static String getGuid() {
    if (cachedGuid == null) {
      return INSTALLATION_GUID;
    }

    return cachedGuid;
  }

  /**
   * Does the same writes as initGuid. An aborted transaction is only logged, leaving the store as
   * it was.
   */
  public static void ensureInstallIdentity() {
    final Preferences flushing = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
    PreferencesSnapshot prefs = flushing.snapshot();
    PreferencesTransaction tran = new PreferencesTransaction();
    if (prefs.get("jr_installation_guid") == null) {
      final String generated = ByteCodec.randomString();
      tran.put("jr_installation_guid", null, generated);
      LOG.info("Generated installation GUID is " + generated);
    }
    if (prefs.get("rebel.first.install.timestamp") == null) {
      final String generated = String.valueOf(System.currentTimeMillis());
      tran.put("rebel.first.install.timestamp", null, generated);
      LOG.info("Generated first install timestamp:" + generated);
    }
    try {
      flushing.run(tran);
    } catch (PreferencesTransaction.TransactionAbortedException e) {
      LOG.warn("failed to save new guid due to concurrent modification", e);
      return;
    }
  }

  @SuppressWarnings("unused")
  private static void noop() {}

  /**
   * Changes only memory, not the store. Passing null makes getGuid fall back to the value read at
   * class initialization.
   */
  public static synchronized void setGuid(String newGuid) {
    cachedGuid = newGuid;
  }

}
