/*
 * Shows the result of a license check in a panel: a large header and an HTML message chosen from
 * the licensing status, with the action buttons set to match. The constructor picks the texts once
 * from the status and from the change tracker. updateButtons later sets up the shared button
 * manager with buy, contact-support, enter-license or close actions. The header starts green from
 * initComponents; the expired and error branches switch it to the default label colour.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Captures the quoted text, so "Email address 'abc' has already been used" yields abc as group
   * 1.
   */
  private final static Pattern p = Pattern.compile("Email address '(.*)' has already been used");

  private final LicensingStatus licensingStatus;

  private final LicenseChangeTracker licenseTracker;

  private final ActionListener enterLicenseListener;

  public JRebelLicenseConfirmationPanel(@NotNull LicensingStatus licensingStatus, ActivationPanelButtonManager buttonManager,
                                        LicenseChangeTracker licenseTracker, ActionListener enterLicenseListener) {
    super(buttonManager);
    setName(this.getClass().getSimpleName());
    initComponents();
    this.licensingStatus = licensingStatus;
    this.licenseTracker = licenseTracker;
    this.enterLicenseListener = enterLicenseListener;
    final String header;
    // The checks run in order: valid trial, valid paid license, expired trial, expired paid
    // license, and then any other status, which is handled as an error.
    if (LicenseUtils.isValidTrial(licensingStatus)) {
      header = "JRebel activated";
      labelHeader.setText(header);
      // A trial activated just now gets a confirmation; a trial that was already active instead
      // asks whether the user wants to change license.
      if (licenseTracker.isTrialActivated()) {
        labelMessage.setText(Messages.wrapHtml(Messages.getTrialActivatedMessage(licensingStatus), false));
      } else {
        String message = Messages.getTrialActiveMessage(licensingStatus) + "\n\n<b>Do you want to change your license?</b>";
        labelMessage.setText(Messages.wrapHtml(message, true));
      }
    } else if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      header = "JRebel activated";
      labelHeader.setText(header);
      labelMessage.setText(Messages.wrapHtml(Messages.getLicenseActivatedMessage(licensingStatus), false));
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      header = "JRebel Trial has ended";
      labelHeader.setText(header);
      // Expired and error headers drop the green colour set in initComponents.
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      labelMessage.setText(Messages.wrapHtml(Messages.getTrialExpiredMessage(licensingStatus), false));
    } else if (LicenseUtils.isExpiredNonTrial(licensingStatus)) {
      header = "JRebel has expired";
      labelHeader.setText(header);
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      labelMessage.setText(Messages.wrapHtml(Messages.getLicenseExpiredMessage(licensingStatus), false));
    } else {
      header = "JRebel Trial has ended";
      labelHeader.setText(header);
      labelHeader.setForeground(SwingUtils.getDefaultJLabelTextColor());
      Matcher m = p.matcher(licensingStatus.errorMessage.getText());
      // The email-in-use text is shown only when the error carries status -4 and the pattern also
      // matches. Otherwise the raw error is shown, or "Error reading license" when it is blank.
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4") && m.find()) {
        labelMessage.setText(Messages.wrapHtml(Messages.getEmailAlreadyUsedMessage(m.group(1)), false));
      } else {
        labelMessage.setText(Messages.wrapHtml(licensingStatus.errorMessage.isBlank()? "Error reading license": licensingStatus.errorMessage.getText(), false));
      }
    }
  }

	@Override
  protected JLabel getMessageLabel() {
	  return labelMessage;
  }

  // <editor-fold defaultstate="collapsed" desc="Generated
  // Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    labelHeader = new JLabel();
    labelMessage = new JLabel();
    setMaximumSize(new Dimension(556, 339));

    // Font style 1 is Font.BOLD.
    labelHeader.setFont(new Font("Arial", 1, 32));
    labelHeader.setForeground(new Color(143, 185, 30));
    labelHeader.setHorizontalAlignment(SwingConstants.LEFT);
    labelHeader.setText("JRebel Activated");
    labelHeader.setName("jrebel.activation.jrebel.activated");

    labelMessage
        .setText("<html><body>Your JRebel Trial ends at <br>We have sent you a confirmation at </body></html>");
    labelMessage.setVerticalAlignment(SwingConstants.TOP);
    // Fixed minimum, maximum and preferred sizes pin the message area to 445x220, so longer HTML
    // wraps inside it instead of widening the panel.
    labelMessage.setMaximumSize(new Dimension(445, 220));
    labelMessage.setMinimumSize(new Dimension(445, 220));
    labelMessage.setName("jrebel.activation.jrebe.activated.text");
    labelMessage.setPreferredSize(new Dimension(445, 220));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addGap(27, 27, 27)
            .addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(labelHeader)
                .addComponent(labelMessage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addGap(21, 21, 21).addComponent(labelHeader).addGap(18, 18, 18)
            .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE).addContainerGap()));
  }// </editor-fold>//GEN-END:initComponents

  @Override
  protected void updateButtons() {
    // Reset first, so that buttons set up for an earlier state do not carry over; a valid paid
    // license then keeps that reset state.
    buttonManager.reset();
    if (LicenseUtils.isValidNonTrial(licensingStatus)) {
      return;
    } else if (licenseTracker.isTrialActivated()) {
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.BUY_LICENSE, buyALicenseAction);
    } else if (LicenseUtils.isExpiredTrial(licensingStatus)) {
      // For an expired trial the primary button opens the extend-trial link, the close button is
      // removed and the secondary button leads to license entry.
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.CONTACT_SUPPORT, extendMyTrialAction);
      buttonManager.closeButton.clear();
      buttonManager.secondaryButton.configure(ActivationPanelButton.Content.ENTER_LICENSE, enterLicenseListener);
    } else {
      // Covers a valid trial that was already active, an expired paid license and the error case:
      // buy plus close.
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.BUY_LICENSE, buyALicenseAction);
      buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, buttonManager.getCloseListener());
    }
  }

  private final AbstractAction extendMyTrialAction = new AbstractAction() {
    private static final long serialVersionUID = -5644390861803492172L;

    @Override
    public void actionPerformed(ActionEvent e) {
      buttonExtendTrialActionPerformed(e);
    }
  };

  private final AbstractAction buyALicenseAction = new AbstractAction() {
    private static final long serialVersionUID = -5644390861803492172L;

    @Override
    public void actionPerformed(ActionEvent e) {
      buttonBuyALicense(e);
    }
  };

  // Variables declaration - do not modify//GEN-BEGIN:variables
  protected JLabel labelHeader;

  protected JLabel labelMessage;

  // End of variables declaration//GEN-END:variables

  private void buttonExtendTrialActionPerformed(ActionEvent evt) {
    // Both links are built from the current licensing status.
    WebLink.browse(WebLink.getJrebelExtendTrialLink(licensingStatus));
  }

  private void buttonBuyALicense(ActionEvent evt) {
    WebLink.browse(WebLink.getJrebelBuyALicenseLink(licensingStatus));
  }

  @Override
  public void setFormEnabled(boolean state) {
    // Only the primary and secondary buttons are toggled; the close button stays as it is.
    buttonManager.primaryButton.setEnabled(state);
    buttonManager.secondaryButton.setEnabled(state);
  }

}
