/*
 * Base for checkbox actions tied to one boolean preference in the plugin store. The constructor
 * loads the checked state and starts listening, so changes made elsewhere update the checkbox.
 * Running the action writes the checkbox back to the store. dispose must be called to stop
 * listening.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public abstract class RemotingPreferenceToggleAction extends Action implements IPropertyChangeListener, IDisposable {

  protected final String preference;

  public RemotingPreferenceToggleAction(String toolTip, String preference) {
    // As a checkbox action, JFace flips isChecked before calling run, so run sees the state just
    // chosen.
    super(toolTip, AS_CHECK_BOX);
    this.preference = preference;
    getPreferenceStore().addPropertyChangeListener(this);
    setChecked(getPreferenceStore().getBoolean(preference));
  }

  @Override
  public void dispose() {
    getPreferenceStore().removePropertyChangeListener(this);
  }

  @Override
  public void run() {
    IPreferenceStore preferenceStore = getPreferenceStore();
    // The listener is detached while writing so this action does not handle its own change, then
    // reattached.
    preferenceStore.removePropertyChangeListener(this);
    preferenceStore.setValue(preference, isChecked());
    preferenceStore.addPropertyChangeListener(this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if (preference.equals(event.getProperty())) {
      // Expects a Boolean value, as setValue(String, boolean) fires.
      setChecked((Boolean) event.getNewValue());
    }
  }

  /**
   * Returns the preference store for the RemotingPlugin
   * 
   * @return the preference store for the RemotingPlugin.
   */
  protected IPreferenceStore getPreferenceStore() {
    return RemotingPlugin.getDefault().getPreferenceStore();
  }

}
