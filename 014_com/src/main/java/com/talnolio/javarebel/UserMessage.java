package com.talnolio.javarebel;

/**
 * Base for messages about an evaluation user, identified by the email of a detailed license.
 * buildProperties rejects non-evaluation licenses with NotEvaluationException and fills in email,
 * uid, guid, version and IDE. getType and getEvent throw here, so a subclass must override them
 * before its messages are serialized.
 */
public class UserMessage extends Message {
	protected final LicenseInfo license;

	public UserMessage(LicenseInfo license) {
		this.license = license;
	}

	@Override
	protected void buildProperties() {
		if (license.getLicenseType() != org.zeroturnaround.javarebel.LicenseType.EVALUATION) {
			throw new NotEvaluationException();
		}

		putProperty("email", getIdentity());
		// A null uid is sent as "UNKNOWN".
		putProperty("uid", license.getUid() != null ? license.getUid()
				: "UNKNOWN");
		putProperty("guid", InstallationGuid.getGuid());
		putProperty("jrebel-version",
				UserMessage.class.getPackage().getSpecificationVersion());
		putProperty("ide", ConfigProperties.getString("rebel.env.ide"));
	}

	@Override
	public String getIdentity() {
		// A null license, a license that is not a DetailedLicenseInfo, or a null email each throw
		// JRebelException.
		if (license == null || !(license instanceof DetailedLicenseInfo)
				|| ((DetailedLicenseInfo) license).getEmail() == null) {
			throw new JRebelException();
		}
		return ((DetailedLicenseInfo) license).getEmail();
	}

	@Override
	public MessageType getType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEvent() {
		throw new UnsupportedOperationException();
	}
}
