/*
 * Screen where the user picks an IDE, says whether Maven builds the application and whether the
 * server is started from the IDE, and enters an average redeploy time. The widgets and WizardState
 * are kept in step in both directions. actionPerformed and the document listener write user edits
 * into the state, and wizardStateListener copies state changes back into the widgets. initGUI
 * loads the current state through that same listener before registering it, so the widgets show
 * the existing values on first display. help opens the manual's index page.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Screen for selecting IDE, build and server options and the redeploy time for JRebel.
 * 
 */
public class SelectPanel extends JPanel implements ActionListener, Helper {
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(SelectPanel.class);

  private final WizardState wizardState;

  private JLabel title;
  private JCheckBox containerStartCheckbox;
  private JCheckBox mavenCheckbox;
  private JComboBox ideSelect;
  private JLabel ideLabel;
  /**
   * False disables the IDE combo box; WizardFrame passes false for IDE launch contexts.
   */
  private final boolean ideSelectEnabled;
  private JLabel redeployTimeLabel;
  private JTextField redeployTimeText;

  /**
   * Creates screen for selecting IDE, Container and Build Tool for JRebel.
   * 
   * @param wizardState
   *          wizard state that keeps selected IDE, container and build tool.
   */
  public SelectPanel(WizardState wizardState, boolean ideSelectEnabled) {
    this.wizardState = wizardState;
    this.ideSelectEnabled = ideSelectEnabled;
    initGUI();
  }

  private void initGUI() {
    // Seven columns with 5dlu gaps, with the growing fill column 4 for inputs; rows alternate
    // content and spacing, so content sits in the even rows 2 to 14.
    FormLayout thisLayout = new FormLayout(
        "5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
        "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
    this.setLayout(thisLayout);
    {
      title = new JLabel();
      title.setText("<html><h2>Please select your development environment:</h2></html>");
      // Spans columns 2 to 6 so the heading runs across the label, input and right-hand columns.
      this.add(title, new CellConstraints("2, 2, 5, 1, default, default"));
    }
    {
      ideLabel = new JLabel();
      ideLabel.setText("<html>Integrated Development Environment (IDE):</html>");
      this.add(ideLabel, new CellConstraints("2, 4, 1, 1, default, default"));
    }
    {
      // The combo box lists the entries of IDE.ALL, and each selection change reaches
      // actionPerformed.
      ComboBoxModel ideSelectModel = new DefaultComboBoxModel<>(IDE.ALL);
      ideSelect = new JComboBox<>();
      ideSelect.setModel(ideSelectModel);
      ideSelect.addActionListener(this);
      if (!ideSelectEnabled)
        ideSelect.setEnabled(false);
      this.add(ideSelect, new CellConstraints("4, 4, 3, 1, default, default"));
    }
    {
      mavenCheckbox = new JCheckBox();
      mavenCheckbox.setText("I use Maven to build my application");
      mavenCheckbox.addActionListener(this);
      this.add(mavenCheckbox, new CellConstraints("2, 6, 5, 1, default, default"));
    }
    {
      containerStartCheckbox = new JCheckBox();
      containerStartCheckbox.setText("I run the server from my IDE");
      containerStartCheckbox.addActionListener(this);
      this.add(containerStartCheckbox, new CellConstraints("2, 8, 5, 1, default, default"));
    }
    {
      JLabel title2 = new JLabel();
      title2.setText("<html><h2>And enter your average redeploy time:</h2></html>");
      this.add(title2, new CellConstraints("2, 10, 5, 1, default, default"));
    }
    {
      JLabel title3 = new JLabel();
      title3.setText("JRebel can track how much time you're saving by using it. Just insert below your estimated redeploy time");
      this.add(title3, new CellConstraints("2, 12, 5, 1, default, default"));
    }
    {
      redeployTimeLabel = new JLabel();
      redeployTimeLabel.setText("<html>Average Redeploy Time in seconds:</html>");
      this.add(redeployTimeLabel, new CellConstraints("2, 14, 1, 1, default, default"));
    }
    {
      redeployTimeText = new JTextField();
      this.add(redeployTimeText, new CellConstraints("4, 14, 1, 1, default, default"));
      // Every edit reparses the whole field; insert and remove just delegate to changedUpdate.
      redeployTimeText.getDocument().addDocumentListener(new DocumentListener() {
        public void removeUpdate(DocumentEvent e) {
          changedUpdate(e);
        }

        public void insertUpdate(DocumentEvent e) {
          changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
          try {
            // Text that does not parse as an int, such as an empty field or "12s", throws and is
            // ignored, so the state keeps its previous redeploy time; "45" sets it to 45.
            wizardState.setRedeployTime(Integer.parseInt(redeployTimeText.getText()));
          } catch (Exception ex) {

          }
        }
      });
    }
    // wizardStateListener is a field initializer, which Java runs before the constructor body, so
    // it is already set when initGUI gets here.
    wizardStateListener.ideChanged(wizardState.getIDE());
    wizardStateListener.mavenUsedChanged(wizardState.isMavenUsed());
    wizardStateListener.startServerFromIDEChanged(wizardState.isStartServerFromIDE());
    wizardStateListener.redeployTimeChanged(wizardState.getRedeployTime());

    wizardState.addListener(wizardStateListener);
  }

  // Interface ActionListener
  // =================================================================

  public void actionPerformed(ActionEvent e) {
    // One listener serves the combo box and both checkboxes, so it dispatches on the event source.
    if (ideSelect.equals(e.getSource())) {
      wizardState.setIDE((Item) ideSelect.getSelectedItem());
    } else if (mavenCheckbox.equals(e.getSource())) {
      wizardState.setMavenUsed(mavenCheckbox.isSelected());
    } else if (containerStartCheckbox.equals(e.getSource())) {
      wizardState.setStartServerFromIDE(containerStartCheckbox.isSelected());
    }
  }

  // Interface WizardStateListener
  // ==================================================================

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
    public void ideChanged(Item ide) {
      ideSelect.setSelectedItem(ide);
      // Whether the server can be started from the IDE depends on the chosen IDE, so the
      // checkbox's enabled state is recomputed on every IDE change.
      containerStartCheckbox.setEnabled(wizardState.isStartContainerFromIDESupported());
    }

    public void mavenUsedChanged(boolean mavenUsed) {
      mavenCheckbox.setSelected(mavenUsed);
    }

    public void startServerFromIDEChanged(boolean startContainerFromIDE) {
      containerStartCheckbox.setSelected(startContainerFromIDE);
    }

    public void redeployTimeChanged(int redeployTime) {
      redeployTimeText.setText(String.valueOf(redeployTime));
    }
  };

  // Interface Helper
  // =================================================================================

  public void help() {
    try {
      DocUtil.openManual("index.html");
    } catch (Exception e) {
      // A failure to open the manual is shown in an error dialog over this panel instead of being
      // thrown on.
      ErrorUtil.showError(this, e);
    }
  }

}
