/*
 * Reads the Implementation-Version attribute from the org.icefaces section of the manifest that
 * belongs to the target class.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import java.util.jar.Attributes;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class IceFacesVersionDetection implements FrameworkVersionDetector {

	private Class<?> target;

	public IceFacesVersionDetection(Class<?> target) {
		this.target = target;
	}

	@Override
	public String detectVersion() {
		// If the org.icefaces section is missing, or any exception occurs, the method returns null
		// instead of failing, so callers must handle null.
		try {
			Attributes attributes = FrameworkVersionDetectors.manifest(target).getAttributes("org.icefaces");
			if (attributes == null) {
				return null;
			}
			return attributes.getValue("Implementation-Version");
		}
		catch (Exception e) {
			return null;
		}
	}

}
