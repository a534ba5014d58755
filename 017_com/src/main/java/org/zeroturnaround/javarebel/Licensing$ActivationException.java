/*
 * Carries a licensing failure as a checked exception tagged with one of the integer fault codes
 * below, an optional fault message and, when built from a license result, that result object.
 * Callers branch on getFaultCode() and read the message or license details without parsing
 * exception text.
 */
package org.zeroturnaround.javarebel;

public class Licensing$ActivationException extends Exception {
    
    private static final long serialVersionUID = 541L;
    
    public static final int TEMP_FILE_WRITE = 1;
    public static final int LICENSE_FILE_WRITE = 2;
    public static final int INVALID_LICENSE = 3;
    public static final int PROPERTIES_FILE_WRITE = 4;
    public static final int LS2_CONNECT_FAILURE = 5;
    public static final int LS_NOT_CONFIGURED = 6;
    public static final int INVALID_KEY_STRING = 7;
    public static final int MYJREBEL_CONNECTION_ERROR = 8;
    public static final int LICENSE_EXPIRED = 9;
    public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
    public static final int FILE_DOES_NOT_EXIST = 11;
    
    protected int faultCode;                    
    protected Licensing$SDKLicenseInfo licenseInfo;
    protected String faultString;
    
    /**
     * Builds an INVALID_LICENSE fault with no cause from a license result. licenseInfo must be
     * non-null, since getErrorMessage() is called on it before any field is set.
     */
    public Licensing$ActivationException(Licensing$SDKLicenseInfo licenseInfo) {
        this(INVALID_LICENSE, null, licenseInfo.getErrorMessage());
        this.licenseInfo = licenseInfo;
        this.faultString = licenseInfo.getErrorMessage();
    }
    
    public Licensing$ActivationException(int faultCode, Exception exception) {
        this(faultCode, exception, null);
    }

    /**
     * The exception goes to Exception as the cause, so getCause() returns it. The two-argument
     * form leaves faultString null.
     */
    public Licensing$ActivationException(int faultCode, Exception exception, String faultString) {
        super(exception);
        this.faultCode = faultCode;
        this.faultString = faultString;
    }
    
    public int getFaultCode() {
        return faultCode;
    }

    public Licensing$SDKLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }
    
    public String getFaultString() {
        return faultString;
    }
}
