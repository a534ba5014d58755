/*
 * Licensing constants: the license file name, preference and property keys, a vendor name, and a
 * default offline lease of 7 days.
 */
package org.zeroturnaround.javarebel;

/**
 * Licensing related constants.
 */
public interface LicensingConstants {

	String LICENSE_FILE_NAME = "jrebel.lic";
	String PREF_KEEP_LS_OFFLINE = "licensing.ls.keep-offline";
	String PROP_OFFLINE_LEASE_DURATION = "rebel.ide.offline_lease_duration";
	String COMPANY_NAME = "Example Vendor Ltd.";
	int DEFAULT_OFFLINE_DAYS_DURATION = 7;

}
