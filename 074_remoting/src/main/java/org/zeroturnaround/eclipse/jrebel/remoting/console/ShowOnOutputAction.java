/*
 * Toolbar checkbox bound to the show-on-output preference, which decides whether plain and success
 * output bring the console forward.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class ShowOnOutputAction extends RemotingPreferenceToggleAction {

  public ShowOnOutputAction() {
    super("Show Console On Output", "jrebel.remoting.showOnOutput");
    setImageDescriptor(RemotingPlugin.getImageDescriptor("/icons/writeout_co.gif"));
  }

}
