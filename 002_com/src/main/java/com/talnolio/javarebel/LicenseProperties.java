package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>Abstract LicenseProperties class.</p>
 *
 */
public abstract class LicenseProperties {

    /**
     * Keys are case-sensitive and mix styles ("OrderId" against "uid"), so they must match the
     * stored map exactly.
     */
    private static final String ORDER_ID_KEY = "OrderId";
    private static final String PRODUCT_KEY = "Product";
    private static final String COMMENT_KEY = "Comment";
    private static final String EMAIL_KEY = "Email";
    private static final String ORGANIZATION_KEY = "Organization";
    private static final String NAME_KEY = "Name";
    private static final String FIRST_NAME_KEY = "firstName";
    private static final String LAST_NAME_KEY = "lastName";
    private static final String UID_KEY = "uid";
    private static final String VERSION_KEY = "version";
    private static final String ZERO_ID_KEY = "ZeroId";
    private static final String ACCOUNT_ID_KEY = "AccountId";
    private static final String TAGS_KEY = "tags";

    /**
     * Protected so LegacyLicenseProperties can read and compare the raw seat value.
     */
    protected static final String SEATS_KEY = "Seats";

    /**
     * Used as the version when a license has none. FileLicenseInfo.isModernFormat never treats it
     * as modern.
     */
    public static final String DEFAULT_FORMAT_VERSION = "1.x";

    /** Licensing properties by key. */
    protected Map<String, ?> properties;

    /**
     * <p>getString.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    protected final String getString(String name) {
        // Returns null when the key is absent. A non-String value throws ClassCastException.
        return (String)properties.get(name);
    }

    /**
     * <p>getDate.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a {@link java.util.Date} object.
     */
    protected final Date getDate(String name) {
        // Returns null when the key is absent. A non-Date value throws ClassCastException.
        return (Date)properties.get(name);
    }

    /**
     * <p>getInt.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a int.
     */
    protected final int getInt(String name) {
        // -1 stands for "absent". LicenseInfoFactory treats a validDays of -1 as "no evaluation
        // period".
        Integer value = (Integer)properties.get(name);
        return value != null ? value : -1;
    }

    /**
     * <p>Constructor for LicenseProperties.</p>
     *
     * @param properties a {@link java.util.Map} object.
     */
    public LicenseProperties(Map<String, ?> properties) {
        this.properties = properties;
    }

    /**
     * <p>Getter for the field <code>version</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getVersion() {
        return getString(VERSION_KEY);
    }

    /**
     * <p>Getter for the field <code>uid</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getUid() {
        return getString(UID_KEY);
    }

    /**
     * <p>getName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return getString(NAME_KEY);
    }

    /**
     * <p>Getter for the field <code>firstName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getFirstName() {
        return getString(FIRST_NAME_KEY);
    }

    /**
     * <p>Getter for the field <code>lastName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getLastName() {
        return getString(LAST_NAME_KEY);
    }

    /**
     * <p>Getter for the field <code>organization</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOrganization() {
        return getString(ORGANIZATION_KEY);
    }

    /**
     * <p>Getter for the field <code>email</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getEmail() {
        return getString(EMAIL_KEY);
    }

    /**
     * <p>Getter for the field <code>comment</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getComment() {
        return getString(COMMENT_KEY);
    }

    /**
     * <p>getProduct.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getProduct() {
        return getString(PRODUCT_KEY);
    }

    /**
     * <p>getOrderId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOrderId() {
        // The order id is passed through StringUtils.trimToNull before it is returned.
        return StringUtils.trimToNull(getString(ORDER_ID_KEY));
    }

    /**
     * <p>Getter for the field <code>zeroId</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getZeroId() {
        return getString(ZERO_ID_KEY);
    }

    /**
     * Returns the account ID of this license, if any.
     *
     * @return the account ID, or <code>null</code> if none is set.
     */
    public String getAccountId() {
        return getString(ACCOUNT_ID_KEY);
    }

    /**
     * <p>getTags.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<String> getTags() {
        // The value must be a String array. A missing key gives an empty immutable list.
        String[] tags = (String[]) properties.get(TAGS_KEY);
        if (tags == null) {
            return Collections.emptyList();
        } else {
            // Arrays.asList returns a fixed-size view of the stored array, so add and remove
            // throw.
            return Arrays.asList(tags);
        }
    }

    /**
     * <p>Getter for the field <code>properties</code>.</p>
     *
     * @return a {@link java.util.Map} object.
     */
    public Map<String, ?> getProperties() {
        // The live map is returned, not a copy.
        return properties;
    }

    /**
     * <p>create.</p>
     *
     * @param props a {@link java.util.Map} object.
     * @return a {@link com.talnolio.javarebel.LicenseProperties} object.
     */
    public static LicenseProperties create(Map<String, ?> props) {
		// format version "2.0" uses the V2 properties, anything else the legacy ones
		if("2.0".equals(props.get(VERSION_KEY))) {
			// Only the exact String "2.0" selects V2. A number, or a string like "2", goes to the
			// legacy reader.
			return new LicenseV2Properties(props);
		} else {
			return new LegacyLicenseProperties(props);
		}
    }

    /**
     * <p>getLicenseType.</p>
     *
     * @return a {@link org.zeroturnaround.javarebel.LicenseType} object.
     */
    public abstract LicenseType getLicenseType();

    /**
     * <p>getValidFrom.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    public abstract Date getValidFrom();

    /**
     * <p>getValidUntil.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    public abstract Date getValidUntil();

    /**
     * <p>getValidDays.</p>
     *
     * @return a int.
     */
    public abstract int getValidDays();

    /**
     * <p>getSeats.</p>
     *
     * @return a {@link com.talnolio.javarebel.LicenseSeats} object.
     */
    public abstract LicenseSeats getSeats();
}
