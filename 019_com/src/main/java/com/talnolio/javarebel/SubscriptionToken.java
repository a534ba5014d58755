/*
 * Holds one subscription token and its result status, built either from the server's JSON response
 * or from the parts kept in LicenseStore. A signature check rebuilds a semicolon-joined string
 * from the three timestamps, the license flags, the license type, the installation data and the
 * server randomness. That string is verified against the signature with LicenseVerifier, and the
 * storage constructor parses the same string back in the same field order. Timestamps are kept
 * both as milliseconds and as Calendar copies made by convertTimestamps. The flag string is split
 * on commas into a list that the flag and product queries search.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SubscriptionToken {
  private static final Logger log = LoggerFactory.getLogger("Licensing-myJRebel");

  private static final String resultCodeKey = "resultCode";
  private static final String tokenCreationTimeKey = "tokenCreationTime";
  private static final String recommendedUpdateTimeKey = "recommendedUpdateTime";
  private static final String expirationTimeKey = "expirationTime";
  private static final String productEndTimeKey = "productEndTime";
  private static final String randomnessFromServerKey = "randomnessFromServer";
  private static final String customerFullNameKey = "customerFullName";
  private static final String licenseTypeKey = "licenseType";
  private static final String licenseFlagsKey = "licenseFlags";
  private static final String productDescriptionKey = "productDescription";
  private static final String statisticsReportingModeKey = "statisticsReportingMode";
  private static final String messageToUserKey = "messageToUser";
  private static final String signatureKey = "signature";

  public static final String FLAG_SCALA = "SCALA_FLAG";
  public static final String FLAG_LIVEREBEL = "LIVEREBEL_FLAG";
  public static final String FLAG_LICENSE_SERVER = "LICENSE_SERVER_FLAG";
  public static final String FLAG_MYECLIPSE = "MYECLIPSE_FLAG";
  public static final String FLAG_SOCIAL = "SOCIAL_FLAG";
  public static final String FLAG_VAADIN = "VAADIN_FLAG";

  public static final String LICENSE_EVALUATION = "EVALUATION_LICENSE";
  public static final String LICENSE_LIMITED = "LIMITED_LICENSE";
  public static final String LICENSE_FULL = "FULL_LICENSE";
  public static final String LICENSE_UNLICENSED = "UNLICENSED";

  public static final String STATUS_SUCCESS = "responseStatusSuccess";
  public static final String STATUS_NO_ACTIVE_PRODUCT = "responseStatusNoActiveProduct";
  public static final String STATUS_INVALID_AUTH_TOKEN = "responseStatusInvalidAuthenticationToken";
  public static final String STATUS_FAILED_TO_CONNECT = "responseStatusFailedToConnect";
  public static final String STATUS_LIMIT_EXCEEDED = "responseStatusLimitExceeded";
  public static final String STATUS_INSTALLATION_SIGNATURE_ERROR = "responseStatusInstallationSignatureVerificationError";

  /**
   * Public and mutable; the status setters and all isStatus queries work on this one value.
   */
  public String resultStatus;
  private Long tokenCreationTimeMillis;
  private Calendar tokenCreationDate;
  private Long recommendedUpdateTimeMillis;
  private Calendar recommendedUpdateDate;
  private Long expirationTimeMillis;
  private Calendar expirationDate;
  private Long productEndTimeMillis;
  private Calendar productEndDate;
  private String customerFullName;
  private String licenseType;
  private String licenseFlags;
  private List<String> licenseFlagList;
  private String productDescription;
  private String messageToUser;
  private String statisticsReportingMode;
  private byte[] signature;
  private String installationData;
  private byte[] randomnessFromServer;

  /**
   * True only for tokens rebuilt from LicenseStore; toString then leaves out the server
   * randomness.
   */
  private boolean loadedFromStorage = false;

  /**
   * Expects the layout produced by toTokenString: creation, recommended update and expiration
   * millis, then flags, license type, installation data and Base64 server randomness. Fewer than
   * seven fields throw ArrayIndexOutOfBoundsException, and a non-numeric time throws
   * NumberFormatException. For example, a flags field of SCALA_FLAG,VAADIN_FLAG gives a
   * two-element flag list.
   */
  public SubscriptionToken(String tokenString,
                           final String customerFullName,
                           final Long productEndTimeMillis,
                           final String productDescription,
                           final String messageToUser,
                           byte[] signature) {
    String[] blocks = tokenString.split(";");

    licenseFlags = blocks[3];
    licenseType = blocks[4];

    installationData = blocks[5];
    randomnessFromServer = Base64Codec.decodeBase64(blocks[6]);

    licenseFlagList = Arrays.asList(licenseFlags.split(","));

    String tokenCreationTimeString = blocks[0];
    String recommendedUpdateTimeString = blocks[1];
    String expirationTimeString = blocks[2];

    tokenCreationTimeMillis = Long.valueOf(tokenCreationTimeString);
    recommendedUpdateTimeMillis = Long.valueOf(recommendedUpdateTimeString);
    expirationTimeMillis = Long.valueOf(expirationTimeString);
    this.productEndTimeMillis = productEndTimeMillis;
    this.productDescription = productDescription;
    this.messageToUser = messageToUser;
    this.signature = signature;

    convertTimestamps();

    this.customerFullName = customerFullName;

    // Set to success without checking the signature; callers that need validity have to call
    // isValid.
    resultStatus = STATUS_SUCCESS;

    // Branch in SubscriptionToken#toString() relies on this flag.
    loadedFromStorage = true;
  }

  /**
   * installationData receives the client randomness of the request. A failure while reading
   * resultCode marks the token as failed to connect. All fields are read only on success, and
   * other statuses keep just the randomness and signature, so toTokenString and verifySignature
   * can still run.
   */
  public SubscriptionToken(JSONObject document, String installationData) {
    this.installationData = installationData;

    try {
      resultStatus = ByteArrayCodec.getString(document, resultCodeKey);
      if (document.containsKey(messageToUserKey)) {
        messageToUser = ByteArrayCodec.getString(document, messageToUserKey);
      }
    } catch (final Exception e) {
      resultStatus = STATUS_FAILED_TO_CONNECT;
    }

    if (isStatusSuccess()) {
      tokenCreationTimeMillis = ByteArrayCodec.getLong(document, tokenCreationTimeKey);
      recommendedUpdateTimeMillis = ByteArrayCodec.getLong(document, recommendedUpdateTimeKey);
      expirationTimeMillis = ByteArrayCodec.getLong(document, expirationTimeKey);
      productEndTimeMillis = ByteArrayCodec.getLong(document, productEndTimeKey);
      productDescription = ByteArrayCodec.getString(document, productDescriptionKey);
      statisticsReportingMode = ByteArrayCodec.getString(document, statisticsReportingModeKey);

      convertTimestamps();

      customerFullName = StringUtils.normalize(ByteArrayCodec.getString(document, customerFullNameKey));
      licenseType = StringUtils.normalize(ByteArrayCodec.getString(document, licenseTypeKey));
      signature = ByteArrayCodec.getBytes(document, signatureKey);
      randomnessFromServer = ByteArrayCodec.getBytes(document, randomnessFromServerKey);
      licenseFlags = StringUtils.normalize(ByteArrayCodec.getString(document, licenseFlagsKey));
      licenseFlagList = Arrays.asList(licenseFlags.split(","));
    } else {
      // ..these are required in the subscription token string and signature verification
      randomnessFromServer = ByteArrayCodec.getBytes(document, randomnessFromServerKey);
      signature = ByteArrayCodec.getBytes(document, signatureKey);
    }

    // Limit exceeded is not success, so only the randomness and signature were read above.
    if (isStatusLimitExceeded()) {
      log.warnEcho("");
      log.warnEcho("!!! WARNING WARNING WARNING");
      log.warnEcho("");
      log.warnEcho("While requesting for a subscription token, the server responded that the limit is exceeded.");
      log.warnEcho("This means the server has already issued you too many subscription tokens that are not yet invalid.");
      log.warnEcho("Sending further tokens is blocked to prevent account abuse.");
      log.warnEcho("If you think this is an error, please contact support@vendor.example.");
      log.warnEcho("");
      log.warnEcho("!!! WARNING WARNING WARNING");
      log.warnEcho("");
    }
  }

  /**
   * Error-only token: every other field stays null, so hasFlag returns false and getLicenseType
   * returns UNLICENSED.
   */
  public SubscriptionToken(String errorCode) {
    resultStatus = errorCode;
  }

  public byte[] getSignature() {
    return signature;
  }

  public Calendar getExpirationDate() {
    return expirationDate;
  }

  public String getCustomerFullName() {
    return customerFullName;
  }

  public Long getProductEndTimeMillis() {
    return productEndTimeMillis;
  }

  public Long getExpirationTimeMillis() {
    return expirationTimeMillis;
  }

  public String getProductDescription() {
    return productDescription;
  }

  public String getMessageToUser() {
    return messageToUser;
  }

  /**
   * Rebuilds the token string from the current fields, so any field changed after construction
   * changes what is verified; an exception from the verifier counts as failure.
   */
  public boolean verifySignature() {
    String tokenString = toTokenString();
    log.info("String signed by server (probably) was: '" + tokenString + "'");
    try {
      if (!LicenseVerifier.verifyWithSecondaryKey(tokenString, signature)) {
        log.info("Signature verification exception");
        return false;
      }
    } catch (Exception e) {
      log.error(e);
      return false;
    }
    log.info("Signature ok!");
    return true;
  }

  /**
   * Calling equals on the constant keeps this false, and free of exceptions, when resultStatus is
   * null.
   */
  public boolean isStatusSuccess() {
    return STATUS_SUCCESS.equals(resultStatus);
  }

  public boolean isStatusFailedToConnect() {
    return STATUS_FAILED_TO_CONNECT.equals(resultStatus);
  }

  public boolean isStatusInvalidAuthToken() {
    return STATUS_INVALID_AUTH_TOKEN.equals(resultStatus);
  }

  public boolean isStatusNoActiveProduct() {
    return STATUS_NO_ACTIVE_PRODUCT.equals(resultStatus);
  }

  public boolean isStatusLimitExceeded() {
    return STATUS_LIMIT_EXCEEDED.equals(resultStatus);
  }

  public boolean isStatusInstallationSignatureError() {
    return STATUS_INSTALLATION_SIGNATURE_ERROR.equals(resultStatus);
  }

  /**
   * Needs both a verified signature and the current time strictly before expirationDate;
   * Calendar.before returns false for a null date, so a token without an expiration is never
   * valid.
   */
  public boolean isValid() {
    try {
      if (!verifySignature()) {
        return false;
      }
      Calendar now = Calendar.getInstance();
      return now.before(expirationDate);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Calendar.after returns false for a null date, so tokens without an update time never ask for
   * one.
   */
  public boolean isUpdateRecommended() {
    Calendar now = Calendar.getInstance();
    return now.after(recommendedUpdateDate);
  }

  /**
   * Field order and separators must match the storage constructor, which splits this text at
   * semicolons. For example, creation 1000, update 2000, expiry 3000, flags SCALA_FLAG, type
   * FULL_LICENSE and data d give 1000;2000;3000;SCALA_FLAG;FULL_LICENSE;d; followed by the Base64
   * randomness.
   */
  public String toTokenString() {
    return tokenCreationTimeMillis + ";" +
           recommendedUpdateTimeMillis + ";" +
           expirationTimeMillis + ";" +
           licenseFlags + ";" +
           licenseType + ";" +
           installationData + ";" +
           Base64Codec.encodeBase64(randomnessFromServer);
  }

  public boolean hasScalaFlag() {
    return hasFlag(FLAG_SCALA);
  }

  public boolean hasLiveRebelFlag() {
    return hasFlag(FLAG_LIVEREBEL);
  }

  public boolean hasLicenseServerFlag() {
    return hasFlag(FLAG_LICENSE_SERVER);
  }

  public boolean hasMyEclipseFlag() {
    return hasFlag(FLAG_MYECLIPSE);
  }

  public boolean hasSocialFlag() {
    return hasFlag(FLAG_SOCIAL);
  }

  public boolean hasVaadinFlag() {
    return hasFlag(FLAG_VAADIN);
  }

  /**
   * Exact, case-sensitive match against one comma-split element, so a space next to a comma stops
   * the match.
   */
  private boolean hasFlag(String flag) {
    return licenseFlagList != null && licenseFlagList.contains(flag);
  }

  public boolean isEvaluationLicense() {
    return LICENSE_EVALUATION.equals(licenseType);
  }

  public boolean isLimitedLicense() {
    return LICENSE_LIMITED.equals(licenseType);
  }

  public boolean isFullLicense() {
    return LICENSE_FULL.equals(licenseType);
  }

  public String getStatisticsReportingMode() {
    return statisticsReportingMode;
  }

  /**
   * Tries hasScalaFlag, then hasMyEclipseFlag, then hasVaadinFlag, so the first match wins; tokens
   * carrying only other flags yield null.
   */
  public ProductType getProductType() {
    if (hasScalaFlag())
      return ProductType.SCALA;
    if (hasMyEclipseFlag())
      return ProductType.MYECLIPSE;
    if (hasVaadinFlag())
      return ProductType.VAADIN;
    return null;
  }

  /**
   * LIMITED_LICENSE maps to PERSONAL, and a null or unknown type maps to UNLICENSED.
   */
  public LicenseType getLicenseType() {
    if (isFullLicense())
      return LicenseType.FULL;
    if (isLimitedLicense())
      return LicenseType.PERSONAL;
    if (isEvaluationLicense())
      return LicenseType.EVALUATION;
    return LicenseType.UNLICENSED;
  }

  @Override
  public String toString() {
    // Dates and owner are shown only for a successful token, since the other fields are unset
    // otherwise.
    DescriptionBuilder builder = new DescriptionBuilder(this, DescriptionStyle.DEFAULT_STYLE).append("requestResult", resultStatus);
    if (isStatusSuccess()) {
      builder.append("tokenCreationTime", DateFormatter.format(tokenCreationDate));
      builder.append("recommendedUpdateTime", DateFormatter.format(recommendedUpdateDate));
      builder.append("expirationTime", DateFormatter.format(expirationDate));
      builder.append("productEndTime", DateFormatter.format(productEndDate));
      builder.append("customerFullName", customerFullName);
      if (!loadedFromStorage) {
        builder.append("randomnessFromServer", Base64Codec.encodeBase64(randomnessFromServer));
      }
    }
    return builder.toString();
  }

  /**
   * Both parsing constructors call this after the millis are set, so the Calendar fields used by
   * isValid and isUpdateRecommended are filled; a null millis value leaves its date null.
   */
  private void convertTimestamps() {
    tokenCreationDate = toCalendar(tokenCreationTimeMillis);
    recommendedUpdateDate = toCalendar(recommendedUpdateTimeMillis);
    expirationDate = toCalendar(expirationTimeMillis);
    productEndDate = toCalendar(productEndTimeMillis);
  }

  private static Calendar toCalendar(Long timestamp) {
    if (timestamp == null) {
      return null;
    }
    return toCalendar(timestamp.longValue());
  }

  /**
   * Uses the default time zone and locale, but the before and after comparisons depend only on the
   * instant.
   */
  private static Calendar toCalendar(long timestamp) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timestamp);
    return calendar;
  }

  /**
   * Each setter changes only the status; fields read for an earlier status are left as they were.
   */
  public void setStatusLimitExceeded() {
    resultStatus = STATUS_LIMIT_EXCEEDED;
  }

  public void setStatusNoActiveProduct() {
    resultStatus = STATUS_NO_ACTIVE_PRODUCT;
  }

  public void setStatusFailedToConnect() {
    resultStatus = STATUS_FAILED_TO_CONNECT;
  }

  public void setStatusInvalidAuthToken() {
    resultStatus = STATUS_INVALID_AUTH_TOKEN;
  }

  /**
   * Returns null when either the token string or the signature is missing, while the other parts
   * may be null. The signature is only carried into the token here; isValid performs the check.
   */
  public static SubscriptionToken loadFromLocalStorage() {
    final String tokenString = LicenseStore.getSubscriptionToken();
    final byte[] signature = LicenseStore.getSubscriptionSignature();
    final String customerFullName = LicenseStore.getSubscriptionOwner();
    final Long productEndTimeMillis = LicenseStore.getSubscriptionProductEnd();
    final String messageToUser = LicenseStore.getMessageToUser();
    final String productDescription = LicenseStore.getSubscriptionProductDescription();

    if (tokenString == null || signature == null) {
      return null;
    }

    log.trace("Signature of subscription token read from local storage is OK");
    return new SubscriptionToken(tokenString, customerFullName, productEndTimeMillis, productDescription, messageToUser, signature);
  }
}
