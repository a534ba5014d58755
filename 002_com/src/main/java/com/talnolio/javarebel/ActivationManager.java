package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * The activation state kept between runs, in the user's preferences: the installation guid, the
 * offline lease, the keep-offline choice and the evaluation period of an activation.
 */
public class ActivationManager {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");

  private static final String INSTALLATION_GUID_KEY = "jr_installation_guid";
  private static final String OFFLINE_LEASE_KEY = "offlineLease";
  private static final String KEEP_OFFLINE_KEY = "keepOffline";
  private static final String BULK_STATISTICS_KEY = "bulkStatistics";
  private static final String STATS_SENT_KEY = "bulkStatisticsSent";
  private static final String PERIOD_START_KEY = "activationPeriodStart";
  private static final String PERIOD_END_KEY = "activationPeriodEnd";

  private static final ActivationManager instance = new ActivationManager();

  private final Preferences prefs = Preferences.userRoot().node("com/talnolio/javarebel/activation");

  public static ActivationManager getInstance() {
    return instance;
  }

  /**
   * Reads the stored state anew.
   */
  public void initialize() {
    try {
      prefs.sync();
    } catch (BackingStoreException e) {
      log.warn("Unable to read activation state: {}", e.getMessage());
    }
  }

  public String readInstallationGuid() {
    return prefs.get(INSTALLATION_GUID_KEY, null);
  }

  public void resetInstallationGuid() {
    storeInstallationGuid(UUID.randomUUID().toString());
  }

  public void storeInstallationGuid(String guid) {
    prefs.put(INSTALLATION_GUID_KEY, guid);
  }

  public boolean isKeepOffline() {
    return prefs.getBoolean(KEEP_OFFLINE_KEY, false);
  }

  public void setKeepOffline(boolean keepOffline) {
    prefs.putBoolean(KEEP_OFFLINE_KEY, keepOffline);
  }

  /**
   * Offline leases are asked for while the user keeps the seat offline.
   */
  public boolean isOfflineEnabled() {
    return isKeepOffline();
  }

  public void setBulkStatisticsEnabled(boolean enabled) {
    prefs.putBoolean(BULK_STATISTICS_KEY, enabled);
  }

  /**
   * When bulk statistics were last sent; the epoch when never.
   */
  public Date getLastStatsSendTime() {
    return new Date(prefs.getLong(STATS_SENT_KEY, 0));
  }

  public void updateLastStatsSendTime() {
    prefs.putLong(STATS_SENT_KEY, System.currentTimeMillis());
  }

  public LicenseDto getOfflineLease() {
    String stored = prefs.get(OFFLINE_LEASE_KEY, null);
    if (stored == null) {
      return null;
    }
    try {
      return (LicenseDto) Base64Decoder.decode(Base64Decoder.decode(stored));
    } catch (Exception e) {
      log.warn("Stored offline lease is unreadable: {}", e.getMessage());
      return null;
    }
  }

  void saveOfflineLease(LicenseDto lease) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(lease);
      out.close();
      prefs.put(OFFLINE_LEASE_KEY, ByteCodec.decodeToString(bytes.toByteArray()));
    } catch (IOException e) {
      log.warn("Unable to store the offline lease: {}", e.getMessage());
    }
  }

  public void clearOfflineLease() {
    prefs.remove(OFFLINE_LEASE_KEY);
  }

  /**
   * The evaluation period of the current activation; empty (start = end) when none was started.
   */
  public Period getPeriod() {
    long now = System.currentTimeMillis();
    long start = prefs.getLong(PERIOD_START_KEY, now);
    return new Period(new Date(start), new Date(prefs.getLong(PERIOD_END_KEY, start)));
  }

  public void cancelActivation() {
    prefs.remove(PERIOD_START_KEY);
    prefs.remove(PERIOD_END_KEY);
  }

  /**
   * A lease taken from another server, for another user or with another license no longer
   * applies.
   */
  public void onLicenseUrlChanged() {
    clearOfflineLease();
  }

  public void onLicenseEmailChanged() {
    clearOfflineLease();
  }

  public void onPreferredLicenseChanged() {
    clearOfflineLease();
  }

  public static class Period {
    private final Date start;
    private final Date end;

    Period(Date start, Date end) {
      this.start = start;
      this.end = end;
    }

    public Date getStart() {
      return start;
    }

    public Date getEnd() {
      return end;
    }
  }
}
