/*
 * Keeps the per-project agent choice, which IntelliJ persists into the workspace file as a small
 * XML element through getState and loadState. The static helpers fetch the project's service
 * instance and delegate to it. Whenever the selection is initialised, set or loaded, its metrics
 * name is written to the shared JRebel preferences, so those preferences mirror the latest choice.
 */
package com.talnolio.javarebel.idea.plugin.runner.selection;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

@State(name = "RebelAgentSelection", storages = @Storage(file = "$WORKSPACE_FILE$"))
public class RebelAgentSelectionManager implements PersistentStateComponent<Element> {

  public static final Log log = Log.getInstance(RebelAgentSelectionManager.class);

  private static final AgentSelection DEFAULT = AgentSelection.JREBEL;

  public static AgentSelection getSelection(Project project) {
    RebelAgentSelectionManager selectionManager = ServiceManager.getService(project, RebelAgentSelectionManager.class);
    return selectionManager.getSelection();
  }

  public static void setSelection(Project project, AgentSelection selection) {
    RebelAgentSelectionManager selectionManager = ServiceManager.getService(project, RebelAgentSelectionManager.class);
    selectionManager.setSelection(selection);
  }

  /**
   * Stays JREBEL until loadState or setSelection replaces it.
   */
  private AgentSelection selection = DEFAULT;

  /**
   * Writes the default choice to preferences before any saved state is loaded.
   */
  public RebelAgentSelectionManager() {
    storeSelectionMetrics();
  }

  public AgentSelection getSelection() {
    return selection;
  }

  /**
   * A null selection is stored, then the switch in storeSelectionMetrics throws
   * NullPointerException.
   */
  public void setSelection(AgentSelection selection) {
    this.selection = selection;
    storeSelectionMetrics();
  }

  private void storeSelectionMetrics() {
    String selectionMetricsName;
    // Maps each constant to its preferences value, for example JXR becomes "jrebel+xrebel"; no
    // current constant reaches the default branch.
    switch (selection) {
      case JREBEL:
        selectionMetricsName = "jrebel";
        break;
      case XREBEL:
        selectionMetricsName = "xrebel";
        break;
      case JXR:
        selectionMetricsName = "jrebel+xrebel";
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + selection);
    }
    PreferencesWrapper.getInstance().getPrefs().put("ide.intellij.active-agents", selectionMetricsName);
  }

  @Nullable
  @Override
  public Element getState() {
    // For JXR this builds
    // <set-by-ij-to-component><selection>jxr</selection></set-by-ij-to-component>, the same shape
    // that loadState reads back.
    Element selectionElem = new Element("selection");
    selectionElem.addContent(selection.id);
    Element root = new Element("set-by-ij-to-component");
    root.addContent(selectionElem);
    return root;
  }

  @Override
  public void loadState(@NotNull Element element) {
    // A missing child or an unknown id only logs a warning and keeps the current selection.
    Element selectionElem = element.getChild("selection");
    if (selectionElem == null) {
      log.warn("Workspace file contains empty/malformed state: {}", element);
      return;
    }
    AgentSelection storedSelection = AgentSelection.getById(selectionElem.getText());
    if (storedSelection == null) {
      log.warn("Unknown agent selection id '{}'", selectionElem.getText());
      return;
    }
    selection = storedSelection;
    // Rewrites preferences so they reflect the restored choice instead of the constructor's
    // default.
    storeSelectionMetrics();
  }

}
