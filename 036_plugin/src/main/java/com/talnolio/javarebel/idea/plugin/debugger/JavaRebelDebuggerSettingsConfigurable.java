/*
 * Builds a settings panel of three check boxes that mirrors three Boolean flags of a
 * JavaRebelDebuggerSettings object: breakpoints, expressions, and skipping specific methods. The
 * constructor lays out the panel and loads each box from its flag, showing a null flag as checked.
 * It then attaches one shared listener that recomputes isModified on every click by comparing all
 * three boxes to the stored values. apply copies the boxes back into the settings only while
 * isModified is set and then clears it, and reset reloads the boxes from the settings.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.JRebelBundle;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;

public class JavaRebelDebuggerSettingsConfigurable implements Configurable {

  private JCheckBox myIgnoreJavaRebelMethods;
  private JPanel myPanel;
  private JCheckBox myEnableJavarebelExpressions;
  private JCheckBox myEnableBreakpoints;
  /**
   * Set by the shared check-box listener and cleared by apply; it is what isModified reports, so a
   * change only counts after a box has been clicked.
   */
  private boolean isModified = false;
  private final JavaRebelDebuggerSettings mySettings;

  public JavaRebelDebuggerSettingsConfigurable(JavaRebelDebuggerSettings settings) {
    mySettings = settings;
    Boolean disableMethods = settings.DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS;
    Boolean enableExpressions = settings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS;
    Boolean enableBreakpoints = settings.DEBUG_ENABLE_BREAKPOINTS;
    // The check-box fields stay null until the panel is built here, so this call must come before
    // the setSelected calls below.
    $$$setupUI$$$();
    // A null flag means the value was never set and is shown as enabled, the same rule reset uses.
    myIgnoreJavaRebelMethods.setSelected(disableMethods == null || disableMethods);
    myEnableJavarebelExpressions.setSelected(enableExpressions == null || enableExpressions);
    myEnableBreakpoints.setSelected(enableBreakpoints == null || enableBreakpoints);
    ActionListener modificationListener =
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Compares every box against the stored values instead of toggling, so clicking the
            // same box twice brings isModified back to false.
            isModified =
                (mySettings.DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS.booleanValue() != myIgnoreJavaRebelMethods.isSelected())
                    || (mySettings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS.booleanValue() != myEnableJavarebelExpressions.isSelected())
                    || (mySettings.DEBUG_ENABLE_BREAKPOINTS.booleanValue() != myEnableBreakpoints.isSelected());
          }
        };
    myIgnoreJavaRebelMethods.addActionListener(modificationListener);
    myEnableJavarebelExpressions.addActionListener(modificationListener);
    myEnableBreakpoints.addActionListener(modificationListener);
  }

  @Nls
  public String getDisplayName() {
    return JRebelBundle.message("javarebel.debug.caption");
  }

  public Icon getIcon() {
    return JRebelIcons.JREBEL_ICON_16x16;
  }

  public String getHelpTopic() {
    return "reference.idesettings.debugger.javarebel";
  }

  public JComponent createComponent() {
    return myPanel;
  }

  public boolean isModified() {
    return isModified;
  }

  public void apply() throws ConfigurationException {
    // When nothing changed, the settings are left untouched; the flag is cleared either way, so a
    // second apply does nothing.
    if (isModified) {
      mySettings.DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS = myIgnoreJavaRebelMethods.isSelected();
      mySettings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS = myEnableJavarebelExpressions.isSelected();
      mySettings.DEBUG_ENABLE_BREAKPOINTS = myEnableBreakpoints.isSelected();
    }
    isModified = false;
  }

  public void reset() {
    Boolean disableMethods = mySettings.DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS;
    Boolean enableExpressions = mySettings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS;
    Boolean enableBreakpoints = mySettings.DEBUG_ENABLE_BREAKPOINTS;
    myIgnoreJavaRebelMethods.setSelected(disableMethods == null || disableMethods);
    myEnableJavarebelExpressions.setSelected(enableExpressions == null || enableExpressions);
    myEnableBreakpoints.setSelected(enableBreakpoints == null || enableBreakpoints);
  }

  public void disposeUIResources() {
  }

  private void $$$setupUI$$$() {
    JPanel panel1 = new JPanel();
    myPanel = panel1;
    // Four rows in one column: breakpoints in row 0, disabled methods in row 1, expressions in row
    // 2, and in row 3 a spacer that grows and keeps the boxes at the top. The boxes are created in
    // a different order than their rows.
    panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JCheckBox checkBox1 = new JCheckBox();
    myIgnoreJavaRebelMethods = checkBox1;
    // Labels come from the JRebelBundle resource bundle; loadButtonText strips the ampersand
    // markers and sets the mnemonic.
    this.$$$loadButtonText$$$(checkBox1, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.debug.disable.specific.methods"));
    panel1.add(checkBox1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JCheckBox checkBox2 = new JCheckBox();
    myEnableJavarebelExpressions = checkBox2;
    this.$$$loadButtonText$$$(checkBox2, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.debug.enable.expressions"));
    panel1.add(checkBox2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox checkBox3 = new JCheckBox();
    myEnableBreakpoints = checkBox3;
    this.$$$loadButtonText$$$(checkBox3, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.debug.enable.breakpoints"));
    panel1.add(checkBox3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Copies the label into result, treating an ampersand as a marker for the next character. For
    // example, "Enable &Breakpoints" becomes "Enable Breakpoints" with mnemonic 'B' at index 7,
    // its position in the stripped text. A doubled "&&" yields one literal '&', and only the first
    // marker sets the mnemonic.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing ampersand has no following character and is dropped.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    // Labels without a marker keep whatever mnemonic the button already had.
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }


}
