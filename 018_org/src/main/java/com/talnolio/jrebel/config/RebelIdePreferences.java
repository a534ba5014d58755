/*
 * Stores the plugin's IDE settings in a HashStructure found or created under DATA_KEY in the given
 * PropertyStorage. The settings are the external agent jar path, the enable flag, the
 * debugger-support flag and the agent selection. Every getter supplies a default for a missing
 * key, so fresh storage reads as enabled, debugger support on, GRIFFIN selection and an empty
 * path.
 */
package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelIdePreferences extends HashStructureAdapter {

    public static final String DATA_KEY = "com.talnolio.jrebel.config.RebelIdePreferences";
    private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
    private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
    private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
    private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";
    
    public enum AgentSelection {
    	GRIFFIN("embeddedJRebel"),
    	LEGACY("embeddedLegacy"),
    	OTHER("other");
    	
    	/**
    	 * This persisted string, not the constant's name, is what gets written to and matched in
    	 * storage.
    	 */
    	final String name;
    	
    	AgentSelection(String name) {
			this.name = name;
		}
    	
    	private static AgentSelection toSelection(final String name) {
    		for(final AgentSelection value: AgentSelection.values()) {
    			if(value.name.equals(name)) {
    				return value;
    			}
    		}
    		
    		// A stored value that matches no constant makes getAgentSelection throw.
    		throw new IllegalArgumentException("Unknown agent selection " + name);
    	}
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private RebelIdePreferences(HashStructure hash) {
        super(hash);
    }

    public static RebelIdePreferences getInstance(PropertyStorage storage) {
        // Each call builds a new adapter over the structure stored under DATA_KEY, creating that
        // structure on first use.
        return new RebelIdePreferences(findOrCreate(storage, DATA_KEY));
    }

    public String getExternalJRebelJarPath() {
        return getHashStructure().getString(JREBEL_JAR_PATH, "");
    }

    public void setExternalJRebelJarPath(String jrebelJarPath) {
        getHashStructure().putString(JREBEL_JAR_PATH, jrebelJarPath);
    }

    public boolean isJrebelEnabled() {
        return getHashStructure().getBoolean(JREBEL_ENABLED, true);
    }

    public void setJrebelEnabled(boolean jrebelEnabled) {
        getHashStructure().putBoolean(JREBEL_ENABLED, jrebelEnabled);
    }
    
    public boolean isEnableDebuggerSupport() {
        return getHashStructure().getBoolean(ENABLE_DEBUGGER_SUPPORT, true);
    }

    public void setEnableDebuggerSupport(boolean enableDebuggerSupport) {
        getHashStructure().putBoolean(ENABLE_DEBUGGER_SUPPORT, enableDebuggerSupport);
    }
    
    public AgentSelection getAgentSelection() {
    	// A missing key falls back to GRIFFIN's persisted string, "embeddedJRebel", which
    	// toSelection maps back to GRIFFIN.
    	final String value = getHashStructure().getString(AGENT_SELECTION, AgentSelection.GRIFFIN.name);
    	return AgentSelection.toSelection(value);
    }

    public void setAgentSelection(AgentSelection selection) {
    	getHashStructure().putString(AGENT_SELECTION, selection.name);
    }
}
