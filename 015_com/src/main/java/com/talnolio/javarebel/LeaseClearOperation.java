/*
 * Removes the stored lease keys from the preferences map; AuthTokenStore.clearLease runs it
 * through preferences.run, using the same key strings as that class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation.PreferencesMap;

final class LeaseClearOperation extends PreferencesOperation {

	@Override
	public void execute(PreferencesMap data) {
		data.remove("lease_id");
		data.remove("lease_valid_from");
		data.remove("lease_valid_until");
		data.remove("lease_client_randomness");
		data.remove("lease_server_randomness");
		data.remove("lease_signature");
		data.remove("license_type");
		data.remove("order_id");
	}
}
