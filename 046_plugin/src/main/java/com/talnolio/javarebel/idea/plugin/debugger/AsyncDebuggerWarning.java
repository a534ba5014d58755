/*
 * Restores IntelliJ's async JDI debugger registry flag when this plugin's preferences record that
 * it was switched off earlier. checkAndWarn checks the IDE version and the current flag, then
 * hands off to switchBackWhenFixed, which clears the recorded preference before turning the flag
 * back on.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class AsyncDebuggerWarning {

  private static final Log log = Log.getInstance(AsyncDebuggerWarning.class);

  public static final String DEBUGGER_JDI_ASYNC = "debugger.async.jdi";
  public static final String PREFS_WORKAROUND_APPLIED_KEY = "ide.intellij.async.jdi.workaround";

  /**
   * Always returns true. The restore is attempted only on IDE versions the version check accepts,
   * and only while the registry flag is off.
   */
  public static boolean checkAndWarn(@NotNull final Project project) {
    if (IntellijVersionUtil.isIntellij20_2orNewer()) {
      if (!Registry.is(DEBUGGER_JDI_ASYNC)) {
        switchBackWhenFixed();
      }
    }
    return true;
  }

  // Turns async JDI back on if it was previously disabled as a workaround
  public static void switchBackWhenFixed() {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    Boolean workaroundApplied = prefs.getBoolean(PREFS_WORKAROUND_APPLIED_KEY);
    // The stored preference may be null, so it is checked before unboxing.
    if (workaroundApplied != null && workaroundApplied) {
      log.info("Re-enabling " + DEBUGGER_JDI_ASYNC);
      prefs.remove(PREFS_WORKAROUND_APPLIED_KEY);
      final RegistryValue idea = Registry.get(DEBUGGER_JDI_ASYNC);
      idea.setValue(true);
    }
  }
}
