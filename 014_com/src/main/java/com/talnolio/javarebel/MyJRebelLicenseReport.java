/*
 * Reports a subscription-based license from its subscription token. A valid token prints the
 * licensee, validity, which server issued it, plan and end date. An invalid one prints the first
 * failure reason that matches, and both paths end with the generic license info.
 */
package com.talnolio.javarebel;

import java.util.Date;

public class MyJRebelLicenseReport extends LicenseReport2 {

  private final MyJRebelLicenseInfo info;

  MyJRebelLicenseReport(MyJRebelLicenseInfo info) {
    this.info = info;
  }

  @Override
  protected void printReport() {
    printSubscriptionStatus(info.getRequest());
  }

  private void printSubscriptionStatus(SubscriptionToken subscriptionToken) {
    Date issueDate = null;
    if (subscriptionToken.getExpirationTime() != null) {
      issueDate = new Date(subscriptionToken.getExpirationTime());
    }
    if (info.isValid()) {
      printBlankLine();
      printLine(" This product is licensed to " + subscriptionToken.getCustomerFullName());
      printValidity(info);
      Date subscriptionEndDate = null;
      // The product end time is turned into a Date, and a null end time is later reported as a
      // lifetime subscription.
      if (subscriptionToken.getProductEndTime() != null) {
        subscriptionEndDate = new Date(subscriptionToken.getProductEndTime());
      }
      // A custom server is shown with its configured host and port, while the default server
      // prints a plain message.
      if (LicenseSettings.isCustomMyJrebel()) {
        printBlankLine();
        printLine(" License acquired through myJRebel server (host " + LicenseSettings.getMyJrebelHost() + "; port " + LicenseSettings.getMyJrebelPort() + ")");
        printBlankLine();
      } else {
        printBlankLine();
        printLine(" License acquired through myJRebel server.");
        printBlankLine();
      }

      if (subscriptionToken.getProductDescription() != null) {
        printLine(" You are subscribed for the plan \"" + subscriptionToken.getProductDescription() + "\",");
      }

      if (subscriptionEndDate != null) {
        printLine(" subscription ends on " + DateUtil.formatDateOnly(subscriptionEndDate) + ",");
      } else {
        printLine(" subscription is for lifetime.");
      }

      printLicenseInfo(info);
    } else {
      // The statuses are checked in a fixed order and only the first match is printed. If none
      // match, only the license info follows.
      if (subscriptionToken.isFailedToConnect()) {
        printBlankLine();
        printLine(" Cannot connect to myJRebel server.");
      } else if (subscriptionToken.isInvalidAuthenticationToken()) {
        if (LicenseSettings.isCustomMyJrebel()) {
          printBlankLine();
          printLine(" Your authentication token was not recognized by myJRebel server (host " + LicenseSettings.getMyJrebelHost() + "; port " + LicenseSettings.getMyJrebelPort() + ").");
        } else {
          printBlankLine();
          printLine(" Your authentication token was not recognized by myJRebel server.");
        }
      } else if (subscriptionToken.isLimitExceeded()) {
        printBlankLine();
        printLine(" You have exceeded the limit of simultaneously valid subscription tokens issued to you.");
        printLine(" Please contact support@vendor.example if you think this is a mistake.");
      } else if (subscriptionToken.isNoActiveProduct()) {
        printBlankLine();
        printLine(" Seems that you are not yet subscribed to any products at myJRebel");
        printLine(" Visit http://my.product.example to subscribe!");
      } else if (subscriptionToken.isSuccess() && !subscriptionToken.verifySignature()) {
        printBlankLine();
        printLine(" Seems that your subscription token signature is invalid. Hacked?");
      }
      printLicenseInfo(info);
    }
  }
}
