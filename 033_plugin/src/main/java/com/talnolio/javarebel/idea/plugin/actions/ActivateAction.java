/*
 * Opens the activation settings dialog from a menu action, a static call or a Swing listener;
 * every path builds a fresh ActivationConfigurable and passes it the shared tab index.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.settings.ActivationConfigurable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ActivateAction extends AnAction {

  /**
   * Shared by every caller and -1 until openWithInitialTab sets it; after that, the index stays in
   * effect for every later open, including plain open and activate.
   */
  private static int forceTabIndex = -1;

  @Override
  public void actionPerformed(AnActionEvent event) {
    runAction();
  }

  public static void open() {
    runAction();
  }

  private static void runAction() {
    ActivationConfigurable activationConfigurable = new ActivationConfigurable();
    activationConfigurable.setForceTabIndex(forceTabIndex);
    activationConfigurable.show();
  }

  public static ActionListener activate() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runAction();
      }
    };
  }

  public static void openWithInitialTab(int tabIndex) {
    forceTabIndex = tabIndex;
    open();
  }
}
