/*
 * Toolbar toggle for the remoting debug-output preference. Pressing it writes its checked state to
 * the plugin preference store. A listener on that store re-reads RemotingConsole.isDebug()
 * whenever the key changes, so the button follows edits made elsewhere. Call dispose() to
 * unregister that listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;

public class RemotingDebugOutputAction extends Action {

  /**
   * Reacts only to the debug-output key, so changes to other preferences leave the checked state
   * alone.
   */
  private IPropertyChangeListener listener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      if ("jrebel.remoting.debugOutput".equals(event.getProperty())) {
        setChecked(RemotingConsole.isDebug());
      }
    }
  };
  
  public RemotingDebugOutputAction() {
    setToolTipText("Debug Output");
    ImageDescriptor debugImg = RemotingPlugin.getImageDescriptor("/icons/debug.gif");
    setImageDescriptor(debugImg);

    getPreferenceStore().addPropertyChangeListener(listener);
    setChecked(RemotingConsole.isDebug());
  }
  
  @Override
  public void run() {
    getPreferenceStore().setValue("jrebel.remoting.debugOutput", isChecked());
  }

  public void dispose() {
    getPreferenceStore().removePropertyChangeListener(listener);
  }

  private IPreferenceStore getPreferenceStore() {
    return RemotingPlugin.getDefault().getPreferenceStore();
  }
}
