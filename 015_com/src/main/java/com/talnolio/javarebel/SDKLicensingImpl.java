/*
 * Reads, activates and validates licenses and converts them into the SDK's license info. Most
 * reads go through readLicense, which takes a LicenseInfo from a LicensingSource, runs
 * LicenseChecker on it and marks it valid, or stores the failure as its validator.
 * toSDKLicenseInfo then copies fields according to the license origin and can only lower the
 * validity it copies. Activation from a key or file first initializes ActivationManager and
 * refuses to run while an offline lease is held. A successful key or file activation records the
 * license file and sets the preferred license to 0, while resetState sets it to 1. Seats, offline
 * leases and server reachability are handed to the shared LeaseManager instance.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class SDKLicensingImpl implements Licensing {
  /**
   * One static logger under the "Licensing" name serves both the static helpers and the instance
   * methods.
   */
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * The body is empty, so a call only forces the class to load and its static logger to be
   * created.
   */
  public static void preload() {
    // empty
  }

  /**
   * Asks the source for the license. When the source fails, an empty license carrying the failure
   * comes back: it is never valid.
   */
  public static LicenseInfo loadLicense(LicensingSource source) {
    try {
      return source.getLicense();
    } catch (LicensingException e) {
      logger.warn("License lookup failed: {}", e.getMessage());
      // Unlike readLicense, a license the source does return is handed back without being checked
      // by LicenseChecker.
      return LicenseInfo.createEmpty().setValidator(e);
    }
  }

  public void setIdeInfoProvider(Callable<Map<String, String>> provider) {
    try {
      // The provider is called once, here, and its map is kept in a static LeaseManager field, so
      // later changes in the provider are not seen. If the call throws, the failure is only logged
      // and the previous map stays.
      LeaseManager.clientProperties = provider.call();
    } catch (Exception e) {
      logger.warn("failed to get IdeInfo", e);
    }
  }

  /**
   * Only two errors escape as exceptions: a managed-license-pending ActivationException found
   * anywhere in the validator's cause chain, and expiry of an invalid license. Any other invalid
   * license is returned as info that is not valid.
   */
  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    logger.info("=== Event: getCurrentLicense");
    LicenseInfo info = readLicense(new CompositeLicensingSource(null));

    if (info.getValidator() != null) {
      logger.debug("info contains error: {}", info.getValidator().getMessage());
      ActivationException ae = findActivationException(info.getValidator());
      logger.trace("activationexception: {}", ae);
      if (ActivationException.isManagedLicensePendingException(ae)) throw ae;
    }

    if (!info.isValid()) {
      if (info.isExpired()) throw new ExpiredLicenseException(toSDKLicenseInfo(info));
    }
    logger.trace("translating info: {}", info);
    return toSDKLicenseInfo(info);
  }

  @Override
  public SDKLicenseInfo activateFromKey(String text, String email)
      throws ActivationException {
    // A runtime failure while initializing ActivationManager becomes ActivationException code 4
    // before the key is looked at.
    ensureHyperionStarted();
    return activateFromText(text, email);
  }

  private SDKLicenseInfo activateFromText(String text, String email)
      throws ActivationException {
    ensureNotActivating();

    // Removes CR, LF and spaces so a key pasted over several lines decodes as one string, e.g.
    // "ab\ncd ef" becomes "abcdef".
    text = text.replaceAll("\\r|\\n| ", "");

    if (text.startsWith("http://") || text.startsWith("https://")) { return activateFromServer(text, email); }

    byte[] decoded;

    try {
      decoded = Base64Decoder.decode(text);
      final String dec = new String(decoded, StandardCharsets.US_ASCII);
      // The decoded bytes must contain the UserLicense class name as ASCII text. Both a missing
      // name and a Base64 failure give code 7.
      if (!dec.contains(UserLicense.class.getName())) { throw new ActivationException(
          7, null); }
    } catch (IllegalArgumentException e) {
      logger.warn("Base64 decode failed for {}", text);
      throw new ActivationException(7, null);
    }

    return activateFromBytes(decoded);
  }

  /**
   * Returns info only for a valid license. A missing file gives code 11, an expired license gives
   * ExpiredLicenseException carrying the info, and any other invalid license gives an
   * ActivationException built from the info.
   */
  private SDKLicenseInfo readLicenseFile(File file) throws ActivationException {
    if (!file.exists()) { throw new ActivationException(11, null); }

    LicenseInfo status = readLicense(new LicenseFileSource(file.getAbsolutePath()));
    SDKLicenseInfo info = toSDKLicenseInfo(status);
    if (status.isValid()) { return info; }

    if (status.isExpired()) throw new ExpiredLicenseException(info);
    throw new ActivationException(info);
  }

  @Override
  public SDKLicenseInfo activateFromFile(File file) throws ActivationException {
    ensureHyperionStarted();
    ensureNotActivating();
    // The file is stored as the license only after a successful read, because readLicenseFile
    // throws on any invalid or missing license.
    SDKLicenseInfo info = readLicenseFile(file);
    LicenseFiles.setLicenseFile(file);
    // 0 is also the value activateFromBytes sets after storing a key, and clearLicenseState sets
    // 1.
    LicenseFiles.setPreferredLicense(0);
    return info;
  }

  private void ensureNotActivating() throws ActivationException {
    // While an offline lease exists, activation is refused with code 21.
    if (LeaseManager.hasOfflineLease()) { throw new ActivationException(21,
        null); }
  }

  /**
   * Decodes and checks the key through a temporary file, which is deleted again; nothing is stored.
   */
  @Override
  public SDKLicenseInfo validateFromKey(String text) throws ActivationException {
    byte[] decoded;
    try {
      // Uses the same whitespace stripping as activation, but has no URL branch and no class-name
      // check.
      decoded = Base64Decoder.decode(text.replaceAll("\\r|\\n| ", ""));
    } catch (IllegalArgumentException e) {
      throw new ActivationException(7, null);
    }
    File tempFile = LicenseFiles.saveTempLicenseFile(decoded);
    try {
      return readLicenseFile(tempFile);
    } finally {
      // The temp file is deleted in finally, so it goes away whether the read returns or throws.
      tempFile.delete();
    }
  }

  @Override
  public SDKLicenseInfo validateFromFile(File file) throws ActivationException {
    return readLicenseFile(file);
  }

  @Override
  public boolean isEnterprise() {
    try {
      SDKLicenseInfo info = getCurrentLicense();
      // Any ActivationException from reading the license counts as "not enterprise" instead of
      // propagating.
      return info.isValid() && info.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_ENTERPRISE;
    } catch (ActivationException e) {
      return false;
    }
  }

  @Override
  public SDKLicenseInfo reserveSeat() throws ActivationException {
    logger.info("=== Event: reserveSeat");
    try {
      // The renewed lease's server data is turned into a LicenseInfo before conversion. A
      // licensing failure becomes code 5 and keeps the server's message.
      return toSDKLicenseInfo(LicenseInfoFactory.createFromServerData(LeaseManager.getInstance().renewLease()));
    } catch (LicensingException le) {
      throw new ActivationException(5, le, le.getLicensingMessage());
    }
  }

  @Override
  public void setProxyProvider(org.zeroturnaround.http.ProxyProvider proxyProvider) {
    LeaseManager.getInstance().setProxyProvider(proxyProvider);
  }

  @Override
  public void goOnline() throws ActivationException {
    logger.info("=== Event: goOnline");
    LeaseManager.getInstance().deleteOfflineLease();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    logger.info("=== Event: goOffline");
    LeaseManager.getInstance().acquireOfflineLease(days);
  }

  @Override
  public void goOfflineAuto(int days) throws ActivationException {
    logger.info("=== Event: goOfflineAuto");
    LeaseManager.getInstance().acquireOfflineLeaseWithAutoRenew(days);
  }

  @Override
  public String getGuid() {
    return InstallationGuid.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    LeaseManager.getInstance().flushClient();
  }

  @Override
  public ActivationException getPendingStatus() {
    logger.info("=== Event: getPendingStatus");
    return LeaseManager.getInstance().getLicensingError();
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    // Reports only by throwing. When the period end lies after its start, it throws code 19 with
    // the end as hexadecimal milliseconds, e.g. an end at 4096 ms gives "1000". Otherwise it
    // throws code 11, which also covers a RuntimeException from getPeriod.
    Calendar trialEndTS = null;
    try {
      ActivationManager.Period period = ActivationManager.getInstance().getPeriod();
      if (period.getEnd().after(period.getStart())) {
        trialEndTS = Calendar.getInstance();
        trialEndTS.setTime(period.getEnd());
      }
    } catch (RuntimeException e) {
    }

    if (trialEndTS == null) throw new ActivationException(11, null);
    throw new ActivationException(19, null, new LicensingMessage(
        Long.toHexString(trialEndTS.getTimeInMillis())));
  }

  @Override
  public void wasEvalHere() throws ActivationException {
    ActivationManager.Period period = ActivationManager.getInstance().getPeriod();
    // Runtime errors from getPeriod propagate here. A normal return means the period's end is not
    // after its start.
    if (period.getEnd().after(period.getStart())) throw new ActivationException(19, null);
  }

  @Override
  public void stopLeaseManager() {
    LeaseManager.closeInstance();
  }

  @Override
  public String resendEmailVerification() throws ActivationException {
    try {
      return LeaseManager.getInstance().resendVerificationEmail();
    } catch (LicensingException le) {
      throw new ActivationException(5, le, le.getLicensingMessage());
    }
  }

  private SDKLicenseInfo activateFromServer(final String licenseUrl, String email) throws ActivationException {
    String oldEmail = LicensingConfig.getLicenseEmail();
    // The email counts as changed only when a non-empty email is stored and a different non-null
    // one is passed. Then this request gets a random GUID; otherwise it uses the current
    // installation GUID.
    boolean emailChanged = oldEmail != null && oldEmail.length() != 0 && email != null
                           && !email.equals(oldEmail);
    String newGuid = emailChanged ? UUID.randomUUID().toString() : null;
    String oldGuid = InstallationGuid.getGuid();
    if (emailChanged) {
      logger.info("Detected change in License Server activation email, new GUID: {}", newGuid);
    }

    // The cleanup task runs after a successful lease and on LicensingActivationFailure, but not on
    // the other failures caught below.
    Runnable task = new ActivationCleanupTask(this);

    try {
      String guid = newGuid != null ? newGuid : oldGuid;

      // The request carries the new email and GUID, then the old pair, then the new pair again.
      LicenseRequest req = new LicenseRequest(email, guid, oldEmail, oldGuid, email, guid);

      LicenseInfo info = LicenseInfoFactory.createFromServerData(LeaseManager.getInstance().acquireLease(licenseUrl, req));

      task.run();

      return toSDKLicenseInfo(info);
    } catch (LicensingActivationFailure e) {
      task.run();
      throw e;
    } catch (ActivationException e) {
      throw e;
    } catch (LicensingException le) {
      // Other licensing and runtime failures are wrapped as code 5 with their message.
      throw new ActivationException(5, le, le.getLicensingMessage());
    } catch (RuntimeException e) {
      throw new ActivationException(5, e, new LicensingMessage(
          e.getMessage()));
    }
  }

  /**
   * Follows getCause links until an ActivationException is found, returning null when the chain
   * ends first.
   */
  private static ActivationException findActivationException(Throwable th) {
    if (th == null) return null;
    if (th instanceof ActivationException) return (ActivationException) th;
    return findActivationException(th.getCause());
  }

  private static void clearLicenseState() {
    LicenseFiles.setPreferredLicense(1);
  }

  private static SDKLicenseInfo activateFromBytes(byte[] fileContent) throws ActivationException {
    // The bytes are validated from a temp file first, so an invalid key never replaces the stored
    // license file. The temp file is deleted before the result is inspected.
    File tempFile = LicenseFiles.saveTempLicenseFile(fileContent);
    LicenseInfo result = loadLicenseFile(tempFile);
    tempFile.delete();
    if (result.isValid()) {
      File licenseFile = LicenseFiles.saveLicenseFile(fileContent);

      // The license is reloaded from the stored copy so that the returned info points at the saved
      // file and not at the deleted temp file.
      result = loadLicenseFile(licenseFile);

      LicenseFiles.setPreferredLicense(0);

      LicenseFiles.setLicenseFile(licenseFile);

      // The UTC timestamp written here is read back by toSDKLicenseInfo for file licenses.
      PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).put("activationTimestamp", formatUtcTime(new Date()));

      return toSDKLicenseInfo(result);

    } else {
      // An expired trial is recognized only by the validator's exact message text and is reported
      // as code 18 together with the info.
      if (result.hasValidator() && "Trial License expired.".equals(result.getValidator().getMessage())) {
        SDKLicenseInfo info = toSDKLicenseInfo(result);
        throw new ActivationException(18, null, info.getErrorMessage(), info);
      }
      throw new ActivationException(toSDKLicenseInfo(result));
    }
  }

  private static LicenseInfo loadLicenseFile(File licenseFile) {
    return readLicense(new LicenseFileSource(licenseFile.getAbsolutePath()));
  }

  /**
   * Converts the specified date to UTC time and formats it.
   *
   * @param date the specified date
   * @return the String representation of the date in UTC time
   */
  private static String formatUtcTime(Date date) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter is built for each call because SimpleDateFormat keeps mutable state. For
    // example, epoch millisecond 0 formats as "1970-01-01T00:00:00".
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    df.setTimeZone(tz);
    return df.format(date);
  }

  public static SDKLicenseInfoImpl toSDKLicenseInfo(LicenseInfo info) {

    // The common fields come first, and the origin-specific cases below may override guid,
    // licenseType and valid. The GUID is withheld for unlicensed info.
    SDKLicenseInfoImpl.Builder ret = new SDKLicenseInfoImpl.Builder()
        .errorMessage(info.getValidator() != null ? info.getValidator().getLicensingMessage() : null)
        .licenseType(info.getLicenseType().getId())
        .guid(info.getLicenseType() == LicenseType.UNLICENSED ? null : InstallationGuid.getGuid())
        .uid(info.getUid())
        .valid(info.isValid())
        .validFrom(info.getValidFrom())
        .validUntil(info.getValidUntil());

    // With no source the switch is skipped, and the check after it marks the result invalid.
    if (info.getSource() != null) {
      switch (info.getSource()) {
      case LICENSE_FILE:
        FileLicenseInfo fileInfo = (FileLicenseInfo) info;
        // For a file license, the licensee name falls back to the organization when the name is
        // null or empty, and a null seat count becomes 0.
        ret
            .additionalInfo(fileInfo.getComment())
            .areSeatsUnlimited(fileInfo.getSeats().isUnlimited())
            .licenseeName(fileInfo.getName() != null && !fileInfo.getName().isEmpty() ? fileInfo
                .getName() : fileInfo.getOrganization())
            .firstName(fileInfo.getFirstName())
            .lastName(fileInfo.getLastName())
            .licenseeOrganization(fileInfo.getOrganization())
            .licenseFile(fileInfo.getLicenseFile())
            .licenseLocation(fileInfo.getLicenseFile().toURI())
            .licenseSource(LicenseSource.FILE.getId())
            .email(fileInfo.getEmail())
            .numberOfSeats(fileInfo.getSeats().getNumberOfSeats() != null ? fileInfo.getSeats().getNumberOfSeats().intValue() : 0)
            .orderId(fileInfo.getOrderId())
            .zeroIds(fileInfo.getZeroId() == null ? null : Collections.singletonList(fileInfo.getZeroId()))
            .activationTimestamp(PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).get("activationTimestamp"));
        break;

      case LICENSE_SERVER:
        String serverUrl = LicensingConfig.getLicenseUrl();
        ServerLicenseInfo serverInfo = (ServerLicenseInfo) info;

        // The factory keeps the owner name in serverId, the server guid in comment, the server
        // version in email, the zero ids in tags and the seat pool type in zeroId.
        ret
            .licenseeName(serverInfo.getServerId())
            .licenseeOrganization(serverInfo.getServerId())
            .licenseLocation(parentUrl(serverUrl))
            .licenseSource(LicenseSource.SERVER.getId())
            .email(LicensingConfig.getLicenseEmail())

            .offlineLease(serverInfo.isLimited())
            .licenseServerVersion(serverInfo.getEmail())
            .licenseServerGuid(serverInfo.getComment())

            .zeroIds(serverInfo.getTags())
            .orderId(serverInfo.getOrderId())
            .licenseServerSeatPoolType(serverInfo.getZeroId())

            .licenseServerIsEvaluationLicense(serverInfo.isEvaluation())
            .licenseServerLicenseValidFrom(serverInfo.getSupportFrom())
            .licenseServerLicenseValidUntil(serverInfo.getSupportUntil());

        break;

      case REMOTING:
        RemoteLicenseInfo remotingInfo = (RemoteLicenseInfo) info;
        // Remoting info sets the GUID even when unlicensed, and reports the original source and
        // type instead of the remoting ones.
        ret
            .guid(InstallationGuid.getGuid())
            .licenseeOrganization(remotingInfo.getOrganization())
            .licenseSource(remotingInfo.getSource2().getId())
            .licenseSourceRemoting(true)
            .licenseType(remotingInfo.getOriginalType().getId());

        break;

      default:
        logger.info("Unexpected license source: {}", info.getSource());
        // An unknown origin is logged and marked invalid, but its common fields are still filled.
        ret.valid(false);
        break;
      }
    }
    // Because && binds tighter than ||, unlicensed non-remoting info, any validator, expiry or a
    // missing source all force invalid. Otherwise non-remoting info is checked again by
    // LicenseChecker. Remoting info keeps the validity copied from info, since these branches only
    // ever set false.
    if (info.getLicenseType() == LicenseType.UNLICENSED && info.getSource() != LicenseOrigin.REMOTING
        || info.hasValidator()
        || info.isExpired() || info.getSource() == null) {
      ret.valid(false);
    } else if (info.getSource() != LicenseOrigin.REMOTING) {
      try {
        new LicenseChecker().check(info);
      } catch (LicensingException e) {
        ret.valid(false);
      }
    }

    return ret.build();
  }

  private static String parentUrl(String url) {

    String t = url;

    while (t.endsWith("/")) {
      t = t.substring(0, t.length() - 1);
    }

    int index = t.lastIndexOf('/');

    if (index > -1) {
      t = t.substring(0, index);
    }

    return t;

  }

  private void ensureHyperionStarted() throws ActivationException {
    try {
      ActivationManager.getInstance().initialize();
    } catch (RuntimeException e) {
      // A runtime failure is echoed to the console and turned into code 4.
      logger.errorEcho(e.getMessage());
      throw new ActivationException(4, null);
    }
  }

  public static LicenseInfo readLicense(LicensingSource supplier) {
    // Starting from an empty info means a source throwing LicensingException still yields a
    // non-null result that holds the exception as its validator. Other exceptions propagate.
    LicenseInfo info = LicenseInfo.createEmpty();
    try {
      info = supplier.getLicense();
      if (info == null) {
        // A null from the source is replaced by an empty info whose validator is the "No valid
        // license found." exception.
        info = LicenseInfo.createEmpty();
        throw new LicensingException("No valid license found.");
      }

      // Statuses that already carry an error are returned without validation and are not marked
      // valid.
      if (info.hasValidator()) {
        // shouldn't need further validation
        return info;
      }
      LicenseValidator validator = new LicenseChecker();
      validator.check(info);
      // The info is marked valid only after check returns without throwing.
      info.setValid();

    } catch (LicensingException le) {
      info.setValidator(le);
    }

    return info;
  }

  static void resetState() {
    SDKLicensingImpl.clearLicenseState();
  }
}
