package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * <p>Holds the information read from a license file.</p>
 */
public class FileLicenseInfo extends LicenseInfo {

    /**
     * Holds the uid here instead of in the base field. getUid and setUid are both overridden so
     * they stay in step.
     */
    private String uid2;

    private String name;

    private String firstName;

    private String lastName;

    private String organization;

    private String comment;

    private String email;

    private String orderId;

    private String version;

    private String zeroId;

    private String accountId;

    /**
     * Both a Calendar and a Date overload exist, so a bare null argument will not compile without
     * a cast.
     */
    private Calendar validFrom;

    private Calendar validUntil;

    private File licenseFile;

    private List<String> tags;

    /**
     * The LicenseProperties this info was built from, kept so raw values stay available.
     */
    private LicenseProperties properties;

    private LicenseSeats seats;

	/**
	 * <p>Constructor for {@link FileLicenseInfo} object from source.</p>
	 */
	public FileLicenseInfo() {
		super(LicenseOrigin.LICENSE_FILE);
	}

    /**
     * <p>Getter for the field <code>uid</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
	@Override
    public String getUid() {
        return uid2;
    }

    /**
     * <p>Setter for the field <code>uid</code>.</p>
     *
     * @param uid a {@link java.lang.String} object.
     */
    @Override
    public void setUid(String uid) {
        this.uid2 = uid;
    }

    /**
     * <p>Getter for the field <code>name</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Setter for the field <code>name</code>.</p>
     *
     * @param name a {@link java.lang.String} object.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>Getter for the field <code>firstName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * <p>Setter for the field <code>firstName</code>.</p>
     *
     * @param firstName a {@link java.lang.String} object.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * <p>Getter for the field <code>lastName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * <p>Setter for the field <code>lastName</code>.</p>
     *
     * @param lastName a {@link java.lang.String} object.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * <p>Getter for the field <code>organization</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * <p>Setter for the field <code>organization</code>.</p>
     *
     * @param organization a {@link java.lang.String} object.
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * <p>Getter for the field <code>comment</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getComment() {
        return comment;
    }

    /**
     * <p>Setter for the field <code>comment</code>.</p>
     *
     * @param comment a {@link java.lang.String} object.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * <p>Getter for the field <code>email</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getEmail() {
        return email;
    }

    /**
     * <p>Setter for the field <code>email</code>.</p>
     *
     * @param email a {@link java.lang.String} object.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * <p>Getter for the field <code>orderId</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getOrderId() {
        return orderId;
    }

    /**
     * <p>Setter for the field <code>orderId</code>.</p>
     *
     * @param orderId a {@link java.lang.String} object.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * <p>Getter for the field <code>version</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * <p>setVersion.</p>
     *
     * @param version a {@link java.lang.String} object.
     */
    public void setVersion(String version) {
        this.version = version;
    }
    
    /**
     * <p>Getter for the field <code>zeroId</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getZeroId() {
        return zeroId;
    }

    /**
     * <p>Setter for the field <code>zeroId</code>.</p>
     *
     * @param zeroId a {@link java.lang.String} object.
     */
    public void setZeroId(String zeroId) {
        this.zeroId = zeroId;
    }

    /**
     * Gets the account ID of this license, if any.
     *
     * @return the account ID, or <code>null</code> if none is set.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Sets the account ID of this license.
     *
     * @param accountId the account ID, or <code>null</code>.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * <p>Getter for the field <code>validFrom</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    @Override
    public Calendar getValidFrom() {
        return validFrom;
    }

    /**
     * <p>Setter for the field <code>validFrom</code>.</p>
     *
     * @param validFrom a {@link java.util.Calendar} object.
     */
    public void setValidFrom(Calendar validFrom) {
        this.validFrom = validFrom;
    }
    
    /**
     * <p>setValidFrom.</p>
     *
     * @param validFrom a {@link java.util.Date} object.
     */
    public void setValidFrom(Date validFrom) {
        // Null stays null; other dates are converted to a Calendar.
        setValidFrom(validFrom != null ? DateCalendars.toCalendar(validFrom) : null);
    }

    /**
     * <p>Getter for the field <code>validUntil</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    @Override
    public Calendar getValidUntil() {
        return validUntil;
    }

    /**
     * <p>Setter for the field <code>validUntil</code>.</p>
     *
     * @param validUntil a {@link java.util.Calendar} object.
     */
    public void setValidUntil(Calendar validUntil) {
        this.validUntil = validUntil;
    }
    
    /**
     * <p>setValidUntil.</p>
     *
     * @param validUntil a {@link java.util.Date} object.
     */
    public void setValidUntil(Date validUntil) {
        // Null stays null; other dates are converted to a Calendar.
        setValidUntil(validUntil != null ? DateCalendars.toCalendar(validUntil) : null);
    }

    /**
     * <p>Getter for the field <code>seats</code>.</p>
     *
     * @return a {@link com.talnolio.javarebel.LicenseSeats} object.
     */
    public LicenseSeats getSeats() {
        return seats;
    }

    /**
     * <p>Setter for the field <code>seats</code>.</p>
     *
     * @param numberOfSeats a {@link com.talnolio.javarebel.LicenseSeats} object.
     */
    public void setSeats(LicenseSeats numberOfSeats) {
        this.seats = numberOfSeats;
    }

    /**
     * <p>Getter for the field <code>tags</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * <p>Setter for the field <code>tags</code>.</p>
     *
     * @param tags a {@link java.util.List} object.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * <p>Getter for the field <code>properties</code>.</p>
     *
     * @return a {@link com.talnolio.javarebel.LicenseProperties} object.
     */
    public LicenseProperties getProperties() {
        return properties;
    }

    /**
     * <p>Setter for the field <code>properties</code>.</p>
     *
     * @param properties a {@link com.talnolio.javarebel.LicenseProperties} object.
     */
    public void setProperties(LicenseProperties properties) {
        this.properties = properties;
    }

    /**
     * <p>Getter for the field <code>licenseFile</code>.</p>
     *
     * @return a {@link java.io.File} object.
     */
    public File getLicenseFile() {
        return licenseFile;
    }

    /**
     * <p>Setter for the field <code>licenseFile</code>.</p>
     *
     * @param licenseFile a {@link java.io.File} object.
     */
    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The error entry is empty when there is no validator.
        return new ToStringBuilder(this)
            .append("valid", isValid()).append("source", getSource()).append("type", getLicenseType())
            .append("uid", uid2)
            .append("name", name).append("organization", organization).append("comment", comment).append("email", email)
            .append("orderId", orderId)
            .append("validFrom", CalendarUtils.formatDate(validFrom)).append("validUntil", CalendarUtils.formatDate(validUntil))
            .append("seats", seats)
            .append("licenseFormatVersion", version)
            .append("zero-id", zeroId)
            .append("error", getValidator() != null ? getValidator().getMessage() : "")
            .toString();
    }

    /**
     * <p>Returns true if the format version is 1.6 or later.</p>
     *
     * @return a boolean.
     */
    public boolean isModernFormat() {
        // the default format version is never modern
        if (LicenseProperties.DEFAULT_FORMAT_VERSION.equals(version)) {
            return false;
        }
        // Comparison is by string, not by number: "1.7" and "2.0" sort after "1.6" and count as
        // modern.
        if("1.6".equals(version)) return true;
        // The version must not be null here, or compareTo throws NullPointerException.
        return "1.6".compareTo(version) < 0;
    }

    /**
     * <p>isPerpetualFileLicense.</p>
     *
     * @return a boolean.
     */
    public boolean isPerpetualFileLicense() {
        // A file license with no start date counts as perpetual. FULL licenses from the factory
        // always qualify.
        return getSource() == LicenseOrigin.LICENSE_FILE && this.validFrom == null;
    }
}
