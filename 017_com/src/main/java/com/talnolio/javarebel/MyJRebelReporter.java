/*
 * Writes the banner for a subscription-server license from the SubscriptionToken held in
 * LocalLicenseInfo. A valid license prints the customer, status, which server supplied it, the
 * plan and when the subscription ends. An invalid one prints at most one reason, checked in a
 * fixed order: connection failure, unrecognized authentication token, token limit, no active
 * product, bad signature. Both paths end with the shared footer.
 */
package com.talnolio.javarebel;

import java.util.Date;

/**
 * Class for displaying myJRebel info.
 */
public class MyJRebelReporter extends LicenseBanner {

	private final LocalLicenseInfo license;

	MyJRebelReporter(LocalLicenseInfo license) {
		this.license = license;
	}

	protected void print() {
		SubscriptionToken token = license.getTerms();
		printMyJRebel(token);
	}

	private void printMyJRebel(SubscriptionToken token) {
		Date nextUpdate = null;
		if (token.getExpirationTime() != null) {
			nextUpdate = new Date(token.getExpirationTime().longValue());
		}

		if (license.isValid()) {
			addBlankLine();
			addLine(" This product is licensed to " + token.getCustomerName());
			addStatus(license);

			// A null product end time means there is no end date, which the banner reports as a
			// lifetime subscription.
			Date subEnds = null;
			if (token.getProductEndTime() != null) {
				subEnds = new Date(token.getProductEndTime().longValue());
			}

			// A custom server setting adds the host and port to the source line.
			if (LicensingSettings.isCustomMyJrebelHost()) {
				addBlankLine();
				addLine(" License acquired through myJRebel server (host " + LicensingSettings.getMyJrebelHost() + "; port "
						+ LicensingSettings.getMyJrebelPort() + ")");
				addBlankLine();
			} else {
				addBlankLine();
				addLine(" License acquired through myJRebel server.");
				addBlankLine();
			}

			if (token.getProductDescription() != null) {
				addLine(" You are subscribed for the plan \"" + token.getProductDescription() + "\",");
			}
			if (subEnds != null) {
				addLine(" subscription ends on " + DateFormatter.format(subEnds) + ",");
			} else {
				addLine(" subscription is for lifetime.");
			}

			addFooter(license);
		} else {
			if (token.isFailedToConnect()) {
				addBlankLine();
				addLine(" Cannot connect to myJRebel server.");
			} else if (token.isInvalidAuthenticationToken()) {
				if (LicensingSettings.isCustomMyJrebelHost()) {
					addBlankLine();
					addLine(" Your authentication token was not recognized by myJRebel server (host "
							+ LicensingSettings.getMyJrebelHost() + "; port " + LicensingSettings.getMyJrebelPort() + ").");
				} else {
					addBlankLine();
					addLine(" Your authentication token was not recognized by myJRebel server.");
				}
			} else if (token.isLimitExceeded()) {
				addBlankLine();
				addLine(" You have exceeded the limit of simultaneously valid subscription tokens issued to you.");
				addLine(" Please contact support@vendor.example if you think this is a mistake.");
			} else if (token.isNoActiveProduct()) {
				// You are subscribed to nothing at myJRebel
				addBlankLine();
				addLine(" Seems that you are not yet subscribed to any products at myJRebel");
				addLine(" Visit http://my.vendor.example to subscribe!");
			} else if (token.isSuccess() && !token.verifySignature()) {
				// Token signature does not verify
				addBlankLine();
				addLine(" Seems that your subscription token signature is invalid. Hacked?");
			}

			addFooter(license);
		}
	}
}
