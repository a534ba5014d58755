/*
 * For JRebel debug sessions, changes the IDE's hot-swap-after-compile setting from ask to always
 * when the session starts. When that session stops, the setting goes back to ask. The original
 * value is kept per debug process in a weak map. It is restored only if the setting still reads
 * always at that point.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.settings.DebuggerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManagerListener;

import java.util.WeakHashMap;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelDebuggerManagerListener implements XDebuggerManagerListener {
  private static final Log log = Log.getInstance(JRebelDebuggerManagerListener.class);

  /**
   * Has an entry only for processes that started while the setting was "ask". The weak keys let a
   * process that never reports a stop be collected without clearing its entry.
   */
  private WeakHashMap<XDebugProcess, String> initialHotSwapSetting = new WeakHashMap<>();

  @Override
  public void processStarted(XDebugProcess debugProcess) {
    if (isJRebelDebugProcess(debugProcess)) {
      String initialSetting = DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE;
      // Any other starting value is left alone and nothing is recorded, so processStopped then has
      // nothing to restore.
      if (DebuggerSettings.RUN_HOTSWAP_ASK.equals(initialSetting)) {
        initialHotSwapSetting.put(debugProcess, initialSetting);
        DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE = DebuggerSettings.RUN_HOTSWAP_ALWAYS;
        log.info("DebuggerSettings#RUN_HOTSWAP_AFTER_COMPILE set to {}", DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE);
      }
    }
  }

  @Override
  public void processStopped(XDebugProcess debugProcess) {
    if (isJRebelDebugProcess(debugProcess)) {
      // The entry is removed whether or not the value is restored. Example: the session starts
      // with ASK, so ASK is recorded and the setting becomes ALWAYS. At stop, ASK is written back.
      // If the user picked another value mid-session, that value stays.
      String initialSetting = initialHotSwapSetting.remove(debugProcess);
      // don't reset the setting, if the user has changed it
      if (initialSetting != null && DebuggerSettings.RUN_HOTSWAP_ALWAYS.equals(DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE)) {
        DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE = initialSetting;
        log.info("DebuggerSettings#RUN_HOTSWAP_AFTER_COMPILE reset to {}", initialSetting);
      }
    }
  }

  /**
   * getDeclaredMethod looks only at the session's own runtime class, not inherited methods. Any
   * failure is caught here, including a missing or inaccessible method or a null environment. The
   * process is then treated as not JRebel, so the setting is never touched.
   */
  private boolean isJRebelDebugProcess(XDebugProcess debugProcess) {
    XDebugSession session = debugProcess.getSession();
    try {
      // Accessing runner via reflection on the session implementation
      ExecutionEnvironment env = (ExecutionEnvironment)session.getClass().getDeclaredMethod("getExecutionEnvironment").invoke(session);
      // JRebel debug sessions are recognized by their runner
      return env.getRunner() instanceof JRebelDebugRunner;
    }
    catch (Exception ex) {
      log.warn("Failed to access debug session execution environment", ex);
      return false;
    }
  }
}
