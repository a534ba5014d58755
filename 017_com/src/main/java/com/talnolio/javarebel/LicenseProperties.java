/*
 * Deserializes the license bytes of a UserLicense through ByteCodec into a Map that is held for
 * later lookups. The constructor throws if decoding fails, and throws ClassCastException if the
 * result is not a Map.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.util.Map;

public class LicenseProperties {
	
	private Map properties;
	
	public LicenseProperties(UserLicense license) throws Exception {
		properties = (Map)ByteCodec.deserialize(license.getLicense());
	}
	
	/**
	 * 
	 * @return map of license properties
	 */
	public Map getProperties() {
		return properties;
	}
	
}
