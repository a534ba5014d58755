/*
 * Shows an HTML application-setup guide picked from the shared WizardState. The guide sits under a
 * title label and beside a button that flips the state's manual-configuration flag. The button
 * only writes to WizardState. The panel reacts through wizardStateListener: on IDE or mavenUsed
 * changes it reloads the page and resets manual mode, and on manual-flag changes it relabels the
 * button before reloading. updateContent picks the bundled page and subtitle, while resetMode and
 * hasInsturctions decide whether the button appears.
 */
package com.talnolio.jrebel.conf.gui.application;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationPanel extends JPanel implements ActionListener, Helper {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(ApplicationPanel.class);

  private final WizardState wizardState;

  private JLabel title;

  private JEditorPane content;

  private JButton switchButton;

  public ApplicationPanel(WizardState wizardState) {
    this.wizardState = wizardState;
    initGUI();
  }

  private void initGUI() {
    // Columns are margin, growing main column, margin, preferred-width button column, margin; rows
    // are gap, title row, gap, growing content row. The scroll pane below spans columns 2 to 4 of
    // row 4.
    FormLayout thisLayout = new FormLayout(
      "5dlu, fill:default:grow, 5dlu, pref, 5dlu",
      "2dlu, pref, 5dlu, fill:default:grow");
    this.setLayout(thisLayout);

    title = new JLabel();
    this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));

    switchButton = new JButton();
    switchButton.setText("Configure manually");
    switchButton.addActionListener(this);
    this.add(switchButton, new CellConstraints("4, 2, 1, 1, default, default"));

    {
      JScrollPane scrollPane = new JScrollPane();
      this.add(scrollPane, new CellConstraints("2, 4, 3, 1, default, default"));
      {
        content = new JEditorPane();
        scrollPane.setViewportView(content);
        content.setContentType("text/html; charset=UTF-8");
        content.setEditable(false);
        content.addHyperlinkListener(HyperlinkHandler.getInstance());
        content.addMouseListener(new PopupListener());
      }
    }

    // Both refreshes need content, title and switchButton already built, so they run only after
    // the components above.
    updateContent();

    resetMode();

    // Registered last so no event reaches a half-built panel; the listener field is already set
    // because field initializers run before the constructor body calls initGUI.
    wizardState.addListener(wizardStateListener);
  }

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
    public void ideChanged(Item ide) {
      updateContent();
      resetMode();
    }

    public void mavenUsedChanged(boolean mavenUsed) {
      updateContent();
      resetMode();
    }

    public void applicationConfiguredManuallyChanged(boolean manualConfig) {
      modeChanged();
      updateContent();
    }
  };

  private void updateContent() {
    // drop the cached stream so the page is reloaded even for the same URL
    content.getDocument().putProperty("stream", null);

    Item ide = wizardState.getIDE();
    boolean mavenUsed = wizardState.isMavenUsed();
    boolean manualMode = wizardState.isApplicationConfiguredManually();

    URL url = null;
    String subtitle = "";
    // Manual mode, or no mavenUsed with IDE.OTHER, shows the generic OTHER page; otherwise
    // mavenUsed wins over the IDE, so mavenUsed with IDE.ECLIPSE still loads maven/index.html.
    // Names are relative, so pages resolve from this class's package.
    if (manualMode || (!mavenUsed && IDE.OTHER.equals(ide))) {
      url = getClass().getResource(IDE.OTHER.getId() + "/index.html");
      subtitle = "Manual";
    } else {
      if (mavenUsed) {
        url = getClass().getResource("maven/index.html");
        subtitle = "Maven";
      } else {
        url = getClass().getResource(ide.getId() + "/index.html");
        subtitle = ide.getLabel();
      }
    }
    if (url != null) {
      log.debug("New URL: " + url);
      try {
        content.setPage(url);
      } catch (IOException e) {
        ErrorUtil.showError(this, e);
      }
    } else {
      // No bundled page for this choice, so a plain heading naming the IDE replaces whatever was
      // shown before.
      content.setText("<h2>" + ide + " guide unavailable</h2>");
    }
    content.setCaretPosition(0);

    setTitle(subtitle);
  }

  private void setTitle(String subtitle) {
    title.setText("<html><h2>Application Configuration Guide: " + subtitle + "</h2></html>");
  }

  /**
   * Only flips the flag in WizardState; relabelling and reloading are left to wizardStateListener.
   */
  public void actionPerformed(ActionEvent e) {
    boolean manualMode = wizardState.isApplicationConfiguredManually();
    manualMode = !manualMode;
    wizardState.setApplicationConfiguredManually(manualMode);
  }

  /**
   * Used after an IDE or mavenUsed change: drops back to guided mode and hides the toggle when
   * hasInsturctions finds no specific guide, so the label is refreshed only while the button is
   * visible.
   */
  private void resetMode() {
    wizardState.setApplicationConfiguredManually(false);
    boolean available = hasInsturctions();
    switchButton.setVisible(available);
    if (available) {
      modeChanged();
    }
  }

  /**
   * The label offers the opposite of the current mode: in manual mode it points back to the
   * mavenUsed or IDE guide, otherwise it offers manual configuration.
   */
  private void modeChanged() {
    String label;
    if (wizardState.isApplicationConfiguredManually()) {
      if (wizardState.isMavenUsed()) {
        label = "<html>&nbsp;&nbsp;&nbsp;Configure Maven...&nbsp;&nbsp;&nbsp;</html>";
      } else {
        label = "<html>&nbsp;&nbsp;&nbsp;&nbsp;Configure in IDE...&nbsp;&nbsp;&nbsp;&nbsp;</html>";
      }
    } else {
      label = "<html>&nbsp;&nbsp;Configure manually...&nbsp;&nbsp;</html>";
    }
    switchButton.setText(label);
  }

  /**
   * True whenever mavenUsed is set; otherwise only for IDE.ECLIPSE, IDE.MYECLIPSE or
   * IDE.INTELLIJ_8, so IDE.OTHER or a null IDE gives false.
   */
  private boolean hasInsturctions() {
    if (wizardState.isMavenUsed()) {
      return true;
    }
    Item ide = wizardState.getIDE();
    return IDE.ECLIPSE.equals(ide) || IDE.MYECLIPSE.equals(ide) || IDE.INTELLIJ_8.equals(ide);
  }

  /**
   * Any failure, checked or not, is shown to the user instead of being thrown.
   */
  public void help() {
    try {
      DocUtil.openManual("app.html");
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
