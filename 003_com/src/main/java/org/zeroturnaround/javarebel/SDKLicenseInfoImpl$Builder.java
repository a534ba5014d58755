/*
 * Collects license details one setter at a time and hands all of them to the SDKLicenseInfoImpl
 * constructor in build. Each setter stores its value and returns this, so calls chain, and a
 * repeated call for one field keeps the last value. Nothing is validated; unset fields keep the
 * defaults declared here. The builder is not reset by build, so it can produce several instances
 * from the same state.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;

public class SDKLicenseInfoImpl$Builder {
    private String uid;
    private String guid;
    /**
     * Starts at 0 unless licenseSource is called.
     */
    private int licenseSource = 0;
    /**
     * Starts at 128 unless licenseType is called.
     */
    private int licenseType = 128;
    /**
     * Like every unset boolean here, false by default; numberOfSeats likewise defaults to 0.
     */
    private boolean valid;
    private Calendar validFrom;
    private Calendar validUntil;
    private String licenseeName;
    private String firstName;
    private String lastName;
    private String licenseeOrganization;
    private String additionalInfo;
    private String email;
    private File licenseFile;
    private URI licenseLocation;
    private boolean offlineLease;
    private String errorMessage;
    private String orderId;
    /**
     * Starts at -1 unless lsTokenType is called.
     */
    private int lsTokenType = -1;
    private boolean areSeatsUnlimited;
    private int numberOfSeats;
    private String typeAsString;
    private String sourceAsString;
    private boolean isLicenseSourceRemoting;
    private String ide;
    private String activationTimestamp;
    private String myJRebelAuthenticationCode;
    private String licenseServerVersion;
    private String licenseServerGuid;
    /**
     * Kept by reference; the built object gets this same List.
     */
    private List zeroIds;

    public SDKLicenseInfoImpl$Builder() {
    }

    /**
     * Like every setter here, overwrites the field even with null and returns this for chaining.
     */
    public SDKLicenseInfoImpl$Builder uid(String uid) {
        this.uid = uid;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseSource(int licenseSource) {
        this.licenseSource = licenseSource;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseType(int licenseType) {
        this.licenseType = licenseType;
        return this;
    }


    public SDKLicenseInfoImpl$Builder valid(boolean valid) {
        this.valid = valid;
        return this;
    }


    /**
     * The Calendar is passed on by reference, so changing it later also changes what the built
     * object reports.
     */
    public SDKLicenseInfoImpl$Builder validFrom(Calendar validFrom) {
        this.validFrom = validFrom;
        return this;
    }


    public SDKLicenseInfoImpl$Builder validUntil(Calendar validUntil) {
        this.validUntil = validUntil;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseeName(String licenseeName) {
        this.licenseeName = licenseeName;
        return this;
    }


    public SDKLicenseInfoImpl$Builder firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }


    public SDKLicenseInfoImpl$Builder lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseeOrganization(String licenseeOrganization) {
        this.licenseeOrganization = licenseeOrganization;
        return this;
    }


    public SDKLicenseInfoImpl$Builder additionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
        return this;
    }


    public SDKLicenseInfoImpl$Builder email(String email) {
        this.email = email;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseLocation(URI licenseLocation) {
        this.licenseLocation = licenseLocation;
        return this;
    }


    /**
     * Parses the string with new URI. For example "a b" contains a space, fails with
     * URISyntaxException and surfaces as a RuntimeException wrapping it. A null string gets a
     * NullPointerException from the URI constructor.
     */
    public SDKLicenseInfoImpl$Builder licenseLocation(String location) {
        try {
            this.licenseLocation = new URI(location);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        return this;
    }


    public SDKLicenseInfoImpl$Builder offlineLease(boolean offlineLease) {
        this.offlineLease = offlineLease;
        return this;
    }


    public SDKLicenseInfoImpl$Builder errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }


    public SDKLicenseInfoImpl$Builder orderId(String orderId) {
        this.orderId = orderId;
        return this;
    }


    public SDKLicenseInfoImpl$Builder guid(String guid) {
        this.guid = guid;
        return this;
    }


    public SDKLicenseInfoImpl$Builder lsTokenType(int lsTokenType) {
        this.lsTokenType = lsTokenType;
        return this;
    }


    public SDKLicenseInfoImpl$Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
        this.areSeatsUnlimited = areSeatsUnlimited;
        return this;
    }


    public SDKLicenseInfoImpl$Builder numberOfSeats(int numberOfSeats) {
        this.numberOfSeats = numberOfSeats;
        return this;
    }


    public SDKLicenseInfoImpl$Builder typeAsString(String typeAsString) {
        this.typeAsString = typeAsString;
        return this;
    }


    public SDKLicenseInfoImpl$Builder sourceAsString(String sourceAsString) {
        this.sourceAsString = sourceAsString;
        return this;
    }


    /**
     * The setter drops the "is" prefix that its field name has.
     */
    public SDKLicenseInfoImpl$Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
        this.isLicenseSourceRemoting = isLicenseSourceRemoting;
        return this;
    }


    public SDKLicenseInfoImpl$Builder ide(String ide) {
        this.ide = ide;
        return this;
    }


    public SDKLicenseInfoImpl$Builder activationTimestamp(String activationTimestamp) {
        this.activationTimestamp = activationTimestamp;
        return this;
    }


    /**
     * Reaches the built object as its authenticationCode field.
     */
    public SDKLicenseInfoImpl$Builder myJRebelAuthenticationCode(String myJRebelAuthenticationCode) {
        this.myJRebelAuthenticationCode = myJRebelAuthenticationCode;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseServerVersion(String licenseServerVersion) {
        this.licenseServerVersion = licenseServerVersion;
        return this;
    }


    public SDKLicenseInfoImpl$Builder licenseServerGuid(String licenseServerGuid) {
        this.licenseServerGuid = licenseServerGuid;
        return this;
    }


    public SDKLicenseInfoImpl$Builder zeroIds(List zeroIds) {
        this.zeroIds = zeroIds;
        return this;
    }


    /**
     * Passes all 30 values positionally. The order must match the constructor's: licenseLocation
     * comes before licenseFile, and firstName and lastName come last. Many neighbours are Strings,
     * so a swap still compiles and silently mixes the values. Each call builds a new instance, but
     * the Calendar, File, URI and List objects are shared with the builder.
     */
    public SDKLicenseInfoImpl build() {
        return new SDKLicenseInfoImpl(this.uid, this.guid, this.licenseSource, this.licenseType, this.valid, this.validFrom, this.validUntil, this.licenseeName, this.licenseeOrganization, this.additionalInfo, this.email, this.licenseLocation, this.licenseFile, this.offlineLease, this.errorMessage, this.orderId, this.lsTokenType, this.areSeatsUnlimited, this.numberOfSeats, this.typeAsString, this.sourceAsString, this.isLicenseSourceRemoting, this.ide, this.activationTimestamp, this.myJRebelAuthenticationCode, this.licenseServerVersion, this.licenseServerGuid, this.zeroIds, this.firstName, this.lastName);
    }

}
