/*
 * Base class for views over a license attribute map. It offers typed getters for the common fields
 * and leaves edition, limitation, source, validity, evaluation and seat interpretation to
 * subclasses. The static create factory chooses the subclass from the map's version attribute.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

public abstract class LicenseData {

    private static final String SERVER_PORT_KEY = "server-port";
    private static final String SERVER_HOST_KEY = "server-host";
    private static final String ORDER_ID_KEY = "OrderId";
    private static final String PRODUCT_KEY = "Product";
    private static final String COMMENT_KEY = "Comment";
    private static final String EMAIL_KEY = "Email";
    private static final String ORGANIZATION_KEY = "Organization";
    private static final String NAME_KEY = "Name";
    private static final String GENERATED_BY_KEY = "GeneratedBy";
    private static final String GENERATED_ON_KEY = "GeneratedOn";
    private static final String UID_KEY = "uid";
    private static final String VERSION_KEY = "version";
    protected static final String SEATS_KEY = "Seats";

    public static final String VERSION_1X = "1.x";

    /**
     * The map is held exactly as passed to the constructor, so later changes the caller makes to
     * it show through every getter and through getAttributes.
     */
    protected Map<String , ?> attributes;

    public LicenseData(Map<String, ?> attributes){
        this.attributes = attributes;
    }    
    
    /**
     * A missing key returns null, while a present value that is not a String throws
     * ClassCastException.
     */
    protected final String getString(String key) {
        return (String) attributes.get(key);
    }

    protected final Date getDate(String key) {
        return (Date)attributes.get(key);
    }

    /**
     * A missing key maps to -1, so callers cannot tell "absent" from a stored -1.
     */
    protected final int getInt(String key) {
        Integer number = (Integer)attributes.get(key);
        return number != null ? number.intValue() : -1;
    }

    public String getVersion() {
        return getString(VERSION_KEY);
    }    

    public String getUid() {
        return getString(UID_KEY);
    }

    public Date getGeneratedOn() {
        return getDate(GENERATED_ON_KEY);
    }

    public String getGeneratedBy() {
        return getString(GENERATED_BY_KEY);
    }

    public String getName() {
        return getString(NAME_KEY);
    }

    public String getOrganization() {
        return getString(ORGANIZATION_KEY);
    }

    public String getEmail() {
        return getString(EMAIL_KEY);
    }

    public String getComment() {
        return getString(COMMENT_KEY);
    }

    public String getProduct() {
        return getString(PRODUCT_KEY);
    }

    public String getOrderId() {  
        return getString(ORDER_ID_KEY);
    }   

    public String getServerHost() {
        return getString(SERVER_HOST_KEY);
    }

    /**
     * An absent or non-numeric port, where parseInt throws NumberFormatException, falls back to
     * 8443.
     */
    public int getServerPort() {
        String port = getString(SERVER_PORT_KEY);
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 8443;
        }
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }

    /**
     * Only a version value equal to the String "2.0" selects MapLicenseInfo, so a numeric 2.0 or
     * "2.00" gets the legacy interpretation. A null map throws NullPointerException.
     */
    public static final LicenseData create(Map<String, ?> attributes){
        if ("2.0".equals(attributes.get("version"))) {
            return new MapLicenseInfo(attributes);
        }
        return new LegacyLicenseData(attributes);
    }

    public abstract LicenseType getEdition();
    public abstract Platform getLimitation();
    public abstract LicenseSource2 getLicenseSource();
    public abstract Date getValidFrom();
    public abstract Date getValidUntil();
    public abstract int getEvaluationDays();
    public abstract SeatLimit getSeats();
}
