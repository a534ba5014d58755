/*
 * Base state shared by all license kinds: type, platform, source, a validity flag and a list of
 * LicenseMessage entries, while subclasses supply dates, renewal id and open-source status. Type
 * and platform start as UNLICENSED and null and are set after construction, for example by
 * LicenseFactory; the source is fixed in the constructor. The valid flag changes only through
 * validate, invalidate and addMessage, and adding a message always clears it. Entries are read
 * back by joinMessages, hasFlaggedEntry and the banner reporters.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class License {

	private static final Logger LOG = LoggerFactory.getLogger("Licensing");

	/**
	 * License type
	 */
	private LicenseType type = LicenseType.UNLICENSED;
	
	/**
	 * Set by LicenseFactory to a uid, organization, app id or login name, depending on where the
	 * license came from.
	 */
	private String identifier;

	/**
	 * License platform, if limited.
	 */
	private Platform platform = null;

	/**
	 * License source.
	 */
	private final LicenseSource source;

	/**
	 * Whether the license is valid.
	 */
	private boolean valid = false;

	/**
	 * Messages associated with this license.
	 */
	protected List entries = new ArrayList();

	public License(LicenseSource source) {
		this.source = source;
	}

	/**
	 * Returns a fresh instance on each call with a null source, so getSourceName reports "null"
	 * and the type stays UNLICENSED.
	 */
	public static License unlicensed() {
		return new UnlicensedLicense(null);
	}

	/**
	 * Add message to the list of messages associated with this license
	 * 
	 * @param message
	 *            message to add
	 */
	public void addMessage(String message) {
		// Recording a message marks the license invalid; a later validate call is needed to make
		// it valid again.
		valid = false;
		entries.add(LicenseMessage.of(message));
	}

	public void invalidate() {
		valid = false;
	}

	public void validate() {
		valid = true;
	}

	/**
	 * Check if the license is valid.
	 * 
	 * @return true if valid, false otherwise
	 */
	public boolean isValid() {
		return valid;
	}

	public boolean isExpired() {
		return getValidFrom() != null && getValidFrom().before(Calendar.getInstance());
	}

	public boolean isLicenseServer1() {
		return LicenseSource.LICENSE_SERVER1.equals(source);
	}

	public boolean isLicenseServer2() {
		return LicenseSource.LICENSE_SERVER2.equals(source);
	}

	public boolean isLicenseFile() {
		return LicenseSource.LICENSE_FILE.equals(source);
	}

	public boolean isMyJRebel() {
		return LicenseSource.MYJREBEL.equals(source);
	}
	
	public boolean isRemoting() {
		return LicenseSource.REMOTING.equals(source);
	}
	
	/**
	 * Type and platform checks compare by identity, which works because each constant is a single
	 * shared instance built through a private constructor.
	 */
	public boolean isFull() {
		return type==LicenseType.FULL;
	}

	public boolean isEvaluation() {
		return type==LicenseType.EVALUATION;
	}

	public boolean isBase() {
		return type==LicenseType.BASE;
	}

	public boolean isEnterprise() {
		return type==LicenseType.ENTERPRISE;
	}

	public boolean isFloating() {
		return type==LicenseType.FLOATING;
	}

	public boolean isUnlicensed() {
		return type==LicenseType.UNLICENSED;
	}

	public boolean isScala() {
		return platform==Platform.SCALA;
	}

	public boolean isMyEclipse() {
		return platform==Platform.MYECLIPSE;
	}

	public boolean isVaadin() {
		return platform==Platform.VAADIN;
	}

	/**
	 * Each error entry overwrites the previous result, so only the lines of the last error entry
	 * are returned, joined with single spaces; the result is null when there is no error entry.
	 */
	public String joinMessages() {
		String messages = null;
		for (LicenseMessage entry : (List<LicenseMessage>) entries) {
			if (entry.isError()) {
				messages = StringUtils.join(java.util.Arrays.asList(entry.getLines()), " ");
			}
		}
		return messages;
	}

	public void addEntry(LicenseMessage entry) {
		entries.add(entry);
	}

	/**
	 * Returns the live list, so anything the caller adds or removes changes this license's
	 * entries.
	 */
	public List getEntries() {
		return entries;
	}
	
	public boolean hasFlaggedEntry(){
		for(LicenseMessage message : (List<LicenseMessage>) entries){
			if(message.isError()) return true;
		}
		return false;
	}

	public abstract String getRenewalId();

	public LicenseSource getSource() {
		return source;
	}

	/**
	 * Falls back to the text "null" so log lines stay readable for a license built without a
	 * source, such as the one from unlicensed().
	 */
	public String getSourceName() {
		return source != null ? source.name() : "null";
	}

	public LicenseType getType() {
		return type;
	}

	public void setType(LicenseType type) {
		this.type = type;
	}

	public String getTypeName() {
		return type.name();
	}

	public Platform getPlatform() {
		return platform;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	/**
	 * Gives an empty string when no platform is set, so the log line shows nothing rather than
	 * null.
	 */
	public String getPlatformName() {
		return platform != null ? platform.name().toUpperCase() : "";
	}

	public abstract Calendar getValidFrom();

	public abstract Calendar getValidUntil();

	public abstract boolean isOpenSource();

	/**
	 * Matches the literal "[Open-Source]" anywhere in the name, so "Team [Open-Source]" qualifies;
	 * a null name never does.
	 */
	protected boolean isOpenSourceName(String licenseName) {
		return licenseName != null && licenseName.indexOf("[Open-Source]") != -1;
	}

	public void logDetails() {
		logLicense(this);
	}

	/**
	 * Logs validity, platform, type, source and both dates at info level; dates pass through
	 * CalendarUtils.formatDate and can be null for UnlicensedLicense.
	 */
	public static void logLicense(License license) {
		LOG.info("    License valid? " + license.isValid());
		LOG.info("    License flags: " + license.getPlatformName());
		LOG.info("    License type: " + license.getTypeName());
		LOG.info("    License source: " + license.getSourceName());
		LOG.info("    License valid from: " + CalendarUtils.formatDate(license.getValidFrom()));
		LOG.info("    License valid until: " + CalendarUtils.formatDate(license.getValidUntil()));
	}

	public String toString() {
		return new ToStringBuilder(this).append("valid", valid)
				.append("platform", platform)
				.append("source", source)
				.append("type", type)
				.toString();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String id) {
		this.identifier = id;
	}

}
