/*
 * Implements the SDK Licensing interface on top of the internal license manager, service and
 * store. The activation paths check that the license location is writable and that the service is
 * not blocked. They then validate a license key, a license server URL or a license file through
 * LicenseManager.check. On success they save what worked in LicenseStore and LicenseState and
 * record the preferred license kind: 0 for a file or stored key, 1 for a server, 2 for a key.
 * Results leave as SDKLicenseInfo built by translateLicenseInfo, and failures as
 * ActivationException or ExpiredLicenseException carrying numeric fault codes. wasEvalHere and
 * getTrialEnd report their answers by throwing.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Implementation of the {@link Licensing} interface for public JRebel SDK.
 */
public class SDKLicensingImpl implements Licensing {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  static {
    // ScopeGuard.exit sits in finally, so it runs even when the preferences lookup throws.
    Environment.initialize();
    try {
      ScopeGuard.enter();
      PreferencesFactory.getInstance(Environment.settings());
    }
    finally {
      ScopeGuard.exit();
    }
  }

  @Override
  public SDKLicenseInfo getLicenseInfo() {
    // Unlike getCurrentLicense, this translates the snapshot without logging and without throwing
    // on errors.
    return translateLicenseInfo(LicenseManager.snapshot());
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    SDKLicenseInfo result = null;
    logger.info("=== Event: getCurrentLicense");
    LicenseInfo info = LicenseManager.check(new CurrentLicenseRequest(false, false));
    if (info.getError() != null) {
      logger.trace("info contains error: " + info.getError());
      logger.trace("error's cause: " + info.getError().getCause());

      // The whole cause chain is searched. An error is escalated only when it is a
      // managed-license-pending ActivationException; any other error falls through to the validity
      // check below.
      ActivationException activationException = findActivationException(info.getError());
      logger.trace("activationexception: " + activationException);
      if (ActivationException.isManagedLicensePendingException(activationException)) {
        throw activationException;
      }
    }

    // Only a license that is both invalid and expired throws here. An invalid license that has not
    // expired is returned as translated info with valid=false.
    if (!info.isValid()) {
      // Make an "Expired License" exception
      if (info.isExpired()) {
        throw new ExpiredLicenseException(translateLicenseInfo(info));
      }
    }

    logger.trace("translating info" + info);
    result = translateLicenseInfo(info);
    return result;
  }

  @Override
  public SDKLicenseInfo activateFromKey(String keyOrUrl, String buyerEmail) throws ActivationException {
    checkWritable();

    final SDKLicenseInfo result = activateKeyOrUrl(keyOrUrl, buyerEmail);
    result.setExtra(LicenseExtras.compute(result));
    return result;
  }

  private SDKLicenseInfo activateKeyOrUrl(String keyOrUrl, String buyerEmail) throws ActivationException {
    LicenseService.ensureLoaded();

    checkNotBlocked();

    // Removes CR, LF and spaces, so a key pasted as "AB CD\nEF" becomes "ABCDEF".
    String activationKey = keyOrUrl.replaceAll("\\r|\\n| ", "");

    // URL is recognized if starts with "http://" or "https://"
    if (activationKey.startsWith("http://") || activationKey.startsWith("https://")) {
      return activateFromUrl(activationKey, buyerEmail);
    }

    byte[] keyBytes = KeyCodec.decode(activationKey.getBytes());

    try {
      // The decoded bytes are read as US-ASCII and compared with the UserLicense class name to
      // pick the stored-key path. Failing that, exactly 100 decoded bytes go to
      // activateLicenseKey, and any other length gives fault 7.
      String prefix = new String(keyBytes, "US-ASCII");
      if (Strings.equals(prefix, UserLicense.class.getName())) {
        return activateStoredKey(keyBytes);
      }
    }
    catch (UnsupportedEncodingException e) {
      // US-ASCII is a charset every Java platform must support, so this branch is not expected to
      // run.
      throw new RuntimeException(e);
    }
    if (keyBytes.length == 100) {
      return activateLicenseKey(keyBytes);
    }

    throw new ActivationException(7, null);
  }

  private SDKLicenseInfo activateFile(File licenseFile) throws ActivationException, ExpiredLicenseException {
    // A missing file gives fault 11 before any check. An invalid license gives
    // ExpiredLicenseException when it has expired, and otherwise an ActivationException built from
    // the translated info.
    if (!licenseFile.exists()) {
      throw new ActivationException(11, null);
    }

    LicenseInfo info = LicenseManager.check(new FileLicenseRequest(licenseFile.getAbsolutePath()));

    SDKLicenseInfoImpl result = translateLicenseInfo(info);
    if (info.isValid()) {
      return result;
    }
    else {
      if (info.isExpired()) {
        throw new ExpiredLicenseException(result);
      }

      throw new ActivationException(result);
    }
  }

  @Override
  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    checkWritable();

    LicenseService.ensureLoaded();

    checkNotBlocked();

    // The file is validated before its path and preference 0 are stored, so a failed activation
    // leaves the store unchanged.
    SDKLicenseInfo result = activateFile(licenseFile);
    LicenseStore.put("rebel.license", licenseFile.getAbsolutePath());
    savePreferredLicense(0);
    result.setExtra(LicenseExtras.compute(result));
    return result;
  }

  private void checkNotBlocked() throws ActivationException {
    if (LicenseService.isBlocked()) {
      throw new ActivationException(21, null);
    }
  }

  @Override
  public void goOnline() throws ActivationException {
    logger.info("=== Event: goOnline");
    LicenseService.instance().goOnline();
  }

  @Override
  public void goOffline(int minutes) throws ActivationException {
    logger.info("=== Event: goOffline");
    LicenseService.instance().goOffline(minutes);
  }

  @Override
  public SDKLicenseInfo reserveSeat() throws ActivationException {
    logger.info("=== Event: reserveSeat");
    return translateLicenseInfo(LicenseService.instance().reserveSeat());
  }

  @Override
  public void getPendingStatus() throws ActivationException {
    logger.info("=== Event: getPendingStatus");
    LicenseService.instance().refreshPendingStatus();
  }

  /**
   * This never returns normally. It throws fault 19 with the trial end in hex milliseconds, so
   * 1,000,000 ms becomes "f4240". It throws fault 11 when TrialClock fails or yields null.
   */
  @Override
  public void getTrialEnd() throws ActivationException {
    Calendar calendar = null;
    try {
      calendar = TrialClock.calendar();
    }
    catch (Exception e) {
      calendar = null;
    }
    if (calendar == null) {
      throw new ActivationException(11, null);
    }
    throw new ActivationException(19, null, Long.toHexString(calendar.getTimeInMillis()));
  }

  @Override
  public void wasEvalHere() throws ActivationException {
    EvalRecord record = LicenseState.evalRecord();
    if (record != null) {
      throw new ActivationException(19, null);
    }
  }

  private static void savePreferredLicense(int type) throws ActivationException {
    LicenseStore.put("rebel.preferred.license", String.valueOf(type));
  }

  /**
   * The parse outcome decides the fault: null gives 8, malformed gives 7 and revoked gives 10. The
   * key is saved and preference 2 recorded only after LicenseManager accepts it.
   */
  private static SDKLicenseInfo activateLicenseKey(byte[] licenseKeyBytes) throws ActivationException {
    // Parse the key
    ParsedLicenseKey parsedKey = LicenseKeyParser.parse(licenseKeyBytes);
    if (parsedKey == null) {
      throw new ActivationException(8, null);
    }
    if (parsedKey.isMalformed()) {
      throw new ActivationException(7, null);
    }
    if (parsedKey.isRevoked()) {
      throw new ActivationException(10, null);
    }

    KeyLicenseRequest req = new KeyLicenseRequest(parsedKey);
    LicenseInfo info = LicenseManager.check(req);
    if (!info.isValid()) {
      throw new ActivationException(translateLicenseInfo(info));
    }
    // save the key into license store
    LicenseState.saveKey(licenseKeyBytes);

    savePreferredLicense(2);
    return translateLicenseInfo(info);
  }

  private static SDKLicenseInfo activateFromUrl(String url, String buyerEmail) throws ActivationException {
    // When the activation e-mail changes, a temporary GUID is used for this activation.
    String previousEmail = ActivationSettings.email();
    // A change is detected only when a non-empty previous e-mail exists and a different non-null
    // one is given. For example, "a@x" followed by "b@x" counts as a change; with no previous
    // e-mail, nothing counts.
    boolean isEmailChanged = previousEmail != null && !Strings.isEmpty(previousEmail) && buyerEmail != null && !buyerEmail.equals(previousEmail);
    String temporaryGuid = isEmailChanged ? Identifiers.generate() : null;
    // The check below runs with this server URL and with the e-mail set further down. The finally
    // block resets only the service GUID.
    ActivationSettings.setServerUrl(url);

    if (isEmailChanged) {
      String previousGuid = LicenseState.storedGuid();
      // The temporary GUID is used only when the stored GUID equals the default GUID. Otherwise
      // the change flag is dropped and the service GUID is cleared.
      if (previousGuid != null && previousGuid.equals(com.talnolio.licensing.util.Guids.defaultGuid().toString())) {
        pingLicenseServer();
        logger.debug("Detected change in License Server activation email - new temporary GUID generated: " + temporaryGuid);
        LicenseService.instance().setGuid(temporaryGuid);
      }
      else {
        isEmailChanged = false;
        LicenseService.instance().setGuid(null);
      }
    }
    ActivationSettings.setEmail(buyerEmail);

    // Becomes true only once the temporary GUID is saved permanently. While it is false, finally
    // resets the service GUID to null on every exit, including success.
    boolean revertGuidChange = false;
    ActivationRequest ar = new ActivationRequest(false, false);
    try {
      LicenseInfo info = LicenseManager.check(ar);
      if (!info.isValid()) {
        logger.trace("found licenseInfo, but it is not valid. error: " + info.getError());
        ActivationException exception = findActivationException(info.getError());
        logger.trace("first cause of type ActivationException" + exception);
        if (exception != null) {
          throw exception;
        }
        logger.trace("throwing translated ActivationException");
        throw new ActivationException(translateLicenseInfo(info));
      }
      saveLicenseServer(url, buyerEmail);
      savePreferredLicense(1);
      if (isEmailChanged) {
        // saving temp GUID
        logger.info("Detected change in License Server activation email - new GUID saved:" + temporaryGuid);
        LicenseState.saveGuid(temporaryGuid);
        revertGuidChange = true;
      }
      return translateLicenseInfo(info);
    }
    catch (Exception e) {
      if (e instanceof ActivationException) {
        ActivationException ae = (ActivationException)e;
        if (ActivationException.isManagedLicensePendingException(ae)) {
          savePreferredLicense(1);
          saveLicenseServer(url, buyerEmail);
          throw ae;
        }
        else if (ActivationException.isWithinPreviousActivationLimit(ae)) {
          throw ae;
        }
      }
      throw new ActivationException(5, e, ar.getMessage());
    }
    finally {
      if (!revertGuidChange) {
        LicenseService.instance().setGuid(null);
      }
    }
  }

  private static void pingLicenseServer() throws ActivationException {
    try {
      LicenseServerClient.get().ping();
    }
    catch (LicenseServerException ex) {
      logger.trace("Got exception with message '{}' when pinging for current LS license status", new Object[] {ex.getMessage()});
      // Only the blocked-user message becomes fault 23. Other license server exceptions are logged
      // and ignored, so activation goes on.
      if (Strings.equals(ex.getMessage(), Messages.get("REBEL_USER_BLOCKED")))
      {
        throw new ActivationException(23, null, Messages.get("REBEL_USER_BLOCKED"));
      }
    }
  }

  private static ActivationException findActivationException(Throwable cause) {
    // Returns the first ActivationException found along getCause, or null. For example,
    // RuntimeException caused by IOException caused by ActivationException yields that
    // ActivationException.
    return cause == null ? null : cause instanceof ActivationException ? (ActivationException)cause : findActivationException(cause.getCause());
  }

  private static void saveLicenseServer(String url, String buyerEmail) throws ActivationException {
    logger.trace("saving LS token and email");
    LicenseStore.put("rebel.license.url", url);
    // A null e-mail removes any stored entry rather than storing an empty value.
    if (buyerEmail == null) {
      LicenseStore.remove("rebel.license.email");
    }
    else {
      LicenseStore.put("rebel.license.email", buyerEmail);
    }
  }

  /**
   * The key is checked from a temporary file, which is deleted before the result is read. Only a
   * valid key is stored permanently, together with its path, preference 0 and the activation time
   * in UTC. An expired trial gives fault 18 carrying the translated info.
   */
  private static SDKLicenseInfo activateStoredKey(byte[] keyBytes) throws ActivationException {
    File tempFile = LicenseStore.writeTemp(keyBytes);
    LicenseInfo result = LicenseManager.check(new FileLicenseRequest(tempFile.getAbsolutePath()));
    tempFile.delete();
    if (result.isValid()) {
      File store = LicenseStore.store(keyBytes);
      savePreferredLicense(0);
      LicenseStore.put("rebel.license", store.getAbsolutePath());
      LicenseState.saveActivationTime(formatUtc(new Date()));
      return translateLicenseInfo(result);
    }
    else if (result.isTrial() && "Trial License expired.".equals(result.getError().getMessage())) {
      SDKLicenseInfo info = translateLicenseInfo(result);
      throw new ActivationException(18, null, info.getErrorMessage(), info);
    }
    else {
      throw new ActivationException(translateLicenseInfo(result));
    }
  }

  private static String formatUtc(Date time) {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    // No zone suffix and no milliseconds, and always UTC whatever the default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    dateFormat.setTimeZone(utc);
    String formatted = dateFormat.format(time);
    return formatted;
  }

  /**
   * Types not listed here, UNLICENSED among them, map to 128.
   */
  private static int toCode(LicenceType type) {
    switch (type) {
      case RM_SERVER:
        return 129;
      case EVALUATION:
        return 130;
      case ACADEMIC:
        return 131;
      case PERSONAL_EVAL:
        return 132;
      case ECLIPSE:
        return 133;
      case OEM:
        return 134;
      case LEGACY_FILE:
        return 135;
      case LEGACY_SUBSCRIPTION:
        return 136;
      default:
        return 128;
    }
  }

  /**
   * Converts the internal license info into the SDK license info.
   */
  public static SDKLicenseInfoImpl translateLicenseInfo(LicenseInfo info) {
    // Common fields are set first, and the kind-specific cases below may override them. REMOTE
    // replaces the type code and name with the remote type and sets the guid even for unlicensed
    // info. With no error the message is "", and with a null kind only the common fields are set.
    SDKLicenseInfoImpl.Builder b = new SDKLicenseInfoImpl.Builder();
    b.errorMessage(info.getError() != null ? info.getError().getMessage() : "");
    b.licenseType(toCode(info.getType()));
    b.typeAsString(info.getType().name());
    b.guid(info.getType() != LicenceType.UNLICENSED ? MachineInfo.guid() : null);
    b.sourceAsString(info.getSource());
    b.uid(info.getUid());
    b.valid(info.isValid());
    b.validFrom(info.getValidFrom());
    b.validUntil(info.getValidUntil());

    if (info.getKind() != null) {
      switch (info.getKind()) {
        case FILE:
          // The licensee name falls back to the organization when it is empty. licenseSource is 5
          // for evaluation licenses and 4 otherwise, and a null seat count becomes 0.
          FileLicenseInfo f = (FileLicenseInfo)info;
          b.additionalInfo(f.getAdditionalInfo());
          b.areSeatsUnlimited(f.getDetails().isUnlimited());
          b.licenseeName(StringUtil.isEmpty(f.getLicenseeName()) ? f.getOrganization() : f.getLicenseeName());
          b.firstName(f.getFirstName());
          b.lastName(f.getLastName());
          b.licenseeOrganization(f.getOrganization());
          b.licenseFile(f.getLicenseFile());
          b.licenseLocation(f.getLicenseFile().toURI());
          b.licenseSource(info.getType() == LicenceType.EVALUATION ? 5 : 4);
          b.email(f.getEmail());
          b.numberOfSeats(f.getDetails().getSeats() != null ? f.getDetails().getSeats().intValue() : 0);
          b.orderId(f.getOrderId());
          b.zeroIds(f.getZeroId() == null ? null : Collections.singletonList(f.getZeroId()));
          b.activationTimestamp(LicenseState.activationTimestamp());
          break;
        case REMOTE:
          RemoteLicenseInfo r = (RemoteLicenseInfo)info;
          b.email(r.getEmail());
          b.guid(MachineInfo.guid());
          b.ide(r.getIde());
          b.licenseeName(r.getLicenseeName());
          b.licenseeOrganization(r.getOrganization());
          b.licenseSource(r.getLicenseSource());
          b.licenseSourceRemoting(true);
          b.licenseType(toCode(r.getRemoteType()));
          b.typeAsString(r.getRemoteType().name());
          break;
        case SERVER:
          Preferences prefs = PreferencesFactory.getInstance(Environment.settings());
          String url = ActivationSettings.serverUrl();
          ServerLicenseInfo s = (ServerLicenseInfo)info;
          b.licenseeName(s.getLicenseeName());
          b.licenseeOrganization(s.getLicenseeName()); // same value as the licensee name
          b.licenseLocation(parentUrl(url));
          b.licenseSource(3);
          b.email(ActivationSettings.email());
          b.lsTokenType(s.getTokenType());
          b.offlineLease(s.getOfflineLease());
          b.licenseServerVersion(prefs.get("license-server-version"));
          b.licenseServerGuid(prefs.get("license-server-guid"));
          // The stored ids are comma-separated, so "a,b" gives [a, b]. The list is null when the
          // preference is absent.
          b.zeroIds(
              prefs.get("license-server-zero-ids") == null ? null : Arrays.asList(prefs.get("license-server-zero-ids").split(",")));
          b.orderId(s.getOrderId());
          break;

        case MANAGED:
          ManagedLicenseInfo m = (ManagedLicenseInfo)info;
          // validUntil comes from the expiry, or else from the fallback, or else from
          // Timestamps.of(Long.MAX_VALUE). It replaces the common validUntil set above.
          Calendar validUntil = Calendar.getInstance();
          Long verificationTimestamp = m.getDetails().getExpiry();
          if (verificationTimestamp == null) {
            verificationTimestamp = m.getDetails().getFallback();
          }
          if (verificationTimestamp == null) {
            verificationTimestamp = Timestamps.of(Long.MAX_VALUE);
          }
          validUntil.setTimeInMillis(verificationTimestamp);
          b.myJRebelAuthenticationCode(Identifiers.authCode(LicenseState.activationSeed()));
          b.additionalInfo(m.getAdditionalInfo());
          b.licenseeName(m.getDetails().getName());
          b.licenseSource(1);
          String url2 = Strings.format("https://%s:%d/", new Object[] {ActivationSettings.host(), Ports.normalize(ActivationSettings.port())});
          b.licenseLocation(url2);
          b.validUntil(validUntil);
          break;
        default:
          break;
      }
    }
    return b.build();
  }

  private static String parentUrl(String url) {
    // Every trailing slash is removed before the last segment is cut. A URL with no slash is
    // returned unchanged.
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    int slashIndex = url.lastIndexOf('/');
    if (slashIndex > -1) {
      return url.substring(0, slashIndex);
    }
    return url;
  }

  /**
   * Fault 4, after the unwritable path has been printed.
   */
  private void checkWritable() throws ActivationException {
    if (!LicenseLocation.isWritable()) {
      logger.errorEcho(LicenseLocation.file().getAbsolutePath() + " is not writable. Activation failed.");
      throw new ActivationException(4, null);
    }
  }
}
