/*
 * Holds one licensing result as an immutable value that implements Licensing$SDKLicenseInfo: the
 * constructor sets every field once and each getter returns its field unchanged. The Calendar,
 * File and URI references are stored as passed. A caller who later changes a passed Calendar
 * therefore also changes what getValidFrom or getValidUntil report.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;

public class SDKLicenseInfoImpl implements Licensing$SDKLicenseInfo {

    private static final long serialVersionUID = 541L;

    private final String uid;
    private final int licenseType;
    private final boolean valid;
    private final Calendar validFrom;
    private final Calendar validUntil;
    private final String licenseeName;
    private final String licenseeOrganization;
    private final String additionalInfo;
    private final String email;
    private final File licenseFile;
    private final URI licenseLocation;
    private final boolean offlineLease;
    private final String errorMessage;
        
    /**
     * Parameter order differs from field order: licenseLocation comes before licenseFile here, so
     * callers must pass the URI before the File. No argument is checked, so nulls are kept and
     * returned as is by the getters.
     */
    public SDKLicenseInfoImpl(String uid, int licenseType, boolean valid, Calendar validFrom, Calendar validUntil, 
        String licenseeName, String licenseeOrganization, String additionalInfo, String email, 
        URI licenseLocation, File licenseFile, boolean offlineLease, String errorMessage) { 
        this.uid = uid;
        // The type is not range-checked; callers are expected to pass one of the LICENSE_TYPE
        // constants, 0 to 5.
        this.licenseType = licenseType;
        // valid is stored independently of the two dates. Nothing here compares them with the
        // current time, so isValid reports whatever the caller decided.
        this.valid = valid;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.licenseeName = licenseeName;
        this.licenseeOrganization = licenseeOrganization;
        this.additionalInfo = additionalInfo;
        this.email = email;
        this.licenseFile = licenseFile;
        this.offlineLease = offlineLease;
        this.licenseLocation = licenseLocation;
        // Per the interface contract, a null message marks a successful licensing result.
        this.errorMessage = errorMessage;
    }
    
    public String getUid() {
        return uid;
    }
    
    public int getLicenseType() {
        return licenseType;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    public Calendar getValidFrom() {
        return validFrom;
    }
    
    public Calendar getValidUntil() {
        return validUntil;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getLicenseeOrganization() {
        return licenseeOrganization;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getEMail() {
        return email;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public boolean isOfflineLease() {
        return offlineLease;
    }

    public URI getLicenseLocation() {
        return licenseLocation;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
