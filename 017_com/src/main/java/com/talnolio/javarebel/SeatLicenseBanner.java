/*
 * Builds banner lines for a seat-based server license. When the license is acquired, the lines
 * give the server as host:port, an optional organization and a note that the server manages seats;
 * otherwise they are the license's own message entries, added through addEntries.
 */
package com.talnolio.javarebel;

public class SeatLicenseBanner extends LicenseBanner {

  protected SeatLicenseBanner(LicenseServerLicense l) {
    this.license = l;
  }

  protected void build() {
    if (license.isAcquired()) {
        String server = license.getServerHost() + ":" + license.getServerPort();
        addBlank();
        addLine(" License acquired through license server");
        addLine(" at address " + server + ".");
        // The blank after the address is always added; a second blank follows only when the
        // organization line is printed.
        addBlank();        
        if (license.getOrganization() != null) {
           addLine(" Product licensed to "  + license.getOrganization() + ".");
           addBlank();
        }
        addLine(" Number of seats is being managed by license server. ");
    } else {
      addEntries(license);
    }
  }

  private final LicenseServerLicense license;
}
