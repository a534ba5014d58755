/*
 * A Swing panel for advanced JRebel settings: the logging level, performance and console logging,
 * and which agent to use (legacy, JRebel 6, or a jrebel.jar at a chosen path). The constructor
 * builds the widgets, wires the browse and show-log buttons, and then loads the stored values.
 * Logging options are read from and written to the default JRebelConfiguration. The agent choice
 * and jar path live in JRebelSettings from JRebelSettingsState. isModified compares the widgets
 * with both stores, save writes them back, reset reloads them, and checkConfig tests that the jar
 * can be loaded.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.JRebelFileChooser;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.listeners.ExploreFolderAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

public class AdvancedSettingsEditor {
  private static Log             log = LoggerManager.getInstance().getLogger("Settings");
  private JPanel                 rootComponent;
  private JButton                showLogButton;
  private JRadioButton           offRadioButton;
  private JRadioButton           debugRadioButton;
  private JRadioButton           traceRadioButton;
  private JCheckBox              performanceLogSlowCheckBox;
  private JCheckBox              showDebugInConsoleCheckBox;
  private JLabel                 helpWithSendingLogsLabel;
  private JRadioButton           embeddedRadioButton;
  private JRadioButton           specifyJRebelRadioButton;
  private JLabel                 embeddedVersionLabel;
  private JLabel                 specifiedVersionLabel;
  /**
   * This holds the jrebel.jar path. It is editable only while the specify-path radio button is
   * selected.
   */
  private TextFieldWithBrowseButton jarField;
  private JRadioButton           griffinRadioButton;
  private JLabel                 griffinVersionLabel;
  /**
   * This label is shown by isModified when the agent choice or jar path differs from the stored
   * settings, and hidden again on each load.
   */
  private JLabel                 jrebelChangedWarningLabel;

  /**
   * $$$setupUI$$$ must run first because it assigns every widget field that init and reinit
   * dereference.
   */
  public AdvancedSettingsEditor() {
    $$$setupUI$$$();
    init();
    reinit();
  }

  private void init() {
    // When browsing for the jar, the version labels are refreshed from the field text twice:
    // through the callback given to chooseFile, and again right after chooseFile returns.
    jarField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ActionListener action = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            updateJRebelVersionLabels(jarField.getText());
          }
        };

        JRebelFileChooser.chooseFile(new FileChooserDescriptor(true, false, true, true, false, false), jarField.getTextField(), action, rootComponent,
            getFile(jarField.getTextField()));

        updateJRebelVersionLabels(jarField.getText());
      }
    });

    showLogButton.addActionListener(new ExploreFolderAction());
  }

  private void reinit() {
    // With no settings, the method returns before touching any widget, so they keep their current
    // state.
    final JRebelSettings settings = JRebelSettingsState.getSettings();
    if (settings == null) {
      log.error("Settings == null. Can not init advanced settings.");
      return;
    }

    selectLogLevelRadioButton();
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    performanceLogSlowCheckBox.setSelected(conf.performanceLogging().getValue());
    showDebugInConsoleCheckBox.setSelected(conf.consoleLogging().getValue());

    boolean embedded = settings.getEmbedded();
    boolean griffin = settings.getGriffin();
    // The JRebel 6 flag wins over the embedded flag. For example, embedded=true with griffin=true
    // selects only the JRebel 6 radio button.
    embeddedRadioButton.setSelected(!griffin && embedded);
    specifyJRebelRadioButton.setSelected(!griffin && !embedded);
    griffinRadioButton.setSelected(griffin);
    updateJRebelVisuals();
    // Any click on an agent radio button enables or disables the jar field and refreshes all
    // version labels.
    ActionListener listener = new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        updateJRebelVisuals();
      }
    };
    embeddedRadioButton.addActionListener(listener);
    specifyJRebelRadioButton.addActionListener(listener);
    griffinRadioButton.addActionListener(listener);
    // When no agent path can be resolved, the field keeps its previous text.
    try {
      jarField.setText(JRebelSettingsState.getRebelPath());
    } catch (RuntimeException noAgent) {
      log.debug(noAgent.getMessage());
    }

    // The labels are computed from the stored jar path, not from the field text just set.
    updateJRebelVersionLabels();

    checkGriffinAgent();
    // The warning is hidden after loading because the widgets now match the stored settings.
    jrebelChangedWarningLabel.setVisible(false);
  }

  /**
   * Returns true when the JRebel 6 radio button is selected. With the specify-path button
   * selected, it returns true only if the path is an existing file whose agent reports itself as
   * JRebel 6. A missing file or any exception while loading gives false.
   */
  private boolean isGriffinSelected() {
    if (griffinRadioButton.isSelected()) {
      return true;
    }
    if (specifyJRebelRadioButton.isSelected()) {
      try {
        File f = new File(jarField.getText());
        if (!f.isFile()) {
          return false;
        } else {
          JRebel agent = new JRebelIntellij(f);
          return agent.isGriffin();
        }
      } catch (Exception ignored) {

      }
    }
    return false;
  }

  /**
   * The warning is hidden first, and the method returns at the first difference it finds. Logging
   * checks come before agent checks, so a changed log level returns true while the warning stays
   * hidden.
   */
  public boolean isModified() {
    jrebelChangedWarningLabel.setVisible(false);
    checkGriffinAgent();
    JRebelSettings settings = JRebelSettingsState.getSettings();

    if (settings == null) {
      log.error("Settings == null.");
      return false;
    }

    JRebelConfiguration con = JRebelConfiguration.getDefault();
    // The level is derived from the radio buttons, with OFF as the fallback. For example, with
    // Trace selected the level becomes TRACE and is compared with the stored level.
    LogLevel level = LogLevel.OFF;
    if (debugRadioButton.isSelected()) {
      level = LogLevel.DEBUG;
    } else if (traceRadioButton.isSelected()) {
      level = LogLevel.TRACE;
    }
    if (!level.equals(con.logLevel().getValue())) {
      return true;
    }

    // The stored value is a boxed Boolean, compared with equals against the autoboxed checkbox
    // state.
    if (!(con.performanceLogging().getValue()).equals(performanceLogSlowCheckBox.isSelected())) {
      return true;
    }

    if (!(con.consoleLogging().getValue()).equals(showDebugInConsoleCheckBox.isSelected())) {
      return true;
    }

    // The jar path counts as a change only while the specify-path button is selected. Otherwise,
    // edits to the field are ignored.
    if (specifyJRebelRadioButton.isSelected()) {
      if (!jarField.getText().equals(settings.getJavaRebelPath())) {
        jrebelAgentChanged();
        return true;
      }
    }
    // Example: stored embedded=true and griffin=false, and the user picks JRebel 6. The embedded
    // radio button is now false, so this check reports the change and shows the warning.
    if (!(settings.getEmbedded() == embeddedRadioButton.isSelected())) {
      jrebelAgentChanged();
      return true;
    }
    if (!(settings.getGriffin() == griffinRadioButton.isSelected())) {
      jrebelAgentChanged();
      return true;
    }
    return false;
  }

  private void jrebelAgentChanged() {
    jrebelChangedWarningLabel.setVisible(true);
  }

  private void checkGriffinAgent() {
  }

  /**
   * Uses the stored jar path. If there are no settings, it only logs an error and leaves the
   * labels unchanged.
   */
  public void updateJRebelVersionLabels() {
    JRebelSettings settings = JRebelSettingsState.getSettings();
    if (settings != null) {
      updateJRebelVersionLabels(settings.getJavaRebelPath());
    } else {
      log.error("settings == null.");
    }
  }

  /**
   * Each of the three labels is filled in its own try block, so a failure in one leaves the others
   * correct. The specified path is checked in this order: empty, file name, existence, then load.
   * For example, "/tmp/agent.jar" gets the message about the file name, and a missing
   * ".../jrebel.jar" gets the message about the file not existing.
   */
  public void updateJRebelVersionLabels(String specifiedPath) {
    try {
      embeddedVersionLabel.setText("\t " + JRebelIntegration.getInstance().getLegacyJRebel().getFullVersionString());
    } catch (Exception e) {
      embeddedVersionLabel.setText("Error: Embedded JRebel version could not be acquired.");
    }
    try {
      griffinVersionLabel.setText("\t " + JRebelIntegration.getInstance().getGriffinJRebel().getFullVersionString());
    } catch (Exception e) {
      griffinVersionLabel.setText("Error: JRebel experimental version could not be acquired.");
    }
    try {
      if(specifiedPath == null || specifiedPath.isEmpty()) {
        specifiedVersionLabel.setText("\tVersion: no file specified");
        return;
      }
      if (!specifiedPath.endsWith("jrebel.jar")) {
        specifiedVersionLabel.setText("\tVersion: file name must be jrebel.jar");
        return;
      }
      File file = new File(specifiedPath);
      if (!file.exists()) {
        specifiedVersionLabel.setText("\tVersion: specified file does not exist");
        return;
      }
      JRebel jrebel = new JRebel(file);
      specifiedVersionLabel.setText("\t " + jrebel.getFullVersionString());
    } catch (Exception e) {
      specifiedVersionLabel.setText("\tInvalid jrebel.jar");
    }
  }

  /**
   * The jar field is enabled only for the specify-path option.
   */
  public void updateJRebelVisuals() {
    jarField.setEnabled(specifyJRebelRadioButton.isSelected());
    updateJRebelVersionLabels();
  }

  /**
   * save mirrors isModified. The jar path is stored only while the specify-path button is
   * selected, so otherwise the old path is kept. Both agent flags are written from the radio
   * buttons, so choosing the specify-path option stores false for both.
   */
  public void save() {
    JRebelSettings settings = JRebelSettingsState.getSettings();
    if (settings == null) {
      log.error("settings == null. can't save.");
      return;
    }

    JRebelConfiguration con = JRebelConfiguration.getDefault();
    LogLevel level = LogLevel.OFF;
    if (debugRadioButton.isSelected()) {
      level = LogLevel.DEBUG;
    } else if (traceRadioButton.isSelected()) {
      level = LogLevel.TRACE;
    }

    con.logLevel().setValue(level);
    con.performanceLogging().setValue(performanceLogSlowCheckBox.isSelected());
    con.consoleLogging().setValue(showDebugInConsoleCheckBox.isSelected());

    if (specifyJRebelRadioButton.isSelected()) {
      settings.setJavaRebelPath(jarField.getText());
    }

    boolean newGriffinValue = griffinRadioButton.isSelected();
    settings.setGriffin(newGriffinValue);
    settings.setEmbedded(embeddedRadioButton.isSelected());
    // The labels are recomputed from the path that was just stored.
    updateJRebelVersionLabels();

  }

  /**
   * Reloads every widget from the stored values through reinit.
   */
  public void reset() {
    reinit();
  }

  private ActionListener getSetDefaultLogFileActionListener() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JRebelConfiguration.getDefault().logFile();
      }
    };
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * A stored level other than OFF, DEBUG or TRACE leaves the current radio selection unchanged.
   */
  private void selectLogLevelRadioButton() {
    switch (JRebelConfiguration.getDefault().logLevel().getValue()) {
      case OFF:
        offRadioButton.setSelected(true);
        break;
      case DEBUG:
        debugRadioButton.setSelected(true);
        break;
      case TRACE:
        traceRadioButton.setSelected(true);
        break;
      default:
        break;
    }
  }

  /**
   * Called at the start of $$$setupUI$$$, so this custom label exists before the layout code sets
   * its text and adds it to the panel.
   */
  private void createUIComponents() {
    helpWithSendingLogsLabel = new JHyperLabel("How to report log files", "http://vendor.example/software/jrebel/sending-log/");
    helpWithSendingLogsLabel.setToolTipText("Opens a help page in your default browser");
  }

  /**
   * Validation runs only for the specify-path option, and only tries to load the file. Unlike the
   * version label, it does not check the file name first. Any exception becomes a
   * ConfigurationException that carries the original message.
   */
  public void checkConfig() throws ConfigurationException {
    if (specifyJRebelRadioButton.isSelected()) {
      try {
        File file = new File(jarField.getText());
        new JRebel(file);
      } catch (Exception e) {
        throw new ConfigurationException("Invalid jrebel.jar specified: " + e.getMessage());
      }
   }
  }

  /**
   * Asks the virtual file system to refresh from disk and look up the path in the field. The
   * result is null if nothing exists there.
   */
  private VirtualFile getFile(JTextField target) {
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(target.getText());
  }

  /**
   * Builds the widget tree on nested grid layouts: the agent section sits above the logging
   * section, and a spacer at the bottom takes up extra height. Every widget field used elsewhere
   * is assigned here.
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    JPanel panel = new JPanel();
    rootComponent = panel;
    panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    Container container = new JPanel();
    container.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(container, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    container.add(panel1, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    Border border = BorderFactory.createEmptyBorder();
    Font font = panel1.getFont();
    panel1.setBorder(BorderFactory.createTitledBorder(border, null, 1, 0,
        new Font(font.getName(), font.getStyle(), font.getSize()), null));
    Container container1 = new JPanel();
    container1.setLayout(new GridLayoutManager(4, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(container1, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    JLabel label = new JLabel();
    label.setText("Logging level:");
    container1.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 1));
    // This local name refers to the label already created in createUIComponents, not a new one.
    JLabel helpWithSendingLogsLabel = this.helpWithSendingLogsLabel;
    helpWithSendingLogsLabel.setText("Help with sending logs");
    container1.add(helpWithSendingLogsLabel, new GridConstraints(0, 5, 1, 1, 8, 0, 0, 0, null, null, null));
    JButton button = new JButton();
    showLogButton = button;
    button.setText("Show log");
    container1.add(button, new GridConstraints(2, 5, 1, 1, 0, 1, 3, 0, null, null, null));
    JCheckBox box = new JCheckBox();
    performanceLogSlowCheckBox = box;
    box.setText("Performance log (Slow)");
    container1.add(box, new GridConstraints(2, 0, 1, 3, 8, 0, 3, 0, null, null, null, 2));
    container1.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
    JCheckBox box1 = new JCheckBox();
    showDebugInConsoleCheckBox = box1;
    box1.setText("Show JRebel messages in standard output");
    container1.add(box1, new GridConstraints(3, 0, 1, 3, 8, 0, 3, 0, null, null, null, 2));
    JRadioButton button1 = new JRadioButton();
    offRadioButton = button1;
    button1.setText("Off");
    container1.add(button1, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton button2 = new JRadioButton();
    debugRadioButton = button2;
    button2.setText("Debug");
    container1.add(button2, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton button3 = new JRadioButton();
    traceRadioButton = button3;
    button3.setText("Trace");
    container1.add(button3, new GridConstraints(0, 3, 1, 1, 8, 0, 3, 0, null, null, null));
    container1.add(new Spacer(),
        new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    container.add(panel2, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
    JLabel label1 = new JLabel();
    label1.setText("JRebel agent to use:");
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel2.add(new JSeparator(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 6, null, null, null));
    JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(7, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
    panel3.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    JRadioButton button4 = new JRadioButton();
    embeddedRadioButton = button4;
    button4.setText("Legacy Agent");
    panel3.add(button4, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton button5 = new JRadioButton();
    specifyJRebelRadioButton = button5;
    button5.setText("Use jrebel.jar from the path specified");
    panel3.add(button5, new GridConstraints(4, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    JLabel label2 = new JLabel();
    embeddedVersionLabel = label2;
    label2.setForeground(new Color(-6710887));
    label2.setText("version");
    panel3.add(label2, new GridConstraints(1, 0, 1, 3, 8, 0, 0, 0, null, null, null, 2));
    JLabel label3 = new JLabel();
    specifiedVersionLabel = label3;
    label3.setForeground(new Color(-6710887));
    label3.setText("version");
    panel3.add(label3, new GridConstraints(6, 0, 1, 3, 8, 0, 0, 0, null, null, null, 2));
    TextFieldWithBrowseButton browseField = new TextFieldWithBrowseButton();
    jarField = browseField;
    panel3.add(browseField, new GridConstraints(5, 0, 1, 4, 0, 1, 3, 3, null, null, null, 2));
    JRadioButton button7 = new JRadioButton();
    griffinRadioButton = button7;
    button7.setText("JRebel 6 Agent");
    panel3.add(button7, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JLabel label4 = new JLabel();
    griffinVersionLabel = label4;
    label4.setForeground(new Color(-6710887));
    label4.setText("version");
    panel3.add(label4, new GridConstraints(3, 0, 1, 3, 8, 0, 0, 0, null, null, null, 2));
    JLabel label5 = new JLabel();
    jrebelChangedWarningLabel = label5;
    label5.setForeground(new Color(-52429));
    label5.setText("You've changed JRebel agent. Please restart the Java VM for the changes to take effect.");
    panel2.add(label5, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JLabel label6 = new JLabel();
    label6.setText("Logging:");
    container.add(label6, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    container.add(new JSeparator(), new GridConstraints(2, 1, 1, 1, 0, 1, 6, 6, null, null, null));
    container.add(new Spacer(),
        new GridConstraints(1, 1, 1, 1, 0, 2, 1, 6, null, new Dimension(-1, 15), new Dimension(-1, 15)));
    panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    // The two button groups make the three log levels and the three agent choices each mutually
    // exclusive.
    ButtonGroup group = new ButtonGroup();
    group.add(button1);
    group.add(button2);
    group.add(button3);
    ButtonGroup group1 = new ButtonGroup();
    group1.add(button4);
    group1.add(button5);
    group1.add(button7);
  }

  /**
   * Returns the same panel as getRootComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
