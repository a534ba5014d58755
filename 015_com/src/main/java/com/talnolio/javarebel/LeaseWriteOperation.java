/*
 * Copies one LeaseInfo into the preferences map under the lease keys that AuthTokenStore.getLease
 * reads back. Ids, type and Calendar times are stored as decimal strings, and the signature is
 * stored as bytes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation.PreferencesMap;

final class LeaseWriteOperation extends PreferencesOperation {

	final LeaseInfo lease;

	LeaseWriteOperation(LeaseInfo lease) {
		this.lease = lease;
	}

	@Override
	public void execute(PreferencesMap data) {
		// longValue unboxes the id, so a null lease id throws NullPointerException before anything
		// is written.
		data.put("lease_id", String.valueOf(lease.getLeaseId().longValue()));
		data.put("lease_valid_from", String.valueOf(lease.getValidFrom().getTimeInMillis()));
		data.put("lease_valid_until", String.valueOf(lease.getValidUntil().getTimeInMillis()));
		data.put("lease_client_randomness", lease.getClientRandomness());
		data.put("lease_server_randomness", lease.getServerRandomness());
		// The installation id goes under lease_license_company, which getLease passes back as its
		// company argument.
		data.put("lease_license_company", lease.getInstallationId());
		data.put("license_type", String.valueOf(lease.getSeatType()));
		// The product goes under order_id, which getLease reads back as its last argument.
		data.put("order_id", lease.getProduct());
		data.putBytes("lease_signature", lease.getSignature());
	}
}
