package org.zeroturnaround.eclipse.debug;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Follows the debugger's hot code replace while hot swap handling is on: where the JVM refuses a
 * change (a new member, a changed signature), the agent in the debugged program reloads the class
 * instead, so the failure is only logged.
 */
public class RebelHotCodeReplaceManager implements IJavaHotCodeReplaceListener {

  private static final RebelHotCodeReplaceManager instance = new RebelHotCodeReplaceManager();
  private static final RebelLog log = RebelLog.getInstance(RebelHotCodeReplaceManager.class);

  public static RebelHotCodeReplaceManager getDefault() {
    return instance;
  }

  public void startup() {
    JDIDebugModel.addHotCodeReplaceListener(this);
  }

  public void shutdown() {
    JDIDebugModel.removeHotCodeReplaceListener(this);
  }

  public void hotCodeReplaceFailed(IJavaDebugTarget target, DebugException exception) {
    log.info("Hot code replace refused by the JVM, the agent reloads the class: " + (exception != null ? exception.getMessage() : ""));
  }

  public void hotCodeReplaceSucceeded(IJavaDebugTarget target) {
  }

  public void obsoleteMethods(IJavaDebugTarget target) {
  }
}
