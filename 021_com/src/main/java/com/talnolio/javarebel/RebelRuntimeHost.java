package com.talnolio.javarebel;

/**
 * Pairs a RebelRuntime with the ability to define classes from raw bytes.
 */
public interface RebelRuntimeHost {
	/**
	 * Retrieves the {@linkplain RebelRuntime} object associated with host
	 */
	RebelRuntime getRebelRuntime();
	
	/**
	 * Defines the class {@code className} from {@code classBytes}
	 *
	 * @return defined Class object
	 */
	Class defineRebelClass(String className, byte[] classBytes);
}
