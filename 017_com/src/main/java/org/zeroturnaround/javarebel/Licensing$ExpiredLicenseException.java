/*
 * Reports an expired license by reusing the license-result constructor, then replacing its
 * INVALID_LICENSE code with LICENSE_EXPIRED.
 */
package org.zeroturnaround.javarebel;

/**
 * Thrown when the license has expired.
 */
public class Licensing$ExpiredLicenseException extends Licensing$ActivationException {

    private static final long serialVersionUID = 541L;
    
    public Licensing$ExpiredLicenseException(Licensing$SDKLicenseInfo licenseInfo) {
        super(licenseInfo);
        this.faultCode = LICENSE_EXPIRED;
    }
}
