/*
 * Builds the evaluation-registration page of the activation wizard. When the wizard state already
 * holds a valid license, the panel shows only an error message. Otherwise it shows a title, an
 * HTML link and a note. Activating the link passes the event to the shared hyperlink handler, sets
 * the activation hint to license code and advances navigation to the License page. The link's
 * source parameter comes from the IDE name in the launch context. The package-visible `setError`
 * and `getRegistrationSource` are also used by `RegistrationLinkListener`, and `setError` needs
 * `initGUI` to have created `errorLabel` first.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * @see LicensePanel
 */
public class NewUserPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Base registration address; `getEvalErl` appends the `?source=` query to it.
   */
  private static final String EVAL_REG_URL = "http://www.vendor.example/jrebel/offline-registration/";

  private final NavigationContext navigationContext;
  private final WizardLaunchContext launch;
  private final WizardState wizardState;

  private JLabel errorLabel;
  /**
   * Stays null when the image resource is missing or fails to load, in which case `setError` shows
   * the message without an icon.
   */
  private ImageIcon errorIcon;

  public NewUserPanel(WizardState wizardState, NavigationContext navigationContext, WizardLaunchContext launch) {
    this.wizardState = wizardState;
    this.navigationContext = navigationContext;
    this.launch = launch;
    initGUI();
  }

  private void initGUI() {
    // Content sits in columns 2, 4 and 6 and rows 2, 4 and 6, with gap columns and rows between;
    // each `CellConstraints` string reads column, row, column span, row span.
    FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu");
    setLayout(thisLayout);

    try {
      // `getResource` returns null for a missing image and any load exception is swallowed, so the
      // panel is still built, just without an icon.
      URL errorIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/errorstate.gif");
      if (errorIconUrl != null) {
        errorIcon = new ImageIcon(errorIconUrl, "Error");
      }
    } catch (Exception ignore) {}

    errorLabel = new JLabel();
    errorLabel.setText("");
    errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));
    errorLabel.setForeground(Color.RED);
    // Added in both branches, so `setError` always has a label to write to; it spans columns 2–4
    // of row 4, the same row the link pane uses.
    add(errorLabel, new CellConstraints("2, 4, 3, 1, default, default"));

    // In the licensed case no link is built, so navigation cannot be triggered from this page.
    if (wizardState.hasValidLicense()) {
      setError(true, "You cannot register for evaluation again because JRebel is already activated.");
    } else {
      JLabel title = new JLabel();
      title.setText("<html><h3>Register for evaluation</h3></html>");
      add(title, new CellConstraints("2, 2, 5, 1, default, default"));

      JEditorPane licenseInfo = new JEditorPane();
      licenseInfo.setContentType("text/html; charset=UTF-8");
      licenseInfo.setEditable(false);
      licenseInfo.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          HyperlinkHandler.getInstance().hyperlinkUpdate(e);
          // Only a click switches pages; hover enter and exit events go only to the handler.
          if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
            navigationContext.setActivationHint(LicensePanel.ActivationHint.LICENSE_CODE);
            navigationContext.next();
          }
        }
      });
      licenseInfo.addMouseListener(new PopupListener());
      // With no IDE name the href becomes `...offline-registration/?source=ConfigurationWizard`;
      // the name is appended unescaped here.
      licenseInfo.setText("<html>Go to <a href=\"" + getEvalErl() + "\">" +
        " JRebel website" + "</a> and register to acquire the trial license.</html>");
      add(licenseInfo, new CellConstraints("2, 4, 5, 1, default, default"));

      JLabel infoLabel = new JLabel();
      infoLabel.setText("<html>After clicking the link above you will be taken to the License page, where you can paste your license code from the website.</html>");
      add(infoLabel, new CellConstraints("2, 6, 5, 1, default, default"));
    }
  }

  private String getEvalErl() {
    return EVAL_REG_URL + "?source=" + getRegistrationSource();
  }

  String getRegistrationSource() {
    // An IDE name `Foo` gives `ConfigurationWizard-Foo`; a null name gives the bare
    // `ConfigurationWizard`.
    if (launch.getIdeName() != null) {
      return "ConfigurationWizard-" + launch.getIdeName();
    }
    return "ConfigurationWizard";
  }

  /**
   * Shows or clears the error message.
   */
  void setError(boolean error, String message) {
    // Passing false clears both icon and text and ignores the message.
    if (error) {
      errorLabel.setIcon(errorIcon);
      errorLabel.setText(message);
    } else {
      errorLabel.setIcon(null);
      errorLabel.setText("");
    }
  }

}
