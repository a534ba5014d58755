/*
 * Registers default values for the debug plug-in's preferences in the plug-in's preference store,
 * turning every feature flag on except debugger logging, which defaults to off.
 */
package org.zeroturnaround.eclipse.debug.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * setDefault changes only the default layer of the store, so a value the user has already
	 * saved for one of these keys stays in effect; the plug-in must be started for getDefault() to
	 * supply the store.
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store =  RebelDebugPlugin.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.ENABLE_EXPRESSION_EVAL, true);
		store.setDefault(PreferenceConstants.ENABLE_STEP_HANDLING, true);
		store.setDefault(PreferenceConstants.ENABLE_HOTSWAP, true);
		store.setDefault(PreferenceConstants.USE_NEW_DEBUGGER_INTEGRATION, true);
		store.setDefault(PreferenceConstants.PREVENT_STEPPING_TO_REBEL_CODE, true);
		store.setDefault(PreferenceConstants.ENABLE_DEBUGGER_LOGGING, false);
	}

}
