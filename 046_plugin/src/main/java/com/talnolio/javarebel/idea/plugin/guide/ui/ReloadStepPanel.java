/*
 * Shows the reload step and picks its instruction text on each expansion: the shorter list when
 * the project has automatic compilation on, and the list with the manual build step otherwise. The
 * choice runs after the superclass expands the panel, so this text replaces whatever the
 * superclass set.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModelStep;

public class ReloadStepPanel extends StepPanel {

  private final Project project;

  /**
   * @param step GuideModelStep
   */
  public ReloadStepPanel(GuideModelStep step, Project project) {
    super(step);
    this.project = project;
  }

  @Override
  protected void showAsExpanded() {
    super.showAsExpanded();
    if (AutoCompileFeature.isFeatureAlreadyEnabled(project)) {
      textContent.setText(GuideUIConstants.RELOAD_INSTRUCTIONS_WITH_AUTOCOMPILE);
    } else {
      textContent.setText(GuideUIConstants.RELOAD_INSTRUCTIONS);
    }
  }

}
