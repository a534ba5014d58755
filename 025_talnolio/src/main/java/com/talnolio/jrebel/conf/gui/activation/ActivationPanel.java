/*
 * Swing wizard page that lets the user pick one of five activation routes with radio buttons and
 * shows a matching sub-panel below them. The five buttons share a ButtonGroup and all report to
 * this panel's actionPerformed. That method swaps the visible card in a CardLayout and records the
 * shown card in currentPanel. Choosing the existing-license option shows the blank card and
 * advances the wizard at once through the NavigationContext. validateFields defers to whichever
 * card is current, so the page's validity depends on the last selection.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.Validatable;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ActivationPanel extends JPanel implements ActionListener, Helper, Validatable {

	private static final long serialVersionUID = 1L;

	private final NavigationContext navigationContext;

	private final WizardState wizardState;

	private final WizardLaunchContext launch;

	private JRadioButton existingUser;

	private JRadioButton newUser;

	private JRadioButton socialUser;

	private JRadioButton scalaUser;

	private JRadioButton licenseServerUser;

	private EmptyPanel emptyPanel;

	private NewUserPanel newUserPanel;

	private SocialUserPanel socialUserPanel;

	private ScalaUserPanel scalaUserPanel;

	private LicenseServerPanel licenseServerPanel;

	/**
	 * Last radio button handled by actionPerformed; it starts null so the first click on any
	 * button is always processed.
	 */
	private JRadioButton activeSelection = null;

	private JPanel cardPanel;

	private CardLayout cardLayout;

	/**
	 * Card currently shown; it stays null until a button is clicked, and validateFields treats
	 * that as valid.
	 */
	private JPanel currentPanel;

	public ActivationPanel(NavigationContext navigationContext, WizardState wizardState, WizardLaunchContext launch) {
		this.navigationContext = navigationContext;
		this.wizardState = wizardState;
		this.launch = launch;
		initGUI();
	}

	/**
	 * The FormLayout has seven columns, and every widget here sits at column 2 spanning five
	 * columns, so the 5dlu columns 1 and 7 act as outer margins. Odd-numbered rows are spacers,
	 * which is why widgets go on rows 2, 4, 6 and so on.
	 */
	private void initGUI() {
		// {{ Init panel
		FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
			"2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, pref"
		);
		setLayout(thisLayout);
		JLabel title = new JLabel();
		title.setText("<html><h2>Activate JRebel</h2></html>");
		add(title, new CellConstraints("2, 2, 5, 1, default, default"));
		// }}

		existingUser = new JRadioButton("<html>I <b>already have a JRebel license</b> key (skip to next page)</html>");
		newUser = new JRadioButton("<html>I'm a <b>new user</b> and need an <b>evaluation license</b></html>");
		socialUser = new JRadioButton("<html>I want to use <b>JRebel Social</b> (FREE for non-commercial use)</html>");
		scalaUser = new JRadioButton("<html>I want to use JRebel <b>only for reloading Scala</b> classes</html>");
		licenseServerUser = new JRadioButton("<html>Our team uses the <b>license server</b></html>");
		// Grouping makes the five choices mutually exclusive: selecting one deselects the previous
		// one.
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(existingUser);
		radioGroup.add(newUser);
		radioGroup.add(socialUser);
		radioGroup.add(scalaUser);
		radioGroup.add(licenseServerUser);
		add(existingUser, new CellConstraints("2, 4, 5, 1, default, default"));
		add(newUser, new CellConstraints("2, 6, 5, 1, default, default"));
		add(socialUser, new CellConstraints("2, 8, 5, 1, default, default"));
		add(scalaUser, new CellConstraints("2, 10, 5, 1, default, default"));
		add(licenseServerUser, new CellConstraints("2, 12, 5, 1, default, default"));
		existingUser.addActionListener(this);
		newUser.addActionListener(this);
		socialUser.addActionListener(this);
		scalaUser.addActionListener(this);
		licenseServerUser.addActionListener(this);

		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		// Cards are named by insertion order as strings, so the empty card is "0" and the license
		// server card is "4". actionPerformed shows cards by these literal names, so adding or
		// reordering cards here needs matching changes there.
		int index = 0;
		emptyPanel = new EmptyPanel();
		cardPanel.add(emptyPanel, String.valueOf(index++));
		newUserPanel = new NewUserPanel(wizardState, navigationContext, launch);
		cardPanel.add(newUserPanel, String.valueOf(index++));
		socialUserPanel = new SocialUserPanel(navigationContext);
		cardPanel.add(socialUserPanel, String.valueOf(index++));
		scalaUserPanel = new ScalaUserPanel(navigationContext);
		cardPanel.add(scalaUserPanel, String.valueOf(index++));
		licenseServerPanel = new LicenseServerPanel(navigationContext);
		cardPanel.add(licenseServerPanel, String.valueOf(index++));
		add(cardPanel, new CellConstraints("2, 14, 5, 1, default, default"));
    }

	/**
	 * Maps the clicked radio button to its card by identity; each button is a distinct object, so
	 * at most one branch runs.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JRadioButton) {
			JRadioButton button = (JRadioButton) e.getSource();
			// A repeated click on the already active button is ignored, so the existing-license
			// choice calls next() only once until another choice is made.
			if (activeSelection == button) {
				return;
			}
			activeSelection = button;
			// Existing license holders need no sub-panel, so the blank card is shown and the
			// wizard moves on straight away.
			if (existingUser == button) {
				cardLayout.show(cardPanel, "0");
				currentPanel = emptyPanel;
				navigationContext.next();
			}
			if (newUser == button) {
				cardLayout.show(cardPanel, "1");
				currentPanel = newUserPanel;
			}
			if (socialUser == button) {
				cardLayout.show(cardPanel, "2");
				currentPanel = socialUserPanel;
			}
			if (scalaUser == button) {
				cardLayout.show(cardPanel, "3");
				currentPanel = scalaUserPanel;
			}
			if (licenseServerUser == button) {
				cardLayout.show(cardPanel, "4");
				currentPanel = licenseServerPanel;
			}
		}
	}

	public void help() {
		try {
			DocUtil.openManual("index.html");
		} catch (Exception e) {
			ErrorUtil.showError(this, e);
		}
	}

	/**
	 * With no selection yet, or a card that does not implement Validatable, the page counts as
	 * valid.
	 */
	public boolean validateFields() {
		if (currentPanel instanceof Validatable) {
			return ((Validatable) currentPanel).validateFields();
		} else {
			return true;
		}
	}

}
