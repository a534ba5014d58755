/*
 * Builds the banner shown when no valid license is present. If the license holds any error entry,
 * the footer for that license replaces the generic headline. Both cases then print the same
 * guidance lines.
 */
package com.talnolio.javarebel;

public class InvalidLicenseReporter extends LicenseBanner {

	private final License license;

	protected InvalidLicenseReporter(License license) {
		this.license = license;
	}

	protected void print() {
		printInvalid();
	}

	private void printInvalid() {
		
		// hasFlaggedEntry is true as soon as any entry is an error; such entries come from
		// License.addMessage or addEntry.
		if(license.hasFlaggedEntry()){
			addFooter(license);
		}else{
			addBlankLine();
			addLine(" YOU DO NOT HAVE A VALID JREBEL LICENSE!");
		}

		addLine("                                                          ");
		addLine(" Please run JRebel Configuration Wizard to apply for      ");
		addLine(" evaluation license.                                      ");
		addLine("                                                          ");
		addLine(" If you think you should not see this message contact     ");
		addLine(" support@vendor.example or check that you have your       ");
		addLine(" license file in the same directory as the JAR file.      ");
	}
}
