package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * <p>EmptyLicenseInfo class.</p>
 */
class EmptyLicenseInfo extends LicenseInfo {

    /**
     * <p>Constructor for EmptyLicenseInfo.</p>
     *
     * @param source a {@link com.talnolio.javarebel.LicenseOrigin} object.
     */
    EmptyLicenseInfo(LicenseOrigin source) {
        // The source may be null, as createEmpty passes.
        super(source);
    }

    /** {@inheritDoc} */
    @Override
    public String getOrderId() {
        // All values are null, so isExpired is false and the printers skip every date and order
        // line.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Calendar getValidUntil() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Calendar getValidFrom() {
        return null;
    }

}
