/*
 * Toolbar checkbox bound to the debug output preference, which turns on debug messages and stack
 * traces in the console.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingDebugOutputAction extends RemotingPreferenceToggleAction {

  public RemotingDebugOutputAction() {
    super("Debug Output", "jrebel.remoting.debugOutput");
    setImageDescriptor(RemotingPlugin.getImageDescriptor("/icons/debug.gif"));
  }

}
