/*
 * Writes one SubscriptionResponse into the preferences map under the keys that AuthTokenStore's
 * subscription getters read. The token fields are always written, and the two optional values are
 * handled separately.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation.PreferencesMap;

final class SubscriptionWriteOperation extends PreferencesOperation {

	final SubscriptionResponse token;

	SubscriptionWriteOperation(SubscriptionResponse token) {
		this.token = token;
	}

	@Override
	public void execute(PreferencesMap data) {
		data.put("jr_subscription_token", token.getToken());
		data.putBytes("jr_subscription_token_signature", token.getSignature());
		data.put("jr_subscription_token_owner", token.getOwner());
		data.put("jr_subscription_token_product_description", token.getProductDescription());
		data.put("jr_subscription_token_statistics_reporting_mode", token.getReportingMode());

		// optional message it may be removed
		if (token.getMessageToUser() != null) {
			data.put("messageToUser", token.getMessageToUser());
		} else {
			// A null message removes any earlier one, so getMessageToUser then returns null.
			data.remove("messageToUser");
		}

		// optional product end
		if (token.getProductEnd() != null) {
			// A null product end leaves any earlier stored end in place; otherwise it is stored as
			// a decimal string, which getSubscriptionProductEnd reads back.
			data.put("jr_subscription_token_product_end", String.valueOf(token.getProductEnd().longValue()));
		}
	}
}
