/*
 * Settings entry named Activation that contributes no embedded panel, since createComponent
 * returns null. The activation UI is opened instead as a separate dialog through
 * ActivationDialogController via show. It holds no state, so isModified is always false and apply,
 * reset and disposal do nothing.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class ActivationConfigurable implements Configurable {

  @Nls
  public String getDisplayName() {
    return "Activation";
  }

  public Icon getIcon() {
    return RebelImage.ZT_16X16.getIcon();
  }

  public void show() {
    // Opens the dialog with no page preselected.
    show(null);
  }

  /** Opens the activation dialog; with a page, on that page. */
  public void show(TabsController.Page page) {
    ActivationDialogController.showDialog(page);
  }

  public String getHelpTopic() {
    return null;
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
