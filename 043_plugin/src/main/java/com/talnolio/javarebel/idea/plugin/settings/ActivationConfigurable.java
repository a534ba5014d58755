package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Settings entry with no embedded component: createComponent returns null, and show opens the
 * activation dialog instead.
 */
public class ActivationConfigurable implements Configurable {
  /**
   * Keeps its default of -1 until setForceTabIndex is called. Each show passes the current value
   * to the dialog unchanged.
   */
  private int forceTabIndex = -1;

  @Nls
  public String getDisplayName() {
    return "Activation";
  }

  public Icon getIcon() {
    return RebelImage.ZT_16X16.getIcon();
  }

  public void show() {
    ActivationDialogController.showDialog(forceTabIndex);
  }

  public String getHelpTopic() {
    return null;
  }

  public void setForceTabIndex(int forceTabIndex) {
    this.forceTabIndex = forceTabIndex;
  }

  @Nullable
  public JComponent createComponent() {
    return null;
  }

  public boolean isModified() {
    return false;
  }

  public void apply() throws ConfigurationException {}

  public void reset() {}

  public void disposeUIResources() {}

}
