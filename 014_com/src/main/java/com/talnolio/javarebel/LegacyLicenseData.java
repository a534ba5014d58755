/*
 * Interprets older-format license attribute maps, turning loosely typed string flags into an
 * edition, platform limitation, license source, validity dates, evaluation length and seat limit.
 * LicenseData.create picks this class whenever the map's version is not exactly "2.0". Every read
 * goes through the base class getters, which cast, so a value of the wrong type under one of these
 * keys raises ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

class LegacyLicenseData extends LicenseData {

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
    private static final String UNLIMITED_SEATS = "Unlimited";
    private static final String LICENSE_SERVER_MANAGED = "license server managed";
    private static final String LICENSE_SERVER_CLIENT = "license-server-client";
    private static final String SCALA_KEY = "scala";
    private static final String FLOATING = "floating";
    private static final String DEDICATED = "dedicated";

    public LegacyLicenseData(Map<String, ?> attributes) {
        super(attributes);
    }

    /**
     * An explicit Type of exactly "floating" or "dedicated" wins over everything else. After that
     * commercial comes first, then evaluation. Because evaluation is true whenever commercial is
     * not set and limited is absent or "false", the enterprise and personal branches are reached
     * only when limited holds some other value. For example, with enterprise "true" and no limited
     * key the result is EVALUATION, not ENTERPRISE.
     */
    @Override
    public LicenseType getEdition() {
        String type = getString(TYPE_KEY);
        if (type != null) {
            if (type.equals(FLOATING)) {
                return LicenseType.FLOATING;
            } else if (type.equals(DEDICATED)) {
                return LicenseType.DEDICATED;
            }
        }
        if (isCommercial()) {
            return LicenseType.FULL;
        } else if (isEvaluation()) {
            return LicenseType.EVALUATION;
        } else if (LICENSE_SERVER_MANAGED.equals(getString(SEATS_KEY)) || isEnterprise()) {
            return LicenseType.ENTERPRISE;
        } else if (isPersonal() || isScala()) {
            return LicenseType.PERSONAL;
        } else {
            return LicenseType.BASE;
        }
    }

    @Override
    public Platform getLimitation() {
        // The match against Platform names is exact and case-sensitive. An absent key or a value
        // matching no platform yields null.
        String limited = getString(LIMITED_KEY);
        if (limited != null) {
            for (Platform platform : Platform.values()) {
                if (platform.getName().equals(limited)) {
                    return platform;
                }
            }
        }
        return null;
    }

    @Override
    public LicenseSource2 getLicenseSource() {
        // Only the exact value "license-server-client" under the limited key selects the license
        // server. Any other value, including null, means a license file.
        if (LICENSE_SERVER_CLIENT.equals(getString(LIMITED_KEY))) {
            return LicenseSource2.LICENSE_SERVER1;
        } else {
            return LicenseSource2.LICENSE_FILE;
        }
    }

    @Override
    public Date getValidFrom() {
        // The newer validFrom key takes precedence, and limitedFrom is the fallback. If both are
        // absent the result is null.
        Date date = getDate(VALID_FROM_KEY);
        if (date == null) {
            date = getDate(LIMITED_FROM_KEY);
        }
        return date;
    }

    @Override
    public Date getValidUntil() {
        Date date = getDate(VALID_UNTIL_KEY);
        if (date == null) {
            date = getDate(LIMITED_UNTIL_KEY);
        }
        return date;
    }

    @Override
    public int getEvaluationDays() {
        // An evaluation license gets 14 days unless override is "true" in any letter case. Every
        // other case reports -1.
        if (isEvaluation() && !isOverride()) {
            return 14;
        } else {
            return -1;
        }
    }

    @Override
    public SeatLimit getSeats() {
        if (isUnlimitedSeats()) {
            return SeatLimit.unlimited();
        } else if (isLicenseServerManaged()) {
            return SeatLimit.managedByLicenseServer();
        }
        // A null or non-numeric value such as "abc" or " 5" makes parseInt throw
        // NumberFormatException, and the license then falls back to one seat.
        String seats =  getString(SEATS_KEY);
        try {
            return SeatLimit.ofSeats(Integer.valueOf(Integer.parseInt(seats)).intValue());
        } catch(NumberFormatException e) {
            return SeatLimit.ofSeats(1);
        }
    }

    public boolean isUnlimitedSeats() {
        // The comparison is exact and case-sensitive, unlike isLicenseServerManaged, which trims
        // and ignores case.
        return UNLIMITED_SEATS.equals(getString(SEATS_KEY));
    }

    public boolean isLicenseServerManaged() {
        String seats = getString(SEATS_KEY);
        if (seats != null) {
            seats = seats.trim();
        }
        // The trim and case-insensitive compare mean " License Server Managed " counts as managed
        // here. The check in getEdition uses an exact equals, so it would not treat that value as
        // enterprise.
        return LICENSE_SERVER_MANAGED.equalsIgnoreCase(seats);
    }

    private boolean isEvaluation() {
        String limited = getString(LIMITED_KEY);

        return !isCommercial() && (limited == null || limited.equals("false"));
    }

    private boolean isOverride() {
        // Boolean.valueOf returns true only for "true", ignoring case, so a missing key or "yes"
        // reads as false.
        return Boolean.valueOf(getString(OVERRIDE_KEY));
    }

    private boolean isCommercial() {
        return Boolean.valueOf(getString(COMMERCIAL_KEY));
    }

    private boolean isEnterprise() {
        return Boolean.valueOf(getString(ENTERPRISE_KEY));
    }

    private boolean isPersonal() {
        // Personal requires a Seats value of exactly "1" and a Name that StringUtils.hasText
        // accepts.
        return "1".equals(getString(SEATS_KEY)) && StringUtils.hasText(getString(NAME_KEY2));
    }

    private boolean isScala(){
        return "scala".equals(getString(LIMITED_KEY));
    }
}
