/*
 * A single telemetry event: a message type, the license info and a timestamp taken at
 * construction, plus an ordered property map. Keys can be marked as track-only or identify-only,
 * or hidden with remove(). The marks are applied only when a caller reads a filtered copy, so the
 * order of add and remove calls does not matter. The message factories in the impl package build
 * instances, and some override getId or getAliasMessage in anonymous subclasses.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;

public class ReportMessage {

	private final MessageType type;

	private final Licensing.SDKLicenseInfo info;

	/**
	 * Insertion-ordered, so the output keeps the order in which properties were added. Putting an
	 * existing key again replaces its value but keeps its first position.
	 */
	private final Map<String, Object> props = new LinkedHashMap<String, Object>();

	private final Set<String> trackOnlyProps = new HashSet<String>();

	private final Set<String> identifyOnlyProps = new HashSet<String>();

	/**
	 * Keys listed here are dropped from every read view, but they stay in props.
	 */
	private final Set<String> removedProps = new HashSet<String>();

	private String timestamp;

	public ReportMessage(MessageType type, Licensing.SDKLicenseInfo info) {
		this.type = type;
		this.info = info;
		this.timestamp = MessageHelper.getTimestampFor(Time.date());
	}

	public MessageType getType() {
		return type;
	}

	public Licensing.SDKLicenseInfo getLicenseInfo() {
		return info;
	}

	/**
	 * Reads from a snapshot. The fallback order is the Base64 form of the stored email_distinct_id
	 * bytes, then the jr_installation_guid preference, then the license GUID. Null comes back only
	 * if all three are null.
	 */
	public String getId(Preferences preferences) {
		preferences = preferences.snapshot();
		String distinctId = getPrefsDistinctId(preferences);
		if (distinctId == null) {
			distinctId = preferences.get("jr_installation_guid");
		}
		if (distinctId == null) {
			distinctId = info.getGuid();
		}
		return distinctId;
	}

	private String getPrefsDistinctId(Preferences preferences) {
		byte[] data = preferences.getBytes("email_distinct_id");
		if (data == null) {
			return null;
		}
		return Base64.encodeBase64String(data);
	}

	/**
	 * Checks only whether the key exists, on the live preferences rather than a snapshot.
	 */
	public String getDistinctIdType(Preferences preferences) {
		if (preferences.keys().contains("email_distinct_id")) {
			return "hash";
		}
		return "installation-guid";
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isEval() {
		return getLicenseInfo().getLicenseType() == 129;
	}

	/**
	 * The base class has no alias message. The Activate factory supplies one through an anonymous
	 * subclass.
	 */
	public ReportMessage getAliasMessage(String message) {
		throw new UnsupportedOperationException();
	}

	public ReportMessage add(String key, Object value) {
		props.put(key, value);
		return this;
	}

	public ReportMessage addIfNotNull(String key, Object value) {
		if(value != null) {
			props.put(key, value);
		}
		return this;
	}

	public ReportMessage addTrackOnly(String key, Object value) {
	       add(key, value);
	       trackOnlyProps.add(key);
	       return this;
	}

	public ReportMessage addIdentifyOnly(String key, Object value) {
	       add(key, value);
	       identifyOnlyProps.add(key);
	       return this;
	}

	/**
	 * Only records the key. Because filtering happens on read, remove("x") followed by add("x", 1)
	 * still keeps x out of every view.
	 */
	public ReportMessage remove(String key) {
		removedProps.add(key);
		return this;
	}

	public Map<String, Object> getProperties() {
		Map<String, Object> copy = new LinkedHashMap<String, Object>(props);
		copy.keySet().removeAll(removedProps);
		return copy;
	}

	/**
	 * Example: with add("a"), addTrackOnly("t") and addIdentifyOnly("i"), this returns a and t,
	 * and getIdentifyProperties returns a and i.
	 */
	public final Map<String, Object> getTrackProperties() {
	       Map<String, Object> p = new LinkedHashMap<String, Object>(props);
	       p.keySet().removeAll(removedProps);
	       p.keySet().removeAll(identifyOnlyProps);
	       return p;
    }

	public Map<String, Object> getIdentifyProperties() {
	       Map<String, Object> p = new LinkedHashMap<String, Object>(props);
	       p.keySet().removeAll(removedProps);
	       p.keySet().removeAll(trackOnlyProps);
	       return p;
	}

	@Override
	public String toString() {
		// The first line is the type name, then a space and the type itself. Each visible property
		// then goes on its own line as " key=value".
		StringBuilder sb = new StringBuilder(getType().getName());
		sb.append(" ").append(getType()).append("\n");
		Map<String, Object> p = getProperties();
		for (Map.Entry<String, Object> pair : p.entrySet()) {
			sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
		}
		return sb.toString();
	}

}
