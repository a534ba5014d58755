package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>Abstract LicenseInfo class.</p>
 *
 */
public abstract class LicenseInfo {

	/**
	 * A new info starts UNLICENSED and invalid until setValid is called.
	 */
	private LicenseType licenseType = LicenseType.UNLICENSED;

	private String uid;

	private final LicenseOrigin source;

	private boolean valid = false;

	private LicensingException validator;

	/**
	 * <p>Constructor for {@link LicenseInfo} object from source.</p>
	 *
     * @param source a {@link com.talnolio.javarebel.LicenseOrigin} object.
     */
    public LicenseInfo(LicenseOrigin source) {
        this.source = source;
    }

    /**
     * Returns a new invalid license info with no license details.
     *
     * @return a {@link com.talnolio.javarebel.LicenseInfo} object.
     */
    public static LicenseInfo createEmpty() {
        // Has no source, so getSourceName returns the text "null".
        return new EmptyLicenseInfo(null);
    }

	/**
	 * Sets validation exception to license info and marks it invalid.
	 *
	 * @param validator a {@link com.talnolio.javarebel.LicensingException} object.
	 * @return a {@link com.talnolio.javarebel.LicenseInfo} object.
	 */
	public LicenseInfo setValidator(LicensingException validator) {
		// Always clears the valid flag. setValid does not clear the validator, so the later call
		// decides isValid.
		this.validator = validator;
		this.valid = false;
		return this;
	}

	/**
	 * Marks this license info valid.
	 *
     * @return a {@link com.talnolio.javarebel.LicenseInfo} object.
     */
    public LicenseInfo setValid() {
		this.valid = true;
		return this;
	}

	/**
	 * Returns true if this info has been marked valid.
	 *
	 * @return a boolean.
	 */
	public boolean isValid() {
		return this.valid;
	}

    /**
     * Requires a validator; check hasValidator first, since a null validator throws
     * NullPointerException.
     */
    public boolean checkValidator(){
        return validator.isManagedLicensePending();
    }

    /**
     * <p>isExpired.</p>
     *
     * @return a boolean.
     */
    public boolean isExpired() {
        // No end date means never expired. The comparison uses the current moment, not the start
        // of the day.
        return (getValidUntil() != null && getValidUntil().before(Calendar.getInstance()));
    }

	/**
	 * Is validation exception happened while creating this info.
	 *
	 * @return a boolean.
	 */
	public boolean hasValidator() {
		return validator != null;
	}

    /**
     * <p>Getter for the field <code>validator</code>.</p>
     *
     * @return a {@link com.talnolio.javarebel.LicensingException} object.
     */
    public LicensingException getValidator() {
        return validator;
    }

    /**
     * <p>getOrderId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getOrderId();

	/**
	 * <p>Getter for the field <code>source</code>.</p>
	 *
	 * @return a {@link com.talnolio.javarebel.LicenseOrigin} object.
	 */
	public LicenseOrigin getSource() {
		return source;
	}

	/**
	 * <p>getSourceName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSourceName() {
		LicenseOrigin source = this.getSource();
		// Uses the enum constant name, not the lower-case value, and the literal text "null" when
		// there is no source.
		return source != null ?source.name() : "null";
	}

	/**
	 * <p>Getter for the field <code>licenseType</code>.</p>
	 *
	 * @return a {@link org.zeroturnaround.javarebel.LicenseType} object.
	 */
	public LicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * <p>Setter for the field <code>licenseType</code>.</p>
	 *
	 * @param licenseType a {@link org.zeroturnaround.javarebel.LicenseType} object.
	 */
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * <p>getLicenseTypeName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getLicenseTypeName() {
		// Uses the enum constant name. Subclasses may override this.
		return getLicenseType().name();
	}

    /**
     * <p>getValidUntil.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public abstract Calendar getValidUntil();

    /**
     * <p>getValidFrom.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public abstract Calendar getValidFrom();

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("valid", valid)
            .append("source", source).append("type", licenseType).toString();
    }

    /**
     * <p>Getter for the field <code>uid</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getUid() {
        return uid;
    }

    /**
     * <p>Setter for the field <code>uid</code>.</p>
     *
     * @param uid a {@link java.lang.String} object.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

}
