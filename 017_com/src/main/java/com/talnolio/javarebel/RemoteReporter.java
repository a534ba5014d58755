/*
 * Prints a blank line followed by a single notice that licensing is remote.
 */
package com.talnolio.javarebel;

public class RemoteReporter extends LicenseBanner {
	
	private RemoteLicenseInfo remoteLicense;

	
	public RemoteReporter(RemoteLicenseInfo remoteLicense){
		this.remoteLicense = remoteLicense;
	}
	
	@Override
	protected void print() {
		addBlankLine();
		addLine(" You are running on remote licensing.");
		
	}

}
