/*
 * Registers default values for the remoting console preferences in the plugin's preference store,
 * which apply wherever the user has set no value.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = RemotingPlugin.getDefault().getPreferenceStore();
		// Defaults: debug output and show-on-output off, timestamps and show-on-error on.
		store.setDefault(PreferenceConstants.ENABLE_CONSOLE_DEBUG, false);
		store.setDefault(PreferenceConstants.ENABLE_CONSOLE_TIMESTAMPS, true);
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT, false);
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_ERROR, true);
	}

}
