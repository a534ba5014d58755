/*
 * Builds the license page of the wizard: a title, a licensing-type line, a status box, and a
 * wrapper panel that swaps in the subpanel for the current activation type. Everything shown is
 * read from the shared WizardState. beforeRender refreshes the type line, the status box and the
 * active subpanel, and a state listener refreshes the status box whenever the license status
 * changes.
 */
package com.talnolio.jrebel.conf.gui.license;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.Validatable;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.license.components.LicenseStatusLabel;
import com.talnolio.jrebel.conf.gui.license.subpanels.ChangingWrapperPanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.model.ActivationType;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.DocUtil;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    Panel where the various licensing options can be chosen.
 */
public class LicensingMasterPanel extends JPanel implements Helper, Validatable {
	
	private static final Logger log = LoggerFactory.getLogger(LicensingMasterPanel.class);

	private final WizardState wizardState;
  private final WizardConfig wizardConfig;

	/*
	 *  Right next to the title.
	 */
	
	private JLabel licensingTypeLabel;
	/**
	 *  e.g. "You have a valid JRebel license at ..."
	 */
	private LicenseStatusLabel licenseStatusBox;
	
	/**
	 * Created in the constructor before initGUI, because initGUI adds it and the closing
	 * beforeRender call switches its active subpanel.
	 */
	private ChangingWrapperPanel wrapperPanel;
	
	private static final long serialVersionUID = 1L;	
	
	/*
	 *  Debug flags.
	 */	
	public static final boolean debugGuiLayout = false;
	
	/**
	 *  Constructor. Builds the UI and listens for license status changes.
	 */
	public LicensingMasterPanel(final NavigationContext _navigationContext, final WizardState wstate, final WizardConfig wconfig, WizardLaunchContext _launch) {
		this.wizardState = wstate;
    this.wizardConfig = wconfig;
		wrapperPanel = new ChangingWrapperPanel(_navigationContext, this.wizardState, _launch, wizardConfig, this);
		initGUI();		
		
		// Registered after initGUI so licenseStatusBox already exists when the first status change
		// arrives.
		final WizardStateAdapter listener = new WizardStateAdapter() {
			@Override
			public void licenseStatusChanged(LicenseStatus licenseStatus) {
				LicensingMasterPanel.this.updateLicensingStatus(licenseStatus);
			}
		};
		this.wizardState.addListener(listener);
	}
	
	private void initGUI() {
		// Content sits in the 700px middle column. Rows 2, 4, 6 and 8 hold the title, type line,
		// status box and wrapper, and row 9 grows to take the leftover height.
		FormLayout thisLayout = new FormLayout(
				"10dlu, 700px, 2dlu",
				"2dlu, pref, 2dlu, pref, 12dlu, pref, 10dlu, pref, fill:pref:grow, 2dlu");		
		
		setLayout(thisLayout);
		
		JLabel title = new JLabel();
		title.setText("<html><h2>License</h2></html>");
		add(title, new CellConstraints("2, 2, 1, 1, default, default"));
		
		licensingTypeLabel = new JLabel();
		add(licensingTypeLabel, new CellConstraints("2, 4, 1, 1, default, default"));
		licensingTypeLabel.setText("<html><b>Licensing type:</b> [unknown]</html>");
		
		licenseStatusBox = new LicenseStatusLabel(this.wizardState);
    add(licenseStatusBox, new CellConstraints("2, 6, 1, 1, default, default"));		
        
    add(this.wrapperPanel, new CellConstraints("2, 8, 1, 1, default, default"));
    
    beforeRender();
	}
	
	/**
	 *    If more refined validation is required, this must be overriden.
	 */
	public boolean validateFields() {
		// Always true: the page has no fields of its own to check.
		return true;
	}
    
    /**
     * Called at the end of initGUI and public, so the page can be refreshed from WizardState again
     * after the state changes.
     */
    public void beforeRender() {
    	final ActivationType activationType = wizardState.getActivationType();

    	updateLicensingTypeLabelText(activationType);
    	licenseStatusBox.updateStatusMessage();
    	this.wrapperPanel.setActivePanel(activationType);
	}
    
	private void updateLicensingTypeLabelText(final ActivationType newActivationType) {
		licensingTypeLabel.setText("<html><b>Licensing type:</b> " + newActivationType.getFriendlyName() + "</html>");
	}
    
    public void help() {
    	try {
			// Failures from opening the manual are reported through ErrorUtil with this panel as
			// the parent instead of propagating.
			DocUtil.openManual("index.html");
		} catch (Exception e) {
			ErrorUtil.showError(LicensingMasterPanel.this, e);
		}
    }
	
    public void updateLicensingStatus(final LicenseStatus licenseStatus) {
    	// The passed status is not used; the box reads the current status from WizardState itself.
    	licenseStatusBox.updateStatusMessage();
    }
}
