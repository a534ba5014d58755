/*
 * Adds three plugin actions to the IDE's main toolbar group named "MainToolbarRight" and hands a
 * matching removal callback to JRebelIdeaPlugin.registerCleanupOnDispose. Each action and the
 * group are looked up by string id through ActionManager. If the group lookup returns null,
 * nothing is added. Any exception is logged instead of being thrown to the caller.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Support for new intellij UI.
 */
public class IntellijNewUISupport {

  private static final Log log = Log.getInstance(IntellijNewUISupport.class);

  /**
   * All lookups run inside one try block, so a failure leaves the toolbar unchanged unless it
   * happens after addAll.
   */
  @SuppressWarnings("PMD.CloseResource")
  public static void doInitActions() {
    if (log.isTraceEnabled()) {
      log.trace("doInitActions()");
    }

    // Trace which ActionManager instance is being used
    try {
      // The ActionManager details are only computed when trace logging is on.
      if (log.isTraceEnabled()) {
        final ActionManager am = ActionManager.getInstance();
        log.trace("ActionManager instance " + (am == null ? "is null" :
                        System.identityHashCode(am) + " " + am.getClass().getName()));
      }

      // Add action to the new UI
      DefaultActionGroup newUIRunGroup = (DefaultActionGroup) ActionManager.getInstance()
                                                                           .getAction("MainToolbarRight");
      if (newUIRunGroup != null) {
        log.debug("newUIRunGroup class is " + newUIRunGroup.getClass().getName());
        // The lambda below captures this same list, so the callback removes exactly the actions
        // that were added.
        final List<AnAction> actions = Arrays.asList(
                        ActionManager.getInstance().getAction("RebelRunAction2022UI"),
                        ActionManager.getInstance().getAction("RebelDebugAction2022UI"),
                        ActionManager.getInstance().getAction("SynchronizeProjectAction2022UI")
        );
        newUIRunGroup.addAll(actions);
        log.debug("New UI actions added");

        JRebelIdeaPlugin.registerCleanupOnDispose(() -> actions.forEach(a -> newUIRunGroup.remove(a)));
      } else {
        log.debug("newUIRunGroup is null");
      }

    } catch (Exception ex) {
      log.error("Failed to add new UI actions", ex);
    }
  }
}
