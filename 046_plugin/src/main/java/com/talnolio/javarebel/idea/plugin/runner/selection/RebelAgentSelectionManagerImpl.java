/*
 * Holds the project's choice of JRebel, XRebel or both agents and saves it in the workspace file
 * as a root element whose selection child holds the choice's id. Each time the choice is set or
 * loaded, and once at construction, it also writes a name for the choice to a shared preference
 * key.
 */
package com.talnolio.javarebel.idea.plugin.runner.selection;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

@State(
  name = "RebelAgentSelection",
  storages = @Storage(StoragePathMacros.WORKSPACE_FILE)
)
public class RebelAgentSelectionManagerImpl implements PersistentStateComponent<Element>, RebelAgentSelectionManager {
  public static final Log log = Log.getInstance(RebelAgentSelectionManagerImpl.class);
  private static final AgentSelection DEFAULT = AgentSelection.JREBEL;

  private AgentSelection selection = DEFAULT;

  public RebelAgentSelectionManagerImpl() {
    // The default choice is written at construction, so the preference holds a value even when no
    // saved state is loaded.
    storeSelectionMetrics();
  }

  @Override
  public AgentSelection getSelection() {
    return selection;
  }

  @Override
  public void setSelection(AgentSelection selection) {
    this.selection = selection;
    storeSelectionMetrics();
  }

  private void storeSelectionMetrics() {
    String selectionMetricsName;
    // Each known choice maps to one preference name, and any other value throws. A null selection
    // also fails here, because a switch on a null enum throws NullPointerException after the field
    // has already been assigned.
    switch (selection) {
      case JREBEL: selectionMetricsName = "jrebel";
        break;
      case XREBEL: selectionMetricsName = "xrebel";
        break;
      case JXR: selectionMetricsName = "jrebel+xrebel";
        break;
      default: throw new IllegalStateException("Unexpected value: " + selection);
    }
    PreferencesWrapper.getInstance().getPrefs().put("ide.intellij.active-agents", selectionMetricsName);
  }

  @Nullable
  @Override
  public Element getState() {
    Element selectionElem = new Element("selection");
    selectionElem.addContent(selection.id);
    Element root = new Element("set-by-ij-to-component");
    root.addContent(selectionElem);
    return root;
  }

  @Override
  public void loadState(@NotNull Element element) {
    Element selectionElem = element.getChild("selection");
    // If the element is missing or the id is unknown, the current selection is kept and the
    // preference is left unchanged.
    if (selectionElem == null) {
      log.warn("Workspace file contains empty/malformed state: {}", element);
      return;
    }
    AgentSelection storedSelection = AgentSelection.getById(selectionElem.getText());
    if (storedSelection == null) {
      log.warn("Unknown agent selection id '{}'", selectionElem.getText());
      return;
    }
    this.selection = storedSelection;
    storeSelectionMetrics();
  }

  @Override
  public void noStateLoaded() {
    // Only logs, because the field initializer and the constructor have already applied the
    // default.
    log.debug("Initializing default agent selection '{}' for project", DEFAULT.fullName);
  }
}
