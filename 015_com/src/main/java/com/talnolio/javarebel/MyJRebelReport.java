/*
 * Reports a license obtained through myJRebel. A valid one shows the licensee and, when they
 * apply, the discontinuation and custom-server notices. An invalid one shows the first matching
 * reason among connection error, unrecognized activation code, token limit, missing subscription
 * and bad signature. Both paths end with addFailure.
 */
package com.talnolio.javarebel;

public class MyJRebelReport extends LicenseReport {

  public static final String DISCONTINUED_MESSAGE = "myJRebel licensing has been discontinued for your application server!";
  private final MyJRebelLicenseInfo config;

  MyJRebelReport(MyJRebelLicenseInfo config) {
    this.config = config;
  }

  @Override
  protected void buildLines() {
    addSubscriptionStatus(config.getMyJRebelLicense());
  }

  private void addSubscriptionStatus(MyJRebelLicense myJRebelLicense) {
    if (config.isValid()) {
      addBlankLine();
      addLine("Licensed to " + myJRebelLicense.getLicensee() + " (using myJRebel).");
      if (MyJRebelClient.isAppServerPresent()) {
        addBlankLine();
        addLine(DISCONTINUED_MESSAGE);
        addBlankLine();
      }
      // With a custom server, the host and port from LicensingConfig are shown.
      if (LicensingConfig.isCustomServer()) {
        addBlankLine();
        addLine("License acquired through myJRebel server (host " + LicensingConfig.getHost() + "; port " + LicensingConfig.getPort() + ")");
        addBlankLine();
      }
      addFailure(config);
    }
    else {
      // The checks run in order and only the first match adds a line, so a connection error hides
      // any other reason.
      if (myJRebelLicense.isConnectionError()) {
        addBlankLine();
        addLine("Cannot connect to myJRebel server.");
      }
      else if (myJRebelLicense.isInvalidActivationCode()) {
        if (LicensingConfig.isCustomServer()) {
          addBlankLine();
          addLine("Your activation code was not recognized by myJRebel (host " + LicensingConfig.getHost() + "; port " + LicensingConfig.getPort() + ").");
        }
        else {
          addBlankLine();
          addLine("Your activation code was not recognized by myJRebel.");
        }
      }
      else if (myJRebelLicense.isTokenLimitExceeded()) {
        addBlankLine();
        addLine("You have exceeded the limit of simultaneously valid subscription tokens issued to you.");
        addLine("Please contact support@vendor.example if you think this is a mistake.");
      }
      else if (myJRebelLicense.isNoSubscription()) {
        addBlankLine();
        addLine("No myJRebel product subscription found.");
        addLine("Visit http://my.vendor.example to subscribe!");
      }
      else if (myJRebelLicense.hasSignature() && !myJRebelLicense.isSignatureValid()) {
        addBlankLine();
        addLine("Invalid activation code signature.");
      }
      addFailure(config);
    }
  }

}
