/*
 * License subscription token, built either from a server JSON response or from fields kept in
 * local storage. Both constructors fill the same timestamp, license and signature fields and call
 * convertDates to derive Calendar copies. getSignedPayload joins seven fields with semicolons in
 * the order the stored-form constructor splits them, so a stored token rebuilds the same string
 * that verifySignature checks against the signature. isValid combines that check with the
 * expiration date, and the flag and type getters map the parsed strings to Platform and
 * LicenseType.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SubscriptionToken {

    private static final Logger logger = LoggerFactory.getLogger("Licensing-myJRebel");

    /**
     * Should be one of the following constants:
     * - responseStatusSuccess
     * - responseStatusFailedToConnect
     * - responseStatusLimitExceeded
     * - responseStatusInstallationSignatureVerificationError
     * - responseStatusNoActiveProduct
     * - responseStatusInvalidAuthenticationToken
     */
    public String resultCode;
    /**
     * The four Long timestamps are epoch milliseconds, because convertDates passes them to
     * Calendar.setTimeInMillis; any of them may be null, and its Calendar is then null too.
     */
    private Long tokenCreationTime; // timestamp
    private Calendar tokenCreationDate;
    private Long recommendedUpdateTime; // timestamp
    private Calendar recommendedUpdateDate;
    private Long expirationTime; // timestamp
    private Calendar expirationDate;
    private Long productEndTime; // timestamp
    private Calendar productEndDate;
    private String customerName;
    private String licenseType;
    private String licenseFlagsText;
    /**
     * licenseFlagsText split on commas; it stays null for non-success server responses, and
     * hasLicenseFlag checks for that.
     */
    private List licenseFlags;
    private String productDescription;
    private String messageToUser;
    private String statisticsReportingMode;

    private byte[] signature;

    // These fields are part of the signed payload
    private byte[] randomness;
    /**
     * Taken from the caller for server tokens, and from the sixth payload part for stored tokens.
     */
    private String salt;

    /**
     * Set only by the stored-form constructor; toString then leaves out the randomness.
     */
    private boolean fromLocalStorage = false;

    /**
     * An exception while reading resultCode or messageToUser turns the token into a
     * failed-to-connect result. The reads in the success branch below are not inside this try.
     */
    public SubscriptionToken(JSONObject token, String salt) {
        try {
            this.salt = salt;
            this.resultCode = JsonByteArrays.getString(token, "resultCode");
            if (token.containsKey("messageToUser"))
                this.messageToUser = JsonByteArrays.getString(token, "messageToUser");
        } catch (Exception e) {
            this.resultCode = "responseStatusFailedToConnect";
        }

        if (isSuccess()) {
            this.tokenCreationTime = JsonByteArrays.getLong(token, "tokenCreationTime");
            this.recommendedUpdateTime = JsonByteArrays.getLong(token, "recommendedUpdateTime");
            this.expirationTime = JsonByteArrays.getLong(token, "expirationTime");
            this.productEndTime = JsonByteArrays.getLong(token, "productEndTime");
            this.productDescription = JsonByteArrays.getString(token, "productDescription");
            this.statisticsReportingMode = JsonByteArrays.getString(token, "statisticsReportingMode");

            convertDates();

            this.customerName = StringUtils.cleanValue(JsonByteArrays.getString(token, "customerFullName"));
            this.licenseType = StringUtils.cleanValue(JsonByteArrays.getString(token, "licenseType"));
            this.signature = JsonByteArrays.getBytes(token, "signature");

            this.randomness = JsonByteArrays.getBytes(token, "randomnessFromServer");

            this.licenseFlagsText = StringUtils.cleanValue(JsonByteArrays.getString(token, "licenseFlags"));
            // For example, "SCALA_FLAG,VAADIN_FLAG" gives a two-element list, which hasScalaFlag
            // and hasVaadinFlag then match.
            this.licenseFlags = Arrays.asList(licenseFlagsText.split(","));

        } else {
            // Non-success responses still keep the randomness and signature, but no times, flags
            // or customer data.
            this.randomness = JsonByteArrays.getBytes(token, "randomnessFromServer");
            this.signature = JsonByteArrays.getBytes(token, "signature");
        }

        if (isLimitExceeded()) {
            logger.warnEcho("");
            logger.warnEcho("!!! WARNING WARNING WARNING");
            logger.warnEcho("");
            logger.warnEcho("While requesting for a subscription token, the server responded that the limit is exceeded.");
            logger.warnEcho("This means the server has already issued you too many subscription tokens that are not yet invalid.");
            logger.warnEcho("Sending further tokens is blocked to prevent account abuse.");
            logger.warnEcho("If you think this is an error, please contact support@vendor.example.");
            logger.warnEcho("");
            logger.warnEcho("!!! WARNING WARNING WARNING");
            logger.warnEcho("");
        }
    }

    /**
     * The payload must have at least seven parts:
     * creation;update;expiration;flags;type;salt;randomness. For
     * "1000;2000;3000;A,B;FULL_LICENSE;s;r", the flags become [A, B] and the expiration becomes
     * 3000. A missing part throws ArrayIndexOutOfBoundsException and a non-numeric time throws
     * NumberFormatException, and neither is caught here.
     */
    public SubscriptionToken(String signedPayload, String customerName,
        Long productEndTime, String productDescription, String messageToUser,
        byte[] signature)
    {
        String[] parts = signedPayload.split(";");
        this.licenseFlagsText = parts[3];
        this.licenseType = parts[4];
        this.salt = parts[5];
        // getSignedPayload converts these bytes back to text with ByteCodec.decodeToString to
        // rebuild the seventh part.
        this.randomness = ByteCodec.encodeToBytes(parts[6]);
        this.licenseFlags = Arrays.asList(licenseFlagsText.split(","));

        String tokenCreationTimeStr  = parts[0];
        String recommendedUpdateTimeStr = parts[1];
        String expirationTimeStr = parts[2];
        this.tokenCreationTime = Long.valueOf(tokenCreationTimeStr);
        this.recommendedUpdateTime = Long.valueOf(recommendedUpdateTimeStr);
        this.expirationTime = Long.valueOf(expirationTimeStr);

        this.productEndTime = productEndTime;
        this.productDescription = productDescription;
        this.messageToUser = messageToUser;
        this.signature = signature;

        convertDates();

        this.customerName = customerName;

        // A stored token is marked successful without contacting the server; its signature is
        // checked only when isValid or verifySignature is called.
        this.resultCode = "responseStatusSuccess";
        this.fromLocalStorage = true;
    }

    /**
     * The signature over the token.
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * @return        Date until when the token is valid
     */
    public Calendar getExpirationDate() {
        return expirationDate;
    }

    /**
     * @return        Full name of the customer.
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * @return        Product end time as a timestamp
     */
    public Long getProductEndTime() {
        return productEndTime;
    }

    /**
     * @return        Date until when the token is considered valid
     */
    public Long getExpirationTime() {
        return expirationTime;
    }

    /**
     * @return        Description of product to show to user
     */
    public String getProductDescription() {
        return productDescription;
    }

    /**
     * @return        Message sent by the server to the user
     */
    public String getMessageToUser() {
        return messageToUser;
    }

    /**
     *
     * @return true for valid signature, should only ever return false if data was tampered with
     */
    public boolean verifySignature()
    {
        // The full payload is logged at info level before checking. The method returns true only
        // when verifyWithAltKey returns true; a false result or any exception gives false.
        String signedPayload = getSignedPayload();
        logger.info("String signed by server (probably) was: '" + signedPayload + "'");

        try {
            if (LicenseSignatureVerifier.verifyWithAltKey(signedPayload, signature)) {

                logger.info("Signature ok!");
                return true;
            } else {
                logger.info("Signature verification exception");
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return false;
    }

    public boolean isSuccess() {
        return "responseStatusSuccess".equals(resultCode);
    }

    public boolean isFailedToConnect() {
        return "responseStatusFailedToConnect".equals(resultCode);
    }

    public boolean isInvalidAuthenticationToken() {
        return "responseStatusInvalidAuthenticationToken".equals(resultCode);
    }

    public boolean isNoActiveProduct() {
        return "responseStatusNoActiveProduct".equals(resultCode);
    }

    public boolean isLimitExceeded() {
        return "responseStatusLimitExceeded".equals(resultCode);
    }

    public boolean isInstallationSignatureError() {
        return "responseStatusInstallationSignatureVerificationError".equals(resultCode);
    }

    /**
     * The result is false when the signature fails or the check throws. Calendar.before returns
     * false for a null argument, so a token with no expiration date is also invalid.
     */
    public boolean isValid()
    {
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
     *
     * @return the string whose signature is checked
     */
    public String getSignedPayload()
    {
        // The field order must match the split order in the stored-form constructor. StringBuffer
        // appends a null field as the text "null". The example payload above rebuilds as
        // 1000;2000;3000;A,B;FULL_LICENSE;s;r.
        return new StringBuffer()
        .append(tokenCreationTime).append(";")
        .append(recommendedUpdateTime).append(";")
        .append(expirationTime).append(";")
        .append(licenseFlagsText).append(";")
        .append(licenseType).append(";")
        .append(salt).append(";")
        .append(ByteCodec.decodeToString(randomness))
        .toString();
    }

    public boolean hasScalaFlag() {
        return hasLicenseFlag("SCALA_FLAG");
    }

    public boolean hasMyEclipseFlag() {
        return hasLicenseFlag("MYECLIPSE_FLAG");
    }

    public boolean hasVaadinFlag() {
        return hasLicenseFlag("VAADIN_FLAG");
    }

    /**
     * Returns false when the flags were never parsed.
     */
    private boolean hasLicenseFlag(String flag) {
        return licenseFlags != null && licenseFlags.contains(flag);
    }

    public boolean isEvaluationLicense() {
        return "EVALUATION_LICENSE".equals(licenseType);
    }

    public boolean isLimitedLicense() {
        return "LIMITED_LICENSE".equals(licenseType);
    }

    public boolean isFullLicense() {
        return "FULL_LICENSE".equals(licenseType);
    }

    public String getStatisticsReportingMode() {
        return statisticsReportingMode;
    }

    /**
     * Checked in a fixed order, so a token carrying both SCALA_FLAG and VAADIN_FLAG reports SCALA;
     * with none of the three it returns null.
     */
    public Platform getPlatform() {
        if (hasScalaFlag()) return Platform.SCALA;
        if (hasMyEclipseFlag()) return Platform.MYECLIPSE;
        if (hasVaadinFlag()) return Platform.VAADIN;
        return null;
    }

    /**
     * FULL_LICENSE maps to FULL, LIMITED_LICENSE to PERSONAL and EVALUATION_LICENSE to EVALUATION;
     * any other or null type maps to UNLICENSED.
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

    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("requestResult", resultCode);
        // Dates and the customer name are printed only for successful tokens; for other results
        // only the result code is shown.
        if (isSuccess()) {
            builder.append("tokenCreationTime", CalendarUtils.formatDate(tokenCreationDate));
            builder.append("recommendedUpdateTime", CalendarUtils.formatDate(recommendedUpdateDate));
            builder.append("expirationTime", CalendarUtils.formatDate(expirationDate));
            builder.append("productEndTime", CalendarUtils.formatDate(productEndDate));
            builder.append("customerFullName", customerName);

            if (!fromLocalStorage)
                builder.append("randomnessFromServer", ByteCodec.decodeToString(randomness));
        }

        return builder.toString();
    }

    private void convertDates() {
        tokenCreationDate = toCalendar(tokenCreationTime);
        recommendedUpdateDate = toCalendar(recommendedUpdateTime);
        expirationDate = toCalendar(expirationTime);
        productEndDate = toCalendar(productEndTime);
    }

    /**
     * A null timestamp stays null; any other value is unboxed and converted.
     */
    private static Calendar toCalendar(Long date) {
        return date == null ? null : toCalendarMillis(date);
    }

    private static Calendar toCalendarMillis(long date) {
        // Calendar.getInstance uses the default time zone and locale, and the instant is then set
        // from the milliseconds.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c;
    }


    /**
     * Returns null when either the stored payload string or the stored signature is absent; the
     * name, end time, description and message may each be null. The signature is not verified
     * here.
     */
    public static SubscriptionToken loadFromLocalStorage()
    {
        String subscriptionTokenSignature = LicenseStore.getSubscriptionToken();
        byte[] subscriptionSignature = LicenseStore.getSubscriptionSignature();
        String customerName = LicenseStore.getSubscriptionOwner();
        Long productEndTime = LicenseStore.getProductEnd();
        String messageToUser = LicenseStore.getMessageToUser();
        String productDescription = LicenseStore.getProductDescription();
        if (subscriptionTokenSignature == null || subscriptionSignature == null) {
            return null;
        }
        logger.trace("Signature of subscription token read from local storage is OK");
        return new SubscriptionToken(
            subscriptionTokenSignature,
            customerName,
            productEndTime,
            productDescription,
            messageToUser,
            subscriptionSignature);
    }


}
