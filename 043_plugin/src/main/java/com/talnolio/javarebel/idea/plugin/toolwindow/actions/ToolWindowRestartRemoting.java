/*
 * Tool-window button that, for a module with remoting enabled, optionally regenerates
 * rebel-remote.xml and then reinitialises the module's RemotingComponent. It ends with a short
 * popup confirming the reinitialisation.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class ToolWindowRestartRemoting extends ToolWindowAction {

  protected static Log log = Log.getInstance("Toolwindow");
  public static final String KEY = "ToolWindowRestartRemoting";

  public boolean isEnabled(Module module, AnActionEvent anActionEvent) {
    return RemotingUtils.getInstance(module).isRemotingEnabled();
  }

  public void perform(AnActionEvent anActionEvent, Module module) {
    log.info("Manual reinit remoting");
    if (RemoteXML.getInstance(module).getFile().exists()) {
      // Yes regenerates the file before reinitialising. No keeps the existing file but still
      // reinitialises. Only Cancel aborts. Closing the dialog returns CLOSED_OPTION, which falls
      // through like No.
      int ans = JOptionPane.showConfirmDialog(new JFrame(), "Do you also want to generate new rebel-remote.xml? Needed when encryption keys have changed.", "Overwrite rebel-remote.xml?", JOptionPane.YES_NO_CANCEL_OPTION);
      if (ans == JOptionPane.YES_OPTION) {
        RemoteXML.getInstance(module).generate();
      } else if (ans == JOptionPane.CANCEL_OPTION) {
        return;
      }
    } else {
      // With no file on disk it is generated without asking.
      RemoteXML.getInstance(module).generate();
    }
    RemotingComponent component = module.getComponent(RemotingComponent.class);
    // If the module has no RemotingComponent, nothing is reinitialised and no popup appears,
    // although the XML may already have been regenerated.
    if (component != null) {
      component.reinit();
      PopupManager.getInstance().create(module.getProject()).setText(module.getName() + " Remoting components reinitialized.").setDuration(TimeAmount.milliseconds(3000)).setTitle(HtmlUtils.fullJRebelHtml("", " Remoting")).execute();
    }
  }
}
