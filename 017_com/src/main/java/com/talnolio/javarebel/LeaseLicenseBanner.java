/*
 * Builds banner lines for a license obtained from a license server. It starts with the server
 * address from the LicenseClient singleton, then adds optional notes for the licensee name, the
 * trial flag and the auto-renew flag, each note preceded by a blank line.
 */
package com.talnolio.javarebel;

/**
 * Banner for a license acquired through a license server
 */
public class LeaseLicenseBanner extends LicenseBanner {

  LeaseLicenseBanner(FileLicense license) {
    this.license = license;
  }

  protected void build() {
    
    LicenseClient client = LicenseClient.getInstance();
    String server = client.getServerAddress();
    addBlank();
    addLine(" License acquired through license server");
    addLine(" at address " + server + ".");
    
    if (license.getLicenseName() != null) {
        addBlank();
        addLine(" Product licensed to " + license.getLicenseName() + ".");
    }
    
    // The isTrial flag is reported to the user as a lease taken from a failover server.
    if (license.isTrial()) {
        addBlank();
        addLine(" Lease acquired from FAILOVER server!!");
        addLine(" Use only as a temporary solution until your primary is back up.");
    }

    if (license.isAutoRenew()) {
        addBlank();
        addLine(" Running on offline licensing.");
    }    
  }
  
  private final FileLicense license;
}
