/*
 * Declares the licensing operations a client calls as abstract methods: token or file activation,
 * offline and online seat switching, trial registration and status queries. It also supplies
 * shared logic built on them. The instance comes from Watcher's getter. Subclasses run activations
 * through doActivationAction, which turns the outcome or exception into a LicensingStatus, reports
 * it to Watcher where needed and then notifies a process-wide listener list. Other helpers build
 * remoting request headers from license details and tidy server error text.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelLicensing {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensing.class);
    protected static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";
    protected static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";


    @NotNull
    public static JRebelLicensing getInstance() {
        LicensingGetter getter = Watcher.licensingGetter();
        // A null getter means licensing is not available yet. Callers then get an exception
        // instead of null, which keeps the @NotNull contract.
        if (getter == null) {
            throw new IllegalStateException("Accessing licensing too early");
        }
        return getter.getLicensing2();
    }

    public abstract void goOffline(int days) throws Licensing.ActivationException;
    public abstract void goOnline() throws Licensing.ActivationException;
    public abstract LicensingStatus reserveSeat() throws Licensing.ActivationException;
    public abstract LicensingStatus activateLicenseToken(String string, String offlineSeatLeasingID);
    public abstract LicensingStatus activateLicenseFile(File licenseFile);
    public abstract LicensingStatus getLicensingStatus();
    public abstract LicensingStatus getActivationStatus();
    public abstract boolean isTrialRegistrationAvailable();
    public abstract LicensingStatus registerTrial(TrialRegistrationFormData data);

    /**
     * Registers a trial only when the form data is valid and hasUserEverActivated reports no
     * earlier trace. The current license's guid, or null, is copied into the data first. The
     * outcome is only logged.
     */
    public void autoActivateTrialIfPossible(TrialRegistrationFormData data) {
        if (!data.isDataValidForRegistration()) {
            return;
        }
        log.debug("Auto-activation data is available");
        LicensingStatus status = getLicensingStatus();
        if (hasUserEverActivated(status)) {
            return;
        }
        log.debug("Auto-activation applicable");
        String guid = (status != null && status.license != null) ? status.license.getGuid() : null;
        data.setGuid(guid);
        log.debug("Auto-activating...");
        LicensingStatus result = registerTrial(data);
        log.debug("Auto-activation " + (result != null && result.isValid() ? "successful" : "failed"));
    }


    /**
     * Short-circuit order matters: the footstep check runs only when the first three tests fail. A
     * null footstep answer counts as true, so an unknown state never triggers a trial
     * registration.
     */
    public boolean hasUserEverActivated(LicensingStatus status) {
        return status.hasValidLicenseType() ||
                status.isLicenseServerConnectionFailure() ||
                status.isLoading() ||
                isTrialFootstepDetected(true);
    }

    @Deprecated
    public abstract Boolean isTrialFootstepDetected();
    /**
     * Turns the nullable answer into a boolean, with null replaced by defaultValue. For example,
     * hasUserEverActivated passes true.
     */
    public boolean isTrialFootstepDetected(boolean defaultValue) {
        final Boolean tempValue = isTrialFootstepDetected();
        if (tempValue == null) {
            return defaultValue;
        }
        return tempValue;
    }

    public abstract Calendar getFoundTrialLicenseEndDate();

    /**
     * One activation step run inside doActivationAction. Any ActivationException it throws is
     * converted into a status there.
     */
    protected interface ActivationAction<T> {
        public abstract Licensing.SDKLicenseInfo activate(T input) throws Licensing.ActivationException;
    }

    /**
     * The map always holds x-rebel-rl-ide. License fields are added only for a non-null
     * licenseInfo, so a null license yields a single-entry map.
     */
    public Map<String, String> getAdditionalHeadersForRemotingRequest(@Nullable Licensing.SDKLicenseInfo licenseInfo, @NotNull String ide) {
        final Map<String, String> ret = new HashMap<String, String>();
        ret.put("x-rebel-rl-ide", ide);
        if (licenseInfo != null) {
            addRemotingHeadersFromLicense(licenseInfo, ret);
        }
        return ret;
    }

    /**
     * Values are stored as the getters return them. The two dates are added as epoch milliseconds,
     * and only when present.
     */
    private void addRemotingHeadersFromLicense(@NotNull Licensing.SDKLicenseInfo licenseInfo, Map<String,String> ret) {
        ret.put("x-rebel-uid", licenseInfo.getUid());
        ret.put("x-rebel-inst-id", licenseInfo.getGuid());
        ret.put("x-rebel-email", licenseInfo.getEMail());
        ret.put("x-rebel-rl-source", String.valueOf(licenseInfo.getLicenseSource()));
        ret.put("x-rebel-rl-type", String.valueOf(licenseInfo.getLicenseType()));
        ret.put("x-rebel-rl-name", licenseInfo.getLicenseeName());
        ret.put("x-rebel-rl-org", licenseInfo.getLicenseeOrganization());
        ret.put("x-rebel-rl-orderid", licenseInfo.getOrderId());
        if (licenseInfo.getValidFrom() != null) {
            ret.put("x-rebel-rl-validfrom", String.valueOf(licenseInfo.getValidFrom().getTimeInMillis()));
        }
        if (licenseInfo.getValidUntil() != null) {
            ret.put("x-rebel-rl-validuntil", String.valueOf(licenseInfo.getValidUntil().getTimeInMillis()));
        }
    }


    private static final String TXT_INVALID_LICENSE = "Not a valid license";
    private static final String TXT_INTERNAL_LICENSING_ERROR = "Internal licensing error";

    @NotNull
    protected <T> LicensingStatus doActivationAction(ActivationAction<T> action, T licenseInput) {
        LicensingStatus status = null;
        try {
            Licensing.SDKLicenseInfo license = action.activate(licenseInput);
            if (license.isValid()) {
                status = new LicensingStatus(license, null);
            } else {
                status = new LicensingStatus(null, TXT_INVALID_LICENSE);
            }
            Watcher.gotSomeLicensingStatus(status);
        } catch (Licensing.ActivationException e) {
            status = new LicensingStatus(e);
            if (Licensing.ActivationException.isManagedLicensePendingException(e)) {
                Watcher.gotSomeLicensingStatus(status);
            }
        } finally {
            if (status == null) {
                status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
            }
            notifyActivationFinishedListeners(status);
        }
        return status;
    }

    /**
     * Strips the trailing connection-failed sentence unless it is the whole message. For example,
     * "Seat limit reached. License server connection failed." becomes "Seat limit reached.", while
     * the bare sentence is returned unchanged and so never becomes empty.
     */
    public static String removeUnnecessarySuffix(String errorMessage) {
        final String unnecessarySuffix = " License server connection failed.";
        if (errorMessage == null) {
            return null;
        }
        if (!errorMessage.equals(unnecessarySuffix) && errorMessage.endsWith(unnecessarySuffix)) {
            return errorMessage.substring(0, errorMessage.length() - unnecessarySuffix.length());
        }
        return errorMessage;
    }

    public static String getActivationExceptionFaultString(Licensing.ActivationException e) {
        // Fault code 21 gets a fixed message in place of the server's text.
        if(e.getFaultCode() == 21) {
            return "Cannot reactivate, offline seat in use. Click Work online in JRebel configuration to return offline seat.";

        }

        String contentExtractedFromJSON = null;

        String faultString = e.getFaultString();

        // Tries the fault string as a JSON object and takes its "content" value, for example
        // {"content":"Seat taken"} yields "Seat taken". Unparsable text, a non-object or a missing
        // key throws, which is caught, and the raw fault string is returned instead.
        try {
            JSONObject json = (JSONObject) JSONValue.parse(faultString);
            contentExtractedFromJSON = json.get("content").toString();
        }catch (Exception ex) {
            contentExtractedFromJSON = null;
        }

        return (contentExtractedFromJSON == null) ? faultString : contentExtractedFromJSON;
    }




    public interface ActivationFinishedListener {
        public void onActivationFinished(LicensingStatus licensingStatus);
    }
    /**
     * Static, so all instances share one listener list. Copy-on-write lets notification iterate
     * over a snapshot while other threads add or remove listeners.
     */
    private static final CopyOnWriteArrayList<ActivationFinishedListener> activationFinishedListeners = new CopyOnWriteArrayList<ActivationFinishedListener>();

    /**
     * A listener that throws is logged and skipped, so the remaining listeners still run and the
     * activation result is still returned.
     */
    private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
        for (ActivationFinishedListener listener: activationFinishedListeners) {
            try {
                listener.onActivationFinished(licensingStatus);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public static void addActivationFinishedListener(ActivationFinishedListener listener) {
        log.info("addActivationFinishedListener " + listener);
        // addIfAbsent keeps each listener at most once by equals, so adding it again does not
        // cause double notification.
        activationFinishedListeners.addIfAbsent(listener);
    }

    public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
        log.info("removeActivationFinishedListener " + listener);
        activationFinishedListeners.remove(listener);
    }
}
