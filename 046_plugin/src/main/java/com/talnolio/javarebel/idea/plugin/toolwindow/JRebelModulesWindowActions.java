/*
 * Supplies the toolbar actions for the modules tool window. getActions returns, in order, two
 * tool-window openers, a settings action looked up by ID from the ActionManager, and a popup help
 * group. ShowToolWindowAction takes its opening step as a Consumer of the current project, so one
 * class serves both the console and the setup guide. The help group holds a documentation-link
 * action and a support-ticket dialog action. The custom actions extend DumbAwareAction, so they
 * remain usable while the IDE is indexing.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleWindowFactory;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelModulesWindowActions {

  private static class ShowToolWindowAction extends DumbAwareAction {

    private final Consumer<Project> opener;

    private ShowToolWindowAction(String title, RebelImage rebelIcon, Consumer<Project> opener) {
      // The title also serves as the description, so menu text and tooltip are identical.
      super(title, title, rebelIcon.getIcon());
      this.opener = opener;
    }

    @Override
    public void actionPerformed(AnActionEvent evt) {
      // Passes the event's project straight to the opener supplied at construction.
      opener.accept(evt.getProject());
    }
  }

  private static class HelpDocumentationAction extends DumbAwareAction {

    HelpDocumentationAction() {
      super("Help documentation", "Help documentation", RebelImage.BULB.getIcon());
    }

    @Override
    public void actionPerformed(AnActionEvent evt) {
      WebLink.browse("https://docs.example/ide/intellij.html");
    }
  }

  private static class SupportTicketAction extends DumbAwareAction {

    SupportTicketAction() {
      super("Submit support ticket", "Submit support ticket", RebelImage.TICKET.getIcon());
    }

    @Override
    public void actionPerformed(AnActionEvent evt) {
      SupportAction.openDialog(evt.getProject());
    }
  }

  private static class HelpActionGroup extends ActionGroup {

    private final AnAction[] actions = new AnAction[]{
        new HelpDocumentationAction(),
        new SupportTicketAction()};

    HelpActionGroup() {
      super("JRebel Help", "JRebel Help", AllIcons.Actions.Help);
      // Makes the group show as a dropdown of its two children instead of inlining them into the
      // toolbar.
      setPopup(true);
    }

    /**
     * Returns the same array on every call, so the two child actions are created once per group
     * and reused on each opening.
     */
    public AnAction[] getChildren(AnActionEvent evt) {
      return actions;
    }
  }

  public static List<AnAction> getActions() {
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; each call
    // builds new action instances except the settings action, which comes from the ActionManager.
    return Arrays.asList(
        new ShowToolWindowAction("Open JRebel Console",
            RebelImage.JRCONSOLE_NORMAL,
            proj -> IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(proj, true)),
        new ShowToolWindowAction("Open Setup Guide",
            RebelImage.GUIDE_TOOL_WINDOW,
            proj -> OpenInstallGuideToolWindowAction.showToolWindow(proj)),
        ActionManager.getInstance().getAction("ToolWindowOpenSettings"),
        new HelpActionGroup());
  }
}
