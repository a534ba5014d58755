/*
 * Immutable licensing message with a description, an optional call to action and an optional
 * exception message. Null description and call to action are stored as empty strings, so getText,
 * equals and hashCode can use them without null checks. The exception message stays nullable and
 * is null-checked in equals and hashCode.
 */
package org.zeroturnaround.javarebel;

public class LicensingMessage {
	private final String description;
	private final String callToAction;
	private final String exceptionMessage;

	public LicensingMessage(String description) {
		this(description, null);
	}
	public LicensingMessage(String description, String callToAction) {
		this(description, callToAction, null);
	}
	public LicensingMessage(String description, String callToAction, String exceptionMessage) {
		this.description = toEmpty(description);
		this.callToAction = toEmpty(callToAction);
		this.exceptionMessage = exceptionMessage;
	}

	private String toEmpty(String string) {
		return string == null ? "" : string;
	}

	public String getText() {
		// The space is added only when there is a call to action: "Expired" plus "Renew" gives
		// "Expired Renew", while "Expired" plus null gives "Expired".
		return description + (callToAction.length() == 0 ? "" : " " + callToAction);
	}
	public boolean isBlank() {
		// The exception message plays no part, so a message with only an exception message counts
		// as blank.
		return getText().length() == 0;
	}

	public String getDescription() { return description; }
	public String getCallToAction() { return callToAction; }
	public String getExceptionMessage() { return exceptionMessage; }

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LicensingMessage that = (LicensingMessage) o;

		if (!description.equals(that.description)) return false;
		if (!callToAction.equals(that.callToAction)) return false;
		return !(exceptionMessage != null ? !exceptionMessage.equals(that.exceptionMessage) : that.exceptionMessage != null);

	}

	public int hashCode() {
		int result;
		result = description.hashCode();
		result = 31 * result + callToAction.hashCode();
		result = 31 * result + (exceptionMessage != null ? exceptionMessage.hashCode() : 0);
		return result;
	}

	public String toString() {
		return "LicensingMessage{" +
				"description='" + description + '\'' +
				", callToAction='" + callToAction + '\'' +
				", exceptionMessage='" + exceptionMessage + '\'' +
				'}';
	}
}
