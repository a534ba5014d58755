/*
 * Forwards license loading to the LicenseSource given at construction and returns its result
 * unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

public class DelegatingLicenseSource implements LicenseSource {

    private LicenseSource delegate;

    public DelegatingLicenseSource(LicenseSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public UserLicense loadLicense() {
        return delegate.loadLicense();
    }
}
