/*
 * Informational card that only shows a heading telling the user to get a client license file from
 * an administrator and then click Next.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.gui.NavigationContext;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LicenseServerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final NavigationContext navigationContext;

	public LicenseServerPanel(NavigationContext navigationContext) {
		this.navigationContext = navigationContext;
		initGUI();
	}

	/**
	 * One title label placed at column 2 spanning five columns, with margin columns and spacer
	 * rows around it.
	 */
	private void initGUI() {
		// {{ Init panel
		FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu");
		setLayout(thisLayout);
		JLabel title = new JLabel();
		title.setText("<html><h3>License Server</h3>Please contact your administrator to acquire a client.lic file, then click Next.</html>");
		add(title, new CellConstraints("2, 2, 5, 1, default, default"));
		// }}

	}

}
