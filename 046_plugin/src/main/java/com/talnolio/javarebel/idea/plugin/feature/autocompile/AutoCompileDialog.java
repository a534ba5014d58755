/*
 * Shows a fixed-size dialog that asks the user to turn on automatic save and compilation, with
 * "Enable" and "Not now" buttons, a one-line message and a help hyperlink in the bottom-left
 * corner. The constructor sets the texts, title and icon first, then calls init(), which builds
 * the content from the two overridden panel factories.
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

class AutoCompileDialog extends DialogWrapper {
  AutoCompileDialog(@NotNull Component parent) {
    super(parent, false);
    setOKButtonText("Enable");
    setCancelButtonText("Not now");
    setTitle("JRebel: enable automatic save and compilation?");
    setResizable(false);
    getWindow().setIconImage(RebelImage.ZT_16X16.getImage());
    // init() builds the dialog content through createCenterPanel and createSouthAdditionalPanel,
    // so it runs after every text and the icon have been set.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JLabel label = new JLabel(getDialogBodyText());
    panel.add(label, BorderLayout.WEST);
    // Empty padding around the message: 5 pixels on top, none on the left, 15 at the bottom and 10
    // on the right.
    panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 15, 10));
    return panel;
  }

  @NotNull
  private String getDialogBodyText() {
    return "JRebel works better with automatic save and compilation. Would you like to enable these settings?";
  }

  @Nullable
  @Override
  protected JPanel createSouthAdditionalPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    String link = "https://manuals.example/ide/intellij-automatic-compilation.html";
    panel.add(new JHyperLabel("More information", link), BorderLayout.WEST);
    return panel;
  }
}
