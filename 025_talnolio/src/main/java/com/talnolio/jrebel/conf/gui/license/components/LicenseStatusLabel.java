package com.talnolio.jrebel.conf.gui.license.components;

import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    Component that shows the status of license.
 *    License status might change over pages, so some of the updates to this component are done
 *  from outside of it, and it has functionality to track it and change itself accordingly.
 */
public class LicenseStatusLabel extends JLabel {

	private static final Logger log = LoggerFactory.getLogger(LicenseStatusLabel.class);
	
	private LicenseStatus licenseStatus;
	private WizardState wizardState;
	
	/**
	 *    Constructor; the label stays hidden until a valid license status is shown.
	 */
	public LicenseStatusLabel(final WizardState state) {
		this.wizardState = state;
		setText("");
		this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "License Status"));
		this.setVisible(false);
	}
	
	/**
	 * The label is shown only when the status reports a valid license. Any exception while
	 * building the message hides the label and is logged, not rethrown.
	 */
	public void updateStatusMessage() {
		try {
			// Stored in the field so toStringValidUntil can read it while the message is being
			// built.
			licenseStatus = wizardState.getLicenseStatus();
			if (licenseStatus.isLicenseValid()) {
        log.debug("[valid license]");

        if (licenseStatus.isLicenseFileLicensing()) {
          final String licenseFilePath = licenseStatus.getLicenseFilePath();
          if (licenseFilePath != null) {
            setStatusMessage("You have an existing valid license file at " + licenseFilePath
                    +toStringValidUntil()+". You can replace "
                    +"it with another license by following the instructions below."
            );
          } else {
            setStatusMessage("You have a valid JRebel license file installed"
                +toStringValidUntil()
                +". You can replace it with another license by following the instructions below."
            );
          }
        } else if (licenseStatus.isSubscriptionTokenLicensing()) {
            String productDescription  = PersistentPreferencesUtil.getProductDescription();
            String productDescriptionSentece = "";
            if (productDescription != null) {
              // The product sentence is added only when a description is stored in the
              // preferences.
              productDescriptionSentece = "<br/><br/>You are subscribed to product "+productDescription+". ";
            }
          setStatusMessage("You have a valid myJRebel token licensing set up"
                            +toStringValidUntil()
                            +". "+productDescriptionSentece
                            +"You can replace it with another license by following "
                            +"the instructions below."
          );
        } else {
          log.warn("LICENSING STATUS UNKNOWN; license query result: " + licenseStatus);
          this.setVisible(false);
        }
        this.setVisible(true);
      } else {
        this.setVisible(false);
      }
		} catch (Exception e) {
			log.warn("Exception:", e);
			this.setVisible(false);			
		}
	}
	
	public void setStatusMessage(final String status) {
		// The status is wrapped in html bold, so callers can embed tags such as the br used in the
		// token message.
		this.setText("<html><b>" + status + "</b></html>");
	}
	
	/**
	 *    Returns the " (valid until ...)" suffix, or an empty string if no
	 *  expiry date is known.
	 */
	private String toStringValidUntil() {
		// The field is null until updateStatusMessage first runs; until then there is no suffix.
		if(licenseStatus == null) return "";
		
		String validUntil = licenseStatus.getValidUntil();
		// Both the literal string "null" and an empty string count as no date. A value of X yields
		// " (valid until X)".
		if(validUntil != null && !"null".equals(validUntil) && !"".equals(validUntil)) {
			return " (valid until " + validUntil + ")";
		}
		return "";
	}
}
