/*
 * Defines a fixed set of three listener priorities as an enum-like class, each with a name and
 * ordinal (0, 1, 2). The constructor is private, so no instances exist beyond these constants.
 * valueOf looks a name up through EnumBase.
 */
package org.zeroturnaround.javarebel.service;

import com.talnolio.javarebel.EnumBase;

/**
 * The priority of a service request listener 
 * 
 *
 */
public final class ServiceRequestPriority extends EnumBase {
	
	public static final ServiceRequestPriority GRIFFIN_EAGER_CLASS_RELOAD = new ServiceRequestPriority("GRIFFIN_EAGER_CLASS_RELOAD", 0);
	
	public static final ServiceRequestPriority CDI = new ServiceRequestPriority("CDI", 1);
	
	public static final ServiceRequestPriority UNSPECIFIED = new ServiceRequestPriority("UNSPECIFIED", 2);
	
	private static final ServiceRequestPriority[] VALUES = { GRIFFIN_EAGER_CLASS_RELOAD, CDI, UNSPECIFIED };
	
	public static ServiceRequestPriority[] values() throws CloneNotSupportedException {
		// Returns a clone, so callers who change the returned array leave VALUES unchanged.
		return VALUES.clone();
	}
	
	public static ServiceRequestPriority valueOf(String name) {
		return EnumBase.valueOf(ServiceRequestPriority.class, name);
	}
	
	private ServiceRequestPriority(String name, int ordinal) {
		super(name, ordinal);
	}
	
}
