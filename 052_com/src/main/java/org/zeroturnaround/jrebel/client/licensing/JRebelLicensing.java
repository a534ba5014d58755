package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Simplified interface using JRebelClientSDK.
 */
public abstract class JRebelLicensing {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);

    protected static final LicensingMessage MSG_LICENSE_EXPIRED = new LicensingMessage("Your JRebel license has expired!");

    protected static final LicensingMessage MSG_NO_VALID_LICENSE = new LicensingMessage("You do not have a valid license!");

    @NotNull
    public static JRebelLicensing getInstance() {
        return Watcher.getLicensing();
    }

    public abstract LicensingStatus goOffline(int days) throws ActivationException;

    public abstract LicensingStatus goOfflineAuto(int days) throws ActivationException;

    public abstract LicensingStatus goOnline() throws ActivationException;

    public abstract LicensingStatus reserveSeat() throws ActivationException;

    public abstract LicensingStatus activateLicenseToken(String licenseToken, String userId);

    public abstract LicensingStatus activateLicenseFile(File file);

    @NotNull
    public abstract LicensingStatus getLicensingStatus();

    public abstract boolean isTrialRegistrationAvailable();

    public abstract LicensingStatus registerTrial(TrialRegistrationFormData formData);

    public abstract String getGuid();

    public abstract void checkLicenseServerAvailability();

    public abstract void resendEmailVerification();

    /**
     * An unknown trial footprint counts as activated here.
     */
    public boolean hasUserEverActivated(LicensingStatus status) {
        return status.hasValidLicenseType() || status.isLoading() || isTrialFootprintDetected(true);
    }

    abstract TrialFootprintState getTrialFootprintState();

    /**
     * trialUsed is null only for UNKNOWN, meaning the footprint could not be determined.
     */
    enum TrialFootprintState {
        NO_TRACE(false),
        TRIAL_USED(true),
        UNKNOWN(null);

        private TrialFootprintState(Boolean trialUsed) {
            this.trialUsed = trialUsed;
        }

        private final Boolean trialUsed;
    }

    /**
     * UNKNOWN is the only state with a null trialUsed. Because it is handled first, the unboxing
     * below never sees null.
     */
    public boolean isTrialFootprintDetected(boolean defaultValue) {
        TrialFootprintState trialState = getTrialFootprintState();
        if (trialState == TrialFootprintState.UNKNOWN) {
            return defaultValue;
        } else {
            return trialState.trialUsed;
        }
    }

    /**
     * Retrieves a found trial license end date.
     *
     * @return a found trial license end date, or {@code null} if
     * no trial footprint has been detected.
     */
    @Nullable
    public abstract Calendar getFoundTrialLicenseEndDate();

    /**
     * Without a license only the IDE header is sent. Validity headers are added only when their
     * dates exist; other license fields may go in as null values.
     */
    public static Map<String, String> getAdditionalHeadersForRemotingRequest(@Nullable SDKLicenseInfo rebelLicense, @NotNull String ide) {
        Map<String, String> ret = new HashMap<>();
        ret.put("x-rebel-rl-ide", ide);
        if (null != rebelLicense) {
            addRemotingHeadersFromLicense(rebelLicense, ret);
        }
        return ret;
    }

    private static void addRemotingHeadersFromLicense(@NotNull SDKLicenseInfo rebelLicense, Map<String, String> ret) {
        ret.put("x-rebel-uid", rebelLicense.getUid());
        ret.put("x-rebel-inst-id", rebelLicense.getGuid());
        ret.put("x-rebel-email", rebelLicense.getEMail());
        ret.put("x-rebel-rl-source", String.valueOf(rebelLicense.getLicenseSource()));
        ret.put("x-rebel-rl-type", String.valueOf(rebelLicense.getLicenseType()));
        ret.put("x-rebel-rl-name", rebelLicense.getLicenseeName());
        ret.put("x-rebel-rl-org", rebelLicense.getLicenseeOrganization());
        ret.put("x-rebel-rl-orderid", rebelLicense.getOrderId());
        if (rebelLicense.getValidFrom() != null) {
            ret.put(
                    "x-rebel-rl-validfrom",
                    String.valueOf(rebelLicense.getValidFrom().getTimeInMillis())
            );
        }
        if (rebelLicense.getValidUntil() != null) {
            ret.put(
                    "x-rebel-rl-validuntil",
                    String.valueOf(rebelLicense.getValidUntil().getTimeInMillis())
            );
        }
    }

    public abstract void stopLeaseManager();

    /**
     * User action that can result in a license change.
     */
    protected interface ActivationAction<T> {
        /**
         * Perform any action that can potentially change user's license.
         * If neither SDKLicense nor ActivationException is obtained as a result,
         * the activation is considered to be not finished/not completed yet.
         * Examples of valid particular action are:<br>
         * - using a license token that was provided to the client by user<br>
         * - reading a license token from the file and then using it<br>
         * - asking licensing status (will return you the status known to JRebel backend,
         * which you can already have). This will create SDKLicense object (not an exception).
         *
         * @throws ActivationException
         * @return provides a license object with new active licensing status in case of successful activation
         */
        @NotNull
        SDKLicenseInfo activate(T data) throws ActivationException;
    }


    private static final LicensingMessage TXT_INVALID_LICENSE = new LicensingMessage("Not a valid license");
    private static final LicensingMessage TXT_INTERNAL_LICENSING_ERROR = new LicensingMessage("Internal licensing error");


    /**
     * Do some licensing operation which can potentially change user's license.
     * It also performs Watcher refresh to initiate IDE license change if the status<br>
     * Examples of such action are:<br>
     * - using a license token that was provided to the client by user<br>
     * - reading a license token from the file and then using it<br>
     * - asking licensing status (will return you the status known to JRebel backend,
     * which you can already have). This will create SDKLicense object (not an exception).
     *
     */

    @NotNull
    protected <T> LicensingStatus doActivationAction(ActivationAction<T> action, T data) {
        // Watcher is updated for every returned license, even an invalid one, and for a pending
        // managed license. It is not updated for other activation failures. Listeners are always
        // notified in finally. If activate throws an unchecked exception, they get an
        // internal-error status while the exception still propagates.
        LicensingStatus result = null;
        try {
            SDKLicenseInfo rl = action.activate(data);
            if (rl.isValid()) {
                result = new LicensingStatus(rl, null);
            } else {
                result = new LicensingStatus(null, TXT_INVALID_LICENSE);
            }
            // here we refresh Watcher with the license we just obtained to make sure that IDE-wide state is updated.
            Watcher.gotSomeLicensingStatus(result);
            return result;
        } catch (ActivationException e) {
            result = new LicensingStatus(e);
            if (ActivationException.isManagedLicensePendingException(e)) {
                // need to refresh to make sure that IDE-wide state is updated.
                Watcher.gotSomeLicensingStatus(result);
            }
            return result;
        } finally {
            if (result == null) {
                result =  new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
            }
            notifyActivationFinishedListeners(result);
        }
    }

    /**
     * Matching ignores case. Locale.ENGLISH keeps lowercasing independent of the default locale. A
     * message made of the suffix alone is returned unchanged rather than emptied. Example:
     * "Timeout. License Server connection failed." gives "Timeout.".
     */
    public static String removeUnnecessarySuffix(String errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        final String unnecessarySuffix = " License Server connection failed.".toLowerCase(Locale.ENGLISH);
        if (errorMessage.equalsIgnoreCase(unnecessarySuffix)) {
            return errorMessage;
        } else if (errorMessage.toLowerCase(Locale.ENGLISH).endsWith(unnecessarySuffix)) {
            return errorMessage.substring(0, errorMessage.length() - unnecessarySuffix.length());
        } else {
            return errorMessage;
        }
    }

    /**
     * Fault 21 gets a fixed message. Otherwise, error text that is JSON with a "content" field, as
     * built by HeadlessTrialAPI on failed trial registration, shows only that field. Any other
     * text falls back to the exception's own message.
     */
    public static LicensingMessage getActivationExceptionFaultString(ActivationException e) {
        if (e.getFaultCode() == 21) {
            return new LicensingMessage("Cannot reactivate, offline seat in use. Click Work online in JRebel configuration to return offline seat.");
        }
        String faultString = e.getErrorText();
        String contentExtractedFromJSON;
        try {
            contentExtractedFromJSON = new JSONObject(faultString).get("content").toString();
        } catch (Exception ex) {
            contentExtractedFromJSON = null;
        }
        if (contentExtractedFromJSON == null) {
            return e.getErrorMessage();
        } else {
            return new LicensingMessage(contentExtractedFromJSON);
        }
    }

    public interface ActivationFinishedListener {

        /**
         * Notifies listeners about activation action completion with its resulting status.
         * @param licensingStatus the status of the licensing after action that caused activation.
         */
        void onActivationFinished(LicensingStatus licensingStatus);
    }

    /**
     * The list is static, so it is shared by all instances. Copy-on-write lets listeners be added
     * or removed while a notification is iterating. addIfAbsent keeps a listener from being
     * registered twice.
     */
    private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners = new CopyOnWriteArrayList<>();

    /**
     * Each listener's exception is logged and swallowed, so one failing listener neither stops the
     * rest nor changes the activation result.
     */
    private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
        for (ActivationFinishedListener listener : activationFinishedListeners) {
            try {
                listener.onActivationFinished(licensingStatus);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public static void addActivationFinishedListener(ActivationFinishedListener listener) {
        log.info("addActivationFinishedListener " + listener);
        activationFinishedListeners.addIfAbsent(listener);
    }

    public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
        log.info("removeActivationFinishedListener " + listener);
        activationFinishedListeners.remove(listener);
    }

}
