/*
 * Reads a license map whose "version" is "2.0", using lowercase keys. The type is matched by name
 * against LicenseType, the dates are read directly as Date values, and the valid days come from
 * getInt, which gives -1 when the entry is absent.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>LicenseV2Properties class.</p>
 */
class LicenseV2Properties extends LicenseProperties {

    /**
     * <p>Constructor for LicenseV2Properties.</p>
     *
     * @param properties a {@link java.util.Map} object.
     */
    LicenseV2Properties(Map<String,?> properties) {
        super(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseType getLicenseType() {
        String typeName = getString("type");
        // The match uses getName(), not the enum constant name. A missing or unrecognised "type"
        // value yields UNLICENSED.
        for(LicenseType type: LicenseType.values()) {
            if(type.getName().equals(typeName)) {
                return type;
            }
        }
        return LicenseType.UNLICENSED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getValidFrom() {
        return getDate("validFrom");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getValidUntil() {
        return getDate("validUntil");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValidDays() {
        // A missing entry yields -1, so LicenseInfoFactory uses the stored dates rather than the
        // activation period.
        return getInt("validDays");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseSeats getSeats() {
        throw new RuntimeException("not implemented!");
    }
}
