package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

/**
 * <p>ServerLicenseInfo class.</p>
 */
public class ServerLicenseInfo extends LicenseInfo {

    /**
     * Filled by LicenseInfoFactory.createFromServerData from the LicenseDto. Every field is stored
     * as given and may be null.
     */
    private Calendar validFrom;

    private Calendar validUntil;

    /**
     * Set from the DTO's license validity start.
     */
    private Calendar supportFrom;

    /**
     * Set from the DTO's license validity end.
     */
    private Calendar supportUntil;

    /**
     * Set from the DTO's support validity start.
     */
    private Calendar renewalDate;

    /**
     * Set from the DTO's support validity end.
     */
    private Calendar lastCheckDate;

    /**
     * Set from the DTO's offline flag.
     */
    private boolean limited;

    /**
     * Set from the DTO's owner name.
     */
    private String serverId;

    /**
     * The factory trims it to null first, so a blank id is stored as null.
     */
    private String orderId;
    
    /**
     * Set from the DTO's server GUID.
     */
    private String comment;
    
    /**
     * Set from the DTO's server version.
     */
    private String email;

    /**
     * Set from the DTO's zero ids.
     */
    private List<String> tags;

    /**
     * Set from the DTO's extra ids.
     */
    private List<String> products;
    
    /**
     * Set from the DTO's seat pool type.
     */
    private String zeroId;
    
    /**
     * Mirrors the license type, which the factory sets to EVALUATION or ENTERPRISE from the same
     * DTO flag.
     */
    private boolean evaluation;

    /**
     * <p>Constructor for ServerLicenseInfo.</p>
     */
    public ServerLicenseInfo() {
        // The source is always LICENSE_SERVER for this class.
        super(LicenseOrigin.LICENSE_SERVER);
    }

    /** {@inheritDoc} */
    @Override
    public Calendar getValidFrom() {
        // The stored Calendar is returned as is, so a caller changing it changes this info.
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

    /** {@inheritDoc} */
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

    /** {@inheritDoc} */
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
     * <p>Getter for the field <code>supportFrom</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public Calendar getSupportFrom() {
        return supportFrom;
    }

    /**
     * <p>Setter for the field <code>supportFrom</code>.</p>
     *
     * @param supportFrom a {@link java.util.Calendar} object.
     */
    public void setSupportFrom(Calendar supportFrom) {
        this.supportFrom = supportFrom;
    }

    /**
     * <p>Getter for the field <code>supportUntil</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public Calendar getSupportUntil() {
        return supportUntil;
    }

    /**
     * <p>Setter for the field <code>supportUntil</code>.</p>
     *
     * @param supportUntil a {@link java.util.Calendar} object.
     */
    public void setSupportUntil(Calendar supportUntil) {
        this.supportUntil = supportUntil;
    }

    /**
     * <p>Getter for the field <code>renewalDate</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public Calendar getRenewalDate() {
        return renewalDate;
    }

    /**
     * <p>Setter for the field <code>renewalDate</code>.</p>
     *
     * @param renewalDate a {@link java.util.Calendar} object.
     */
    public void setRenewalDate(Calendar renewalDate) {
        this.renewalDate = renewalDate;
    }

    /**
     * <p>Getter for the field <code>lastCheckDate</code>.</p>
     *
     * @return a {@link java.util.Calendar} object.
     */
    public Calendar getLastCheckDate() {
        return lastCheckDate;
    }

    /**
     * <p>Setter for the field <code>lastCheckDate</code>.</p>
     *
     * @param lastCheckDate a {@link java.util.Calendar} object.
     */
    public void setLastCheckDate(Calendar lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    /**
     * <p>isLimited.</p>
     *
     * @return a boolean.
     */
    public boolean isLimited() {
        return limited;
    }

    /**
     * <p>setLimited.</p>
     *
     * @param limited a boolean.
     */
    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    /**
     * <p>Getter for the field <code>serverId</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * <p>Setter for the field <code>serverId</code>.</p>
     *
     * @param serverId a {@link java.lang.String} object.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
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
    void setComment(String comment) {
        // Package-private, so only classes in this package such as the factory set it.
        this.comment = comment;
    }

    /**
     * <p>getEmail.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getEmail() {
        return email;
    }
    
    /**
     * <p>setEmail.</p>
     *
     * @param email a {@link java.lang.String} object.
     */
    void setEmail(String email) {
        this.email = email;
    }

    /**
     * <p>Getter for the field <code>tags</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<String> getTags() {
        // Returns the stored list itself; changes made by a caller show through.
        return tags;
    }

    /**
     * <p>Setter for the field <code>tags</code>.</p>
     *
     * @param tags a {@link java.util.List} object.
     */
    void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * <p>Getter for the field <code>products</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<String> getProducts() {
        return products;
    }

    /**
     * <p>Setter for the field <code>products</code>.</p>
     *
     * @param products a {@link java.util.List} object.
     */
    void setProducts(List<String> products) {
        this.products = products;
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
     * <p>isEvaluation.</p>
     *
     * @return a boolean.
     */
    public boolean isEvaluation() {
        return evaluation;
    }

    /**
     * <p>Setter for the field <code>evaluation</code>.</p>
     *
     * @param evaluation a boolean.
     */
    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }
}
