/*
 * Shows one licensing sub-panel at a time in a CardLayout, chosen from the activation type the
 * user picked. The constructor builds all four sub-panels up front and registers each one under
 * its string key. They all share the same wizard state and master panel. setActivePanel maps the
 * type to a key, shows that card, then maps the key back to the panel object so it can reset that
 * panel's state. Both lookups must stay in step with the four keys.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.EvaluationPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.LicenseFilePanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.LicenseServerPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.MyJRebelPanel;
import com.talnolio.jrebel.conf.model.ActivationType;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class ChangingWrapperPanel extends JPanel {
	private CardLayout cardLayout;
	private final NavigationContext navigationContext;
	private final WizardState wizardState;
	private final WizardLaunchContext launch;
	
	/**
	 * Card keys. Each one is used in the constructor's add call and in both lookup methods below.
	 * A key missing from either lookup makes setActivePanel throw.
	 */
	public static final String LICENSE_FILE_PANEL = "licenseFilePanel";
	public static final String NEW_USER_PANEL = "newUserPanel";
	public static final String MYJREBEL_USER_PANEL = "myjrebelPanel";
	public static final String LICENSE_SERVER_USER_PANEL = "licenseServerPanel";
	
	/**
	 * Assigned by setActivePanel and null until its first call.
	 */
	private LicensingPanel currentPanel;
	private LicenseFilePanel licenseFilePanel;
	private EvaluationPanel newUserPanel;
	private MyJRebelPanel myjrebelPanel;
	private LicenseServerPanel licenseServerPanel;

	private LicensingMasterPanel licensingMasterPanel;
	private WizardConfig wizardConfig;
	
	public ChangingWrapperPanel(NavigationContext _navigationContext, WizardState _wizardState, WizardLaunchContext _launch, WizardConfig wconfig, LicensingMasterPanel masterPanel) {
		this.navigationContext = _navigationContext;
		this.wizardState = _wizardState;
		this.wizardConfig = wconfig;
		this.launch = _launch;
		this.licensingMasterPanel = masterPanel;
		cardLayout  = new CardLayout();
	
	    this.setLayout(cardLayout);
	    
	    licenseFilePanel = new LicenseFilePanel(wizardState, licensingMasterPanel);
	    add(licenseFilePanel, LICENSE_FILE_PANEL);
	    
	    newUserPanel = new EvaluationPanel(wizardState, licensingMasterPanel, navigationContext, launch);
	    add(newUserPanel, NEW_USER_PANEL);
	    
	    myjrebelPanel = new MyJRebelPanel(wizardState, licensingMasterPanel, navigationContext, wizardConfig);
	    add(myjrebelPanel, MYJREBEL_USER_PANEL);
	    
	    licenseServerPanel = new LicenseServerPanel(wizardState, licensingMasterPanel, navigationContext);
	    add(licenseServerPanel, LICENSE_SERVER_USER_PANEL);
	}
	
	/**
	 * Example: SELECTION_MYJREBEL gives "myjrebelPanel", that card is shown, and myjrebelPanel
	 * clears its feedback labels. A null type fails with a NullPointerException inside the lookup.
	 * An unmapped type throws RuntimeException before the card changes.
	 */
	public void setActivePanel(ActivationType activationType) {
		String panelId = getPanelIdForActivationType(activationType);
		cardLayout.show(this, panelId);
		currentPanel = getPanelForId(panelId);
		currentPanel.resetPanelState();
	}

	private LicensingPanel getPanelForId(String panelId) {
		if (panelId.equals(LICENSE_FILE_PANEL))
			return licenseFilePanel;
		if (panelId.equals(NEW_USER_PANEL))
			return newUserPanel;
		if (panelId.equals(MYJREBEL_USER_PANEL))
			return myjrebelPanel;
		if (panelId.equals(LICENSE_SERVER_USER_PANEL))
			return licenseServerPanel;
		// Reached only if a key returned by getPanelIdForActivationType has no match here.
		throw new RuntimeException("No such panel!!");
	}

	private String getPanelIdForActivationType(ActivationType activationType) {
		if (activationType.equals(ActivationType.SELECTION_LICENSE_FILE))
			return LICENSE_FILE_PANEL;
		if (activationType.equals(ActivationType.SELECTION_EVALUATION))
			return NEW_USER_PANEL;
		if (activationType.equals(ActivationType.SELECTION_MYJREBEL))
			return MYJREBEL_USER_PANEL;
		if (activationType.equals(ActivationType.SELECTION_LICENSE_SERVER))
			return LICENSE_SERVER_USER_PANEL;
		
		// Any activation type other than these four ends here, so a new type needs a new card and
		// both mappings.
		throw new RuntimeException("No such panel!!");
	}

}
