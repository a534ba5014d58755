/*
 * Base for facet editor tabs: reset and apply are final and only pass this tab to the shared
 * TabController, so subclasses put their own work in the abstract hooks.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.options.ConfigurationException;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractJRebelTab extends FacetEditorTab {
  protected final TabController controller;

  public AbstractJRebelTab(@NotNull TabController controller) {
    this.controller = controller;
  }

  public final void reset() {
    controller.onReset(this);
  }

  public abstract void doReset();

  /**
   * Being final, no subclass can skip the controller when applying settings.
   */
  public final void apply() throws ConfigurationException {
    controller.onApply(this);
  }

  public abstract void doValidate() throws ConfigurationException;

  public abstract void doApply();
}
