package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The core plug-in's settings that the plug-ins share, kept in the workspace preferences under
 * the core plug-in's id.
 */
public final class RebelPlugin {

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse";

  private static final RebelPlugin instance = new RebelPlugin();

  private final IPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);

  public static RebelPlugin getDefault() {
    return instance;
  }

  public IPreferenceStore getPreferenceStore() {
    return preferenceStore;
  }
}
