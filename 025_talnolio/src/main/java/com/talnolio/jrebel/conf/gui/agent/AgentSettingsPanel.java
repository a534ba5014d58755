/*
 * Edits agent settings in five tabs against a clone of the given `AgentConfig`, so changes reach
 * the real object only on OK or Save. OK copies the clone's values into the real config and, when
 * a `WizardConfig` was given, writes it to file. Cancel or Escape closes the window and discards
 * edits. Reset copies the real values back into the clone; Load defaults resets the clone. A
 * failed save leaves the window open.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.gui.agent.custom.CustomPropListPanel;
import com.talnolio.jrebel.conf.gui.agent.packages.PackagePanel;
import com.talnolio.jrebel.conf.gui.agent.plugin.PluginTabPanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class AgentSettingsPanel extends JPanel implements ActionListener, KeyListener {

   private static final long serialVersionUID = 1L;
   /**
    * Null in embedded use; `isStandalone` tests this to decide whether to write the file.
    */
   private final WizardConfig config;
   private final AgentConfig realAgentConfig;
   /**
    * The tab panels get parts of this object once, at construction, so Reset and Load defaults
    * change this same instance and never replace it.
    */
   private final AgentConfig tempAgentConfig;

   private JTabbedPane tabbedPane;
   
   private JButton revertButton;
   private JButton defaultButton;
   private JButton okButton;
   private JButton cancelButton;

   /**
    * This is embedded use with no WizardConfig. OK copies the values into agentConfig, but no file is
    * written.
    */
   public AgentSettingsPanel(AgentConfig agentConfig) {
      this(agentConfig, null);
   }

   public AgentSettingsPanel(WizardConfig config) {
      this(config.getAgentConfig(), config);
   }

   private AgentSettingsPanel(AgentConfig agentConfig, WizardConfig config) {
      realAgentConfig = agentConfig;
      // Working on a clone is what lets Cancel leave the real config untouched.
      tempAgentConfig = (AgentConfig) agentConfig.clone();
      this.config = config;
      initGUI();
   }

   private void initGUI() {
      FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu", "5dlu, fill:default:grow, 5dlu, pref, 5dlu");
      setLayout(thisLayout);

      tabbedPane = new JTabbedPane();
      // Key listeners go on the tab pane, each tab and each button, so Escape is caught only while
      // one of these components has focus.
      tabbedPane.addKeyListener(this);
      tabbedPane.add("Logging", new LoggingPanel(tempAgentConfig.getLogging()));
      tabbedPane.add("Packages", new PackagePanel(tempAgentConfig.getPackages()));
      tabbedPane.add("Plugins", new PluginTabPanel(tempAgentConfig.getPlugins()));
      tabbedPane.add("Features", new FeaturePanel(tempAgentConfig.getFeatures()));
      tabbedPane.add("Custom", new CustomPropListPanel(tempAgentConfig.getCustom()));
      for (int i = 0, count = tabbedPane.getTabCount(); i < count; i++) {
         tabbedPane.getComponentAt(i).addKeyListener(this);
      }

      add(tabbedPane, new CellConstraints("2, 2, 1, 1, default, default"));

      JPanel buttonPanel = new JPanel();
      FormLayout buttonPanelLayout = new FormLayout("pref, 5dlu, pref, 5dlu, fill:default:grow, pref, 5dlu, pref", "pref");
      // Grouping columns 6 and 8 gives OK and Cancel the same width.
      buttonPanelLayout.setColumnGroups(new int[][] {{6, 8}});
      buttonPanel.setLayout(buttonPanelLayout);
      add(buttonPanel, new CellConstraints("2, 4, 1, 1, default, default"));

      revertButton = new JButton();
      revertButton.setText("<html>&nbsp;&nbsp;Reset&nbsp;&nbsp;</html>");
      revertButton.addActionListener(this);
      revertButton.addKeyListener(this);
      buttonPanel.add(revertButton, new CellConstraints("1, 1, 1, 1, default, default"));
      
      defaultButton = new JButton();
      defaultButton.setText("<html>&nbsp;&nbsp;Load defaults&nbsp;&nbsp;</html>");
      defaultButton.addActionListener(this);
      defaultButton.addKeyListener(this);
      buttonPanel.add(defaultButton, new CellConstraints("3, 1, 1, 1, default, default"));
      
      okButton = new JButton();
      okButton.setText(isStandalone() ? "Save" : "OK");
      okButton.addActionListener(this);
      okButton.addKeyListener(this);
      buttonPanel.add(okButton, new CellConstraints("6, 1, 1, 1, default, default"));

      cancelButton = new JButton();
      cancelButton.setText("Cancel");
      cancelButton.addActionListener(this);
      cancelButton.addKeyListener(this);
      buttonPanel.add(cancelButton, new CellConstraints("8, 1, 1, 1, default, default"));
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Buttons are matched by the event's source; events from other sources do nothing.
      if (revertButton.equals(source)) {
         revert();
      } else if (defaultButton.equals(source)) {
         tempAgentConfig.loadDefaults();
      } else if (okButton.equals(source)) {
         close(true);
      } else if (cancelButton.equals(source)) {
         close(false);
      }
   }
   
   /**
    * Prepares the panel for reuse: it goes back to the first tab and drops unsaved edits.
    */
   public void reinit() {
      tabbedPane.setSelectedIndex(0);
      revert();
   }

   private void revert() {
      tempAgentConfig.readValuesFrom(realAgentConfig);
   }

   private boolean isStandalone() {
      return null != config;
   }

   private void close(boolean doSave) {
      // A failed save returns before closing, so the user can correct the problem and retry.
      if (doSave && !save()) {
         return;
      }
      Window window = SwingUtil.getWindowForComponent(this);
      window.setVisible(false);
      window.dispose();
   }

   private boolean save() {
      try {
         // Values are copied before the file is written, so if writing fails the real config
         // already holds the edits while the window stays open.
         realAgentConfig.readValuesFrom(tempAgentConfig);
         
         if (isStandalone()) {
            config.save();
         }

         return true;
      } catch (FileNotFoundException e) {
         // The message names the configuration file that could not be opened.
         JOptionPane.showMessageDialog(this, "Cannot access file '" + config.getFile() + "'.", "Saving settings failed", JOptionPane.ERROR_MESSAGE);
      } catch (Exception e) {
         // Any other failure goes to the generic error dialog, and false is returned.
         ErrorUtil.showError(this, e);
      }
      return false;
   }

   public void keyPressed(KeyEvent e) {
      // Escape acts like Cancel; other keys are ignored.
      if (KeyEvent.VK_ESCAPE == e.getKeyCode()) {
         close(false);
      }
   }

   public void keyReleased(KeyEvent e) {}

   public void keyTyped(KeyEvent e) {}

}
