/*
 * Shows a fixed page offering a free non-commercial license, with a link and a follow-up note.
 * Activating the link passes the event to the shared hyperlink handler, sets the activation hint
 * to license code and advances navigation to the License page. It reads no wizard state, so its
 * content never changes with the current license.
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

public class SocialUserPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Used only inside the link listener, for setting the hint and advancing.
   */
  private final NavigationContext navigationContext;

  public SocialUserPanel(NavigationContext navigationContext) {
    this.navigationContext = navigationContext;
    initGUI();
  }

  private void initGUI() {
    // Same grid as the sibling panels: rows 2, 4 and 6 hold title, link pane and note, each
    // spanning columns 2 to 6.
    FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu");
    setLayout(thisLayout);

    JLabel title = new JLabel();
    title.setText("<html><h3>JRebel Social is FREE for non-commercial use</h3></html>");
    add(title, new CellConstraints("2, 2, 5, 1, default, default"));

    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    licenseInfo.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkHandler.getInstance().hyperlinkUpdate(e);
        // Only a click advances; entered and exited events go only to the shared handler.
        if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
          // Code hint, because the note tells the user to paste a license code from the site.
          navigationContext.setActivationHint(LicensePanel.ActivationHint.LICENSE_CODE);
          navigationContext.next();
        }
      }
    });
    licenseInfo.addMouseListener(new PopupListener());
    licenseInfo
        .setText("<html>Go to <a href=\"https://social.vendor.example/\">social.vendor.example</a> and register with your Facebook or Twitter account" +
            " to get a free license for non-commercial use.</html>");
    add(licenseInfo, new CellConstraints("2, 4, 5, 1, default, default"));

    JLabel infoLabel = new JLabel();
    // This wording relies on the listener above both setting the hint and calling `next()`.
    infoLabel.setText("<html>After clicking the link you will be taken to the License page, where you can paste your license code from social.vendor.example</html>");
    add(infoLabel, new CellConstraints("2, 6, 5, 1, default, default"));
  }

}
