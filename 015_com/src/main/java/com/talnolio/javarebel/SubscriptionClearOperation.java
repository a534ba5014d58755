/*
 * Removes the six subscription token keys from the preferences map when
 * AuthTokenStore.clearSubscriptionToken runs it through preferences.run; the keys match
 * AuthTokenStore's constants.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation.PreferencesMap;

final class SubscriptionClearOperation extends PreferencesOperation {

  @Override
  public void execute(PreferencesMap data) {
    data.remove("jr_subscription_token");
    data.remove("jr_subscription_token_signature");
    data.remove("jr_subscription_token_owner");
    data.remove("jr_subscription_token_product_end");
    data.remove("jr_subscription_token_product_description");
    data.remove("jr_subscription_token_statistics_reporting_mode");
  }
}
