/*
 * Shared key names: the system properties and runtime.properties keys from which WizardConfigImpl
 * reads the myJRebel host and port, plus a licensing info file name.
 */
package com.talnolio.jrebel.conf;

/**
 *    Holds constants used elsewhere (in multiple places).
 */
public interface Constants {
	
    public static final String JVM_ARG_MYJREBEL_HOSTNAME = "rebel.myjrebel.host";
	public static final String JVM_ARG_MYJREBEL_PORT = "rebel.myjrebel.port";
	
	public static final String PROPERTIES_KEY_MYJREBEL_HOSTNAME = "myjrebel.hostname";
	public static final String PROPERTIES_KEY_MYJREBEL_PORT = "myjrebel.port";
	
	public static final String LICENSING_INFO_FILENAME = "licensing.info";
	
}
