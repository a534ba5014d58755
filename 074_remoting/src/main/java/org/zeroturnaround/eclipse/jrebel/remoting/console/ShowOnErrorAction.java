/*
 * Toolbar checkbox bound to the show-on-error preference, which decides whether error output
 * brings the console to the front.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class ShowOnErrorAction extends RemotingPreferenceToggleAction {

  public ShowOnErrorAction() {
    super("Show Console On Error", "jrebel.remoting.showOnError");
    setImageDescriptor(RemotingPlugin.getImageDescriptor("/icons/writeerr_co.gif"));
  }

}
