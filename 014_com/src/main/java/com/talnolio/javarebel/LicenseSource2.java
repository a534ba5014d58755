/*
 * Lists the five places a license can come from, each with a lower-case label; RemotingLicenseInfo
 * maps remote numeric source ids onto these.
 */
package com.talnolio.javarebel;

public enum LicenseSource2 {
	LICENSE_FILE("license_file"), MYJREBEL("myjrebel"), LICENSE_SERVER2(
			"license_server2"), REMOTING("remoting"), LICENSE_SERVER1(
			"license_server1");

	String label;

	LicenseSource2(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
