/*
 * Shows a fixed page offering a free Scala license, with a link and a follow-up note. Activating
 * the link passes the event to the shared hyperlink handler, sets the activation hint to license
 * file and advances navigation to the License page. Unlike `NewUserPanel`, it reads no wizard
 * state, so its content is the same whatever the current license is.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ScalaUserPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Used only by the link listener, to set the hint and move to the next page.
   */
  private final NavigationContext navigationContext;

  public ScalaUserPanel(NavigationContext navigationContext) {
    this.navigationContext = navigationContext;
    initGUI();
  }

  private void initGUI() {
    // Same grid as the other activation panels: title in row 2, link pane in row 4, note in row 6,
    // each spanning columns 2 to 6.
    FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu");
    setLayout(thisLayout);

    JLabel title = new JLabel();
    title.setText("<html><h3>JRebel is FREE for Scala Developers</h3>But it can be used for reloading Scala classes only.</html>");
    add(title, new CellConstraints("2, 2, 5, 1, default, default"));

    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    licenseInfo.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkHandler.getInstance().hyperlinkUpdate(e);
        // Only a click moves the wizard on; other hyperlink events reach just the shared handler.
        if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
          // The license file hint matches the note below: the license arrives by e-mail as a file,
          // not as a pasted code.
          navigationContext.setActivationHint(LicensePanel.ActivationHint.LICENSE_FILE);
          navigationContext.next();
        }
      }
    });
    licenseInfo.addMouseListener(new PopupListener());
    licenseInfo
        .setText("<html>Go to <a href=\"http://sales.vendor.example/\">sales.vendor.example</a> to apply for Scala license." +
            " You will be e-mailed the license file.</html>");
    add(licenseInfo, new CellConstraints("2, 4, 5, 1, default, default"));

    JLabel infoLabel = new JLabel();
    // The note's promise holds only because the listener calls `next()` after setting the hint.
    infoLabel.setText("<html>After clicking the link you will be taken to the License page, where you can browse to the license file you received in e-mail.</html>");
    add(infoLabel, new CellConstraints("2, 6, 5, 1, default, default"));
  }

}
