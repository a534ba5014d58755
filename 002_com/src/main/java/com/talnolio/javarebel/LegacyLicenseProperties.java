/*
 * Turns a license map in any format other than "2.0" into a license type, validity dates, a day
 * count and seats. The type comes first from an exact "Type" value, then from the boolean flags
 * "commercial", "limited", "enterprise" and the seat and name entries, checked in a fixed order.
 * Each date reads its "valid" key first and falls back to the matching "limited" key. getValidDays
 * returns -1 unless the license counts as an evaluation without "override".
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>
 * LegacyLicenseProperties class.
 * </p>
 */
class LegacyLicenseProperties extends LicenseProperties {

    private static final String NAME_KEY2 = "Name";

    private static final String ENTERPRISE_KEY = "enterprise";

    private static final String COMMERCIAL_KEY = "commercial";

    private static final String OVERRIDE_KEY = "override";

    private static final String LIMITED_UNTIL_KEY = "limitedUntil";

    private static final String VALID_UNTIL_KEY = "validUntil";

    private static final String LIMITED_FROM_KEY = "limitedFrom";

    private static final String VALID_FROM_KEY = "validFrom";

    private static final String TYPE_KEY = "Type";

    private static final String LIMITED_KEY = "limited";

    private static final String UNLIMITED_SEATS_VALUE = "Unlimited";

    private static final String FLOATING_TYPE = "floating";

    private static final String DEDICATED_TYPE = "dedicated";

    private static final String MANAGED_TYPE = "managed";

    /**
     * <p>
     * Constructor for LegacyLicenseProperties.
     * </p>
     *
     * @param properties a {@link java.util.Map} object.
     */
    LegacyLicenseProperties(Map<String, ?> properties) {
        super(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseType getLicenseType() {
        // The comparison is exact and case-sensitive, so a value such as "Floating" matches none
        // of the three and falls through to the flag checks.
        String lt = getString(TYPE_KEY);
        if (lt != null) {
            if (lt.equals(FLOATING_TYPE))
                return LicenseType.FLOATING;
            if (lt.equals(DEDICATED_TYPE))
                return LicenseType.DEDICATED;
            if (lt.equals(MANAGED_TYPE))
                return LicenseType.MANAGED;
        }

        // Order matters here. A map with enterprise=true and no "limited" entry yields EVALUATION,
        // because isEvaluation is true and is checked before isEnterprise.
        if (isCommercial()) {
            return LicenseType.FULL;
        } else if (isEvaluation()) {
            return LicenseType.EVALUATION;
        } else if (isEnterprise()) {
            return LicenseType.ENTERPRISE;
        } else if (isPersonal()) {
            return LicenseType.PERSONAL;
        } else {
            return LicenseType.BASE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getValidFrom() {
		// getDate casts the map value, so these entries must already be Date objects, not strings.
		Date validFrom = getDate(VALID_FROM_KEY);
		if(validFrom == null) {
			validFrom = getDate(LIMITED_FROM_KEY);
		}
		return validFrom;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getValidUntil() {
		Date validUntil = getDate(VALID_UNTIL_KEY);
		if(validUntil == null) {
			validUntil = getDate(LIMITED_UNTIL_KEY);
		}
        return validUntil;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValidDays() {
        // -1 tells LicenseInfoFactory to use the stored dates. Any other value makes it take the
        // dates from the activation period.
        if(!isEvaluation() || isOverride()) {
            return -1;
        } else {
            return 14;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseSeats getSeats() {
        // Only the exact string "Unlimited" matches.
        if(isUnlimitedSeats()) {
        	return LicenseSeats.unlimitedSeats();
        } else {
	        String numberStr = getString(SEATS_KEY);
	        try {
	            // Integer.parseInt throws NumberFormatException for a missing, empty or
	            // non-numeric value, so each of those becomes one seat. For example, "5" gives
	            // five seats and "abc" gives one.
	            int numberOfSeats = Integer.valueOf(Integer.parseInt(numberStr));
		        return LicenseSeats.ofSeats(numberOfSeats);
	        } catch(NumberFormatException e) {
            	return LicenseSeats.ofSeats(1);
	        }
        }
    }

    private boolean isUnlimitedSeats() {
        return UNLIMITED_SEATS_VALUE.equals(getString(SEATS_KEY));
    }

    /**
     * <p>
     * isEvaluation.
     * </p>
     *
     * @return a boolean.
     */
    private boolean isEvaluation() {
        // Only a missing "limited" entry or the exact string "false" counts as evaluation, and a
        // commercial license never does.
        String limited = getString(LIMITED_KEY);
        return !isCommercial() && (limited == null || limited.equals("false"));
    }

    /**
     * <p>
     * isOverride.
     * </p>
     *
     * @return a boolean.
     */
    private boolean isOverride() {
        // Boolean.valueOf is true only for "true" in any case, so a missing or other value reads
        // as false.
        return Boolean.valueOf(getString(OVERRIDE_KEY));
    }

    /**
     * <p>
     * isCommercial.
     * </p>
     *
     * @return a boolean.
     */
    private boolean isCommercial() {
        return Boolean.valueOf(getString(COMMERCIAL_KEY));
    }

    /**
     * <p>
     * isEnterprise.
     * </p>
     *
     * @return a boolean.
     */
    private boolean isEnterprise() {
        return Boolean.valueOf(getString(ENTERPRISE_KEY));
    }

    private boolean isPersonal() {
        // Requires the seat value to be exactly "1" and a Name with text, so a value such as " 1"
        // is not personal.
        return "1".equals(getString(SEATS_KEY)) && StringUtils.hasText(getString(NAME_KEY2));
    }
}
