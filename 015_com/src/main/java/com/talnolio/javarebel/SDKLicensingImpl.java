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
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class SDKLicensingImpl implements Licensing {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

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
      return LicenseInfo.createEmpty().setValidator(e);
    }
  }

  public void setIdeInfoProvider(Callable<Map<String, String>> provider) {
    try {
      LicenseManager.ideInfo = provider.call();
    } catch (Exception e) {
      logger.warn("failed to get IdeInfo", e);
    }
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    logger.info("=== Event: getCurrentLicense");
    // The lookup is given null; failures do not throw here but come back recorded in the status's
    // error.
    LicenseStatus info = readLicense(new CurrentLicenseLookup(null));

    // Only a pending managed-license error is rethrown. Any other error is returned inside the
    // info with valid=false.
    if (info.getError() != null) {
      logger.debug("info contains error: {}", info.getError().getMessage());
      ActivationException ae = findActivationException(info.getError());
      logger.trace("activationexception: {}", ae);
      if (ActivationException.isManagedLicensePendingException(ae)) throw ae;
    }

    if (!info.isValid()) {
      // An expired license is the one invalid state that throws. Other invalid states return
      // normally.
      if (info.isExpired()) throw new ExpiredLicenseException(toLicenseInfo(info));
    }
    logger.trace("translating info: {}", info);
    return toLicenseInfo(info);
  }

  @Override
  public SDKLicenseInfo activateFromKey(String text, String email)
      throws ActivationException {
    ensureHyperionStarted();
    return activateFromText(text, email);
  }

  private SDKLicenseInfo activateFromText(String text, String email)
      throws ActivationException {
    LicenseManager.getInstance().clearPending();
    ensureNotActivating();

    // Removes CR, LF and spaces anywhere in the key, so a key pasted across several lines still
    // decodes. Tabs are kept.
    text = text.replaceAll("\\r|\\n| ", "");

    // The prefix check runs after stripping and is case-sensitive. A URL goes to license-server
    // activation instead of being decoded.
    if (text.startsWith("http://") || text.startsWith("https://")) { return activateFromServer(text, email); }

    byte[] decoded;

    try {
      decoded = LicenseCodec.decode(text);
      final String dec = new String(decoded, StandardCharsets.US_ASCII);
      // A quick content check before anything is written: the decoded bytes must mention the
      // license class name. Otherwise it fails with code 7, the same as a decode failure.
      if (!dec.contains(UserLicense.class.getName())) { throw new ActivationException(
          7, null); }
    } catch (IllegalArgumentException e) {
      logger.warn("Base64 decode failed for {}", text);
      throw new ActivationException(7, null);
    }

    return activateFromBytes(decoded);
  }

  private SDKLicenseInfo readLicenseFile(File file) throws ActivationException {
    if (!file.exists()) { throw new ActivationException(11, null); }

    LicenseStatus status = readLicense(new FileLicenseLookup(file.getAbsolutePath()));
    SDKLicenseInfo info = toLicenseInfo(status);
    if (status.isValid()) { return info; }

    if (status.isExpired()) throw new ExpiredLicenseException(info);
    throw new ActivationException(info);
  }

  @Override
  public SDKLicenseInfo activateFromFile(File file) throws ActivationException {
    ensureHyperionStarted();
    LicenseManager.getInstance().clearPending();
    ensureNotActivating();
    // The source file is deleted only after a successful read, because readLicenseFile throws on
    // any invalid or missing license.
    SDKLicenseInfo info = readLicenseFile(file);
    LicenseFileUtil.deleteFile(file);
    LicenseFileUtil.setLicenseState(0);
    return info;
  }

  private void ensureNotActivating() throws ActivationException {
    if (LicenseManager.isActivating()) { throw new ActivationException(21,
        null); }
  }

  /**
   * Decodes and checks the key through a temporary file, which is deleted again; nothing is stored.
   */
  @Override
  public SDKLicenseInfo validateFromKey(String text) throws ActivationException {
    byte[] decoded;
    try {
      decoded = LicenseCodec.decode(text.replaceAll("\\r|\\n| ", ""));
    } catch (IllegalArgumentException e) {
      throw new ActivationException(7, null);
    }
    File tempFile = LicenseFileUtil.writeTempFile(decoded);
    try {
      return readLicenseFile(tempFile);
    } finally {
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
      return info.isValid() && info.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_ENTERPRISE;
    } catch (ActivationException e) {
      return false;
    }
  }

  @Override
  public SDKLicenseInfo reserveSeat() throws ActivationException {
    logger.info("=== Event: reserveSeat");
    return toLicenseInfo(LicenseManager.getInstance().reserveSeat());
  }

  @Override
  public void setProxyProvider(org.zeroturnaround.http.ProxyProvider proxyProvider) {
    LicenseManager.getInstance().setProxyProvider(proxyProvider);
  }

  @Override
  public void goOnline() throws ActivationException {
    logger.info("=== Event: goOnline");
    LicenseManager.getInstance().goOnline();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    logger.info("=== Event: goOffline");
    LicenseManager.getInstance().goOffline(days);
  }

  @Override
  public void goOfflineAuto(int days) throws ActivationException {
    logger.info("=== Event: goOfflineAuto");
    LicenseManager.getInstance().goOfflineAuto(days);
  }

  @Override
  public String getGuid() {
    return MachineIdentity.guid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    LicenseManager.getInstance().checkServer();
  }

  @Override
  public ActivationException getPendingStatus() {
    logger.info("=== Event: getPendingStatus");
    return LicenseManager.getInstance().pendingStatus();
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    Calendar trialEndTS = null;
    try {
      trialEndTS = LicenseStore.getInstance().trialLicense().endDate();
    } catch (RuntimeException e) {
    }

    if (trialEndTS == null) throw new ActivationException(11, null);
    // This method reports only through exceptions: code 11 when no end date can be read, otherwise
    // code 19 with the end time as hex milliseconds (255000 ms becomes "3e418").
    throw new ActivationException(19, null, new LicensingMessage(
        Long.toHexString(trialEndTS.getTimeInMillis())));
  }

  @Override
  public void wasEvalHere() throws ActivationException {
    if (LicenseStore.getInstance().evalLicense() != null) throw new ActivationException(19, null);
  }

  @Override
  public void stopLeaseManager() {
    LicenseManager.getInstance().stopLeaseManager();
  }

  @Override
  public String resendEmailVerification() throws ActivationException {
    try {
      return LicenseManager.getInstance().resendEmail();
    } catch (LicenseException le) {
      throw new ActivationException(5, le, le.getLicensingMessage());
    }
  }

  private SDKLicenseInfo activateFromServer(final String licenseUrl, String email) throws ActivationException {
    String oldEmail = LicenseServerSettings.email();
    // A change counts only when a non-empty previous email exists and a different non-null one is
    // given. The first activation, or no email at all, keeps the current GUID.
    boolean emailChanged = oldEmail != null && oldEmail.length() != 0 && email != null
                           && !email.equals(oldEmail);
    String newGuid = emailChanged ? LicenseCodec.newGuid() : null;
    String oldGuid = MachineIdentity.guid();
    if (emailChanged) {
      logger.info("Detected change in License Server activation email, new GUID: {}", newGuid);
    }

    Runnable task = new ActivationCleanupTask(this);

    try {
      String guid = newGuid != null ? newGuid : oldGuid;

      // Both the old and the new identity are sent, so the server can relate the two.
      ActivationRequest req = new ActivationRequest(email, guid, oldEmail, oldGuid);

      LicenseStatus info = ActivationResponseParser.parse(LicenseManager.getInstance().activate(licenseUrl, req));

      task.run();

      return toLicenseInfo(info);
    } catch (ActivationAbortException e) {
      task.run();
      throw e;
    } catch (ActivationException e) {
      throw e;
    } catch (LicenseException le) {
      throw new ActivationException(5, le, le.getLicensingMessage());
    } catch (RuntimeException e) {
      throw new ActivationException(5, e, new LicensingMessage(
          e.getMessage()));
    }
  }

  private static ActivationException findActivationException(Throwable th) {
    if (th == null) return null;
    if (th instanceof ActivationException) return (ActivationException) th;
    return findActivationException(th.getCause());
  }

  private static void clearLicenseState() {
    LicenseFileUtil.deleteFile(LicenseManager.getInstance().licenseFile());
    // State 1 here, whereas successful activations set 0.
    LicenseFileUtil.setLicenseState(1);
  }

  /**
   * The key is first validated from a temporary file. The stored license file is written only when
   * that check passes, so a bad key leaves it untouched.
   */
  private static SDKLicenseInfo activateFromBytes(byte[] fileContent) throws ActivationException {
    File tempFile = LicenseFileUtil.writeTempFile(fileContent);
    LicenseStatus result = loadLicenseFile(tempFile);
    tempFile.delete();
    if (result.isValid()) {
      File licenseFile = LicenseFileUtil.writeLicenseFile(fileContent);

      result = loadLicenseFile(licenseFile);

      LicenseFileUtil.setLicenseState(0);

      LicenseFileUtil.deleteFile(licenseFile);

      LicenseStore.getInstance().setActivationTimestamp(formatUtcTime(new Date()));

      return toLicenseInfo(result);

    } else {
      // This matches the exact error message text. If the wording changes where it is produced,
      // expired trials fall through to the generic exception below.
      if (result.isDefinitive() && "Trial License expired.".equals(result.getError().getMessage())) {
        SDKLicenseInfo info = toLicenseInfo(result);
        throw new ActivationException(18, null, info.getErrorMessage(), info);
      }
      throw new ActivationException(toLicenseInfo(result));
    }
  }

  private static LicenseStatus loadLicenseFile(File licenseFile) {
    return readLicense(new FileLicenseLookup(licenseFile.getAbsolutePath()));
  }

  /**
   * Converts the specified date to UTC time and formats it.
   *
   * @param date the specified date
   * @return the String representation of the date in UTC time
   */
  private static String formatUtcTime(Date date) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
    // output has 24-hour time to the second, with no zone suffix.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    df.setTimeZone(tz);
    return df.format(date);
  }

  public static SDKLicenseInfoImpl toLicenseInfo(LicenseStatus info) {

    SDKLicenseInfoImpl.Builder ret = new SDKLicenseInfoImpl.Builder()
        .errorMessage(info.getError() != null ? info.getError().getLicensingMessage() : null)
        .licenseType(info.getType())
        .guid(info.getType() == LicenseType.UNLICENSED ? null : MachineIdentity.guid())
        .uid(info.getUid())
        .valid(info.isValid())
        .validFrom(info.getValidFrom())
        .validUntil(info.getValidUntil());

    if (info.getSource() != null) {
      switch (info.getSource()) {
      case LICENSE_FILE:
        FileLicenseInfo fileInfo = (FileLicenseInfo) info;
        ret
            .additionalInfo(fileInfo.additionalInfo())
            .areSeatsUnlimited(fileInfo.seats().isUnlimited())
            .licenseeName(fileInfo.licenseeName() != null && !fileInfo.licenseeName().isEmpty() ? fileInfo
                .licenseeName() : fileInfo.organization())
            .firstName(fileInfo.firstName())
            .lastName(fileInfo.lastName())
            .licenseeOrganization(fileInfo.organization())
            .licenseFile(fileInfo.licenseFile())
            .licenseLocation(fileInfo.licenseFile().toURI())
            .licenseSource(LicenseSource.FILE)
            .email(fileInfo.email())
            .numberOfSeats(fileInfo.seats().count() != null ? fileInfo.seats().count().intValue() : 0)
            .orderId(fileInfo.orderId())
            .zeroIds(fileInfo.zeroId() == null ? null : Collections.singletonList(fileInfo.zeroId()))
            .accountIds(fileInfo.accountId() == null ? null : Collections.singletonList(fileInfo.accountId()))
            .tags(fileInfo.tags())
            .activationTimestamp(LicenseStore.getInstance().activationTimestamp());
        break;

      case LICENSE_SERVER:
        String serverUrl = LicenseServerSettings.serverUrl();
        ServerLicenseInfo serverInfo = (ServerLicenseInfo) info;

        ret
            .licenseeName(serverInfo.licenseeName())
            .licenseeOrganization(serverInfo.licenseeName())
            .licenseLocation(parentUrl(serverUrl))
            .licenseSource(LicenseSource.SERVER)
            .email(LicenseServerSettings.email())

            .offlineLease(serverInfo.offlineLease())
            .licenseServerVersion(serverInfo.serverVersion())
            .licenseServerGuid(serverInfo.serverGuid())

            .zeroIds(serverInfo.zeroIds())
            .accountIds(serverInfo.accountIds())
            .orderId(serverInfo.orderId())
            .licenseServerSeatPoolType(serverInfo.seatPoolType())

            .licenseServerIsEvaluationLicense(serverInfo.isEvaluationLicense())
            .licenseServerLicenseValidFrom(serverInfo.validFrom())
            .licenseServerLicenseValidUntil(serverInfo.validUntil())

            .licenseServerLicenseValidFromShortest(serverInfo.shortestValidFrom())
            .licenseServerLicenseValidUntilShortest(serverInfo.shortestValidUntil());

        break;

      case REMOTING:
        RemotingLicenseInfo remotingInfo = (RemotingLicenseInfo) info;
        // Remoting always sets a GUID and replaces the license type set above, even for
        // UNLICENSED.
        ret
            .email(remotingInfo.email())
            .guid(MachineIdentity.guid())
            .ide(remotingInfo.ide())
            .licenseeName(remotingInfo.licenseeName())
            .licenseeOrganization(remotingInfo.organization())
            .licenseSource(remotingInfo.licenseSource())
            .licenseSourceRemoting(true)
            .licenseType(remotingInfo.licenseType());

        break;

      default:
        logger.info("Unexpected license source: {}", info.getSource());
        ret.valid(false);
        break;
      }
    }
    // && binds tighter than ||, so the UNLICENSED test only applies to non-remoting sources. This
    // block overrides the valid flag set above. A remoting status keeps its own isValid() and
    // skips the validator.
    if (info.getType() == LicenseType.UNLICENSED && info.getSource() != LicenseSourceType.REMOTING
        || info.isDefinitive()
        || info.isExpired() || info.getSource() == null) {
      ret.valid(false);
    } else if (info.getSource() != LicenseSourceType.REMOTING) {
      try {
        new LicenseValidator().validate(info);
      } catch (LicenseException e) {
        ret.valid(false);
      }
    }

    return ret.build();
  }

  /**
   * Trims trailing slashes, then drops the last segment: "s/ls/api//" becomes "s/ls". Input
   * without a slash is returned as is.
   */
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
      LicenseEnvironment.getInstance().ensureStarted();
    } catch (RuntimeException e) {
      logger.errorEcho(e.getMessage());
      // The startup message is echoed, and the cause is not attached to the thrown exception.
      throw new ActivationException(4, null);
    }
  }

  public static LicenseStatus readLicense(LicenseSupplier supplier) {
    LicenseStatus info = LicenseStatus.create();
    try {
      info = supplier.load();
      // A null from the supplier becomes a fresh status carrying a "No valid license found."
      // error.
      if (info == null) {
        info = LicenseStatus.create();
        throw new LicenseException("No valid license found.");
      }

      // Definitive statuses are returned without validation and are not marked valid.
      if (info.isDefinitive()) {
        // shouldn't need further validation
        return info;
      }
      LicenseValidator validator = new LicenseValidator();
      validator.validate(info);
      info.markValid();

    } catch (LicenseException le) {
      info.setError(le);
    }

    return info;
  }

  static void resetState() {
    SDKLicensingImpl.clearLicenseState();
  }
}
