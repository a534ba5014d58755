/*
 * Settings tab for the facet with two check boxes: one to generate rebel.xml and one to list all
 * project modules in it. The tab keeps the configuration passed to its constructor. reset copies
 * the configuration's values into the boxes, isModified compares the boxes with it, and apply
 * writes the boxes back, so changes reach the configuration only on apply. The Swing components
 * are built once, in the constructor.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JRebelFacetTab extends FacetEditorTab {
  private JPanel rootPane;
  private JCheckBox generateRebelCheckBox;
  private JCheckBox includeAllModulesCheckBox;

  private JRebelFacetConfiguration configuration;

  public JRebelFacetTab(FacetEditorContext editorContext, JRebelFacetConfiguration configuration) {
    this.configuration = configuration;
    // Builds the panel before any other method reads the check boxes, which stay null until this
    // runs.
    $$$setupUI$$$();
  }

  public String getDisplayName() {
    return "JRebel";
  }

  public JComponent createComponent() {
    return rootPane;
  }

  public boolean isModified() {
    return generateRebelCheckBox.isSelected() != configuration.isGenerateRebel() || includeAllModulesCheckBox.isSelected() != configuration.isAllPaths();
  }

  public void apply() throws ConfigurationException {
    configuration.setGenerateRebel(generateRebelCheckBox.isSelected());
    configuration.setAllPaths(includeAllModulesCheckBox.isSelected());
  }

  public void reset() {
    generateRebelCheckBox.setSelected(configuration.isGenerateRebel());
    includeAllModulesCheckBox.setSelected(configuration.isAllPaths());
  }

  /**
   * Nothing to release: the panel registers no listeners and holds no outside resources.
   */
  public void disposeUIResources() {
  }

  
  private void $$$setupUI$$$() {
    rootPane = new JPanel();
    // Three rows in one column: the generate box in row 0, the all-modules box in row 1, and a
    // vertical spacer in row 2. The spacer takes the extra height, so the boxes stay at the top.
    rootPane.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    generateRebelCheckBox = new JCheckBox();
    // The label comes from a resource bundle and may mark a mnemonic with an ampersand.
    $$$loadButtonText$$$(generateRebelCheckBox, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.facet.generate.xml"));
    rootPane.add(generateRebelCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    rootPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    includeAllModulesCheckBox = new JCheckBox();
    includeAllModulesCheckBox.setText("Include all modules in this rebel.xml. Single rebel.xml per project.");
    rootPane.add(includeAllModulesCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return rootPane;
  }

  /** @noinspection ALL */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
      // Strips mnemonic markers: an & marks the next character as the mnemonic, && gives a literal
      // &, and a trailing & is dropped. Only the first marker counts. For Gen&erate, the label
      // becomes Generate with mnemonic e at index 3.
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
          if (text.charAt(i) == '&') {
              i++;
              if (i == text.length()) break;
              if (!haveMnemonic && text.charAt(i) != '&') {
                  haveMnemonic = true;
                  mnemonic = text.charAt(i);
                  // The index in the stripped text, where the mnemonic character is appended next.
                  mnemonicIndex = result.length();
              }
          }
          result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
          component.setMnemonic(mnemonic);
          component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
  }

}
