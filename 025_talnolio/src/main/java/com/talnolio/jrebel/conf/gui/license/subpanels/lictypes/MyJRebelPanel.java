/*
 * Lets the user activate by pasting an authentication token, which is sent to the server whose
 * host and port come from the wizard configuration. The instruction link points to the same
 * address. On Activate, the token text is sent and the reply's signature is checked, then its
 * status. On success the token is saved, subscription token preferences are reset, and a valid
 * license file currently in use is renamed. Results appear in two hidden labels, which
 * resetPanelState clears whenever the wrapper switches to this card.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels.lictypes;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.IconStore;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;
import com.talnolio.myjrebel.client.HttpService;
import com.talnolio.myjrebel.client.VerifyAuthenticationTokenEnvelop;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.prefs.BackingStoreException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel for activating JRebel with a myJRebel authentication token.
 */
public class MyJRebelPanel extends JPanel implements LicensingPanel {

    private static final Logger log = LoggerFactory.getLogger(MyJRebelPanel.class);

	private static final long serialVersionUID = 1L;
	
	private final NavigationContext navigationContext;
	private final WizardState wizardState;
	private LicensingMasterPanel licensingMasterPanel;
	private WizardConfig wizardConfig;
	
	private JEditorPane authenticationTokenField;
	private JLabel feedbackLabel;
	private JLabel feedbackLabelFileHiding;
	private JPanel authenticationTokenPanel;
	
	/**
	 * Created once in the constructor. It reads host and port from wizardConfig, so that field
	 * must be assigned first.
	 */
	private HttpService httpService;
	
	public MyJRebelPanel(WizardState wstate, LicensingMasterPanel masterPanel, NavigationContext navigationContext, WizardConfig wconfig) {
		this.navigationContext = navigationContext;
		this.wizardState = wstate;
		this.licensingMasterPanel = masterPanel;
		this.wizardConfig = wconfig;

		String host = wizardConfig.getHostname();
		int port = wizardConfig.getPort();
		httpService = new HttpService(host, port);
		initGUI();
	}

	/**
	 * JGoodies FormLayout with four columns: preferred width, a 4dlu gap, preferred width, and a
	 * growing fill column. It has eleven rows; odd rows are spacers. A constraint such as "1, 4,
	 * 4, 1" places a component at column 1, row 4, spanning four columns and one row. The two
	 * buttons share row 6 in columns 1 and 3.
	 */
	private void initGUI() {
		{
			FormLayout thisLayout = new FormLayout(
					"pref, 4dlu, pref, fill:pref:grow",
					"2dlu, pref, 2dlu, pref, 2dlu, pref, 8dlu, pref, 2dlu, pref, 5dlu");
			this.setLayout(thisLayout);

			JEditorPane licenseInfo = getInstructionsLabel();
			this.add(licenseInfo, new CellConstraints("1, 2, 4, 1, default, default"));

			authenticationTokenPanel = initializeAuthenticationTokenPanel();
			this.add(authenticationTokenPanel, new CellConstraints("1, 4, 4, 1, default, default"));

			this.add(getSubmitButton(), "1, 6, 1, 1, default, default");
			this.add(getPasteButton(), "3, 6, 1, 1, default, default");
			
			feedbackLabel = new JLabel(); 
			this.add(feedbackLabel, new CellConstraints("1, 8, 4, 1, default, default"));
			feedbackLabel.setVisible(false); // initially invisible
			
			feedbackLabelFileHiding = new JLabel(); 
			this.add(feedbackLabelFileHiding, new CellConstraints("1, 10, 4, 1, default, default"));
			feedbackLabelFileHiding.setVisible(false); // initially invisible	
		}
	}

	/**
	 * @return the "paste this" button that pastes the clipboard content 
	 * from the system clipboard into the text area
	 */
	private JButton getPasteButton() {
		final JButton pasteCodeButton = new JButton(IconStore.pasteIcon);
		pasteCodeButton.setText("Paste from Clipboard");
		pasteCodeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// A null result or non-string content leaves the field unchanged. An
				// UnsupportedFlavorException or IOException from getTransferData is swallowed too,
				// so the button then does nothing.
				Transferable transf = clipboard.getContents(null);
				if (transf != null && transf.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String data = (String) transf.getTransferData(DataFlavor.stringFlavor);
						authenticationTokenField.setText(data);
					}
					catch (Exception e1) {
						// intentionally ignored
					}
				}
			}
		});
		return pasteCodeButton;
	}

	private JEditorPane getInstructionsLabel() {
		final JEditorPane licenseInfo = new JEditorPane();
		licenseInfo.setContentType("text/html; charset=UTF-8");
		licenseInfo.setEditable(false);
		licenseInfo.addMouseListener(new PopupListener());
		licenseInfo.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				HyperlinkHandler.getInstance().hyperlinkUpdate(e);
			}
		});

		String host = wizardConfig.getHostname();
		int port = wizardConfig.getPort();
		String humanReadableShortUrl;
		String fullUrl;
		// 443 is the HTTPS default port, so it is left out of both the link and the shown text.
		// For example, host h with port 8443 shows "h:8443", while port 443 shows just "h".
		if (port != 443) {
			humanReadableShortUrl = host + ":" + port;
			fullUrl = "https://" + host + ":" + port;
		} else {
			humanReadableShortUrl = host;
			fullUrl = "https://" + host;
		}
		licenseInfo.setText("<html>Go to <a href=\"" + fullUrl + "\">" + humanReadableShortUrl + "</a> and subscribe. Copy-paste " +
				"your authentication code from server to the textarea below and click \"Activate\". </html>");
		return licenseInfo;
	}

	private JButton getSubmitButton() {
		final JButton submitButton = new JButton();
		submitButton.setText("Activate");
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleFormSubmit(e);
			}
		});
		return submitButton;
	}

	private JPanel initializeAuthenticationTokenPanel() {
		JPanel authPanel = new JPanel();
		FormLayout licenseComponentsPanelLayout = new FormLayout("fill:pref:grow",
				"5dlu, pref, 5dlu, fill:pref:grow, 5dlu");
		authPanel.setLayout(licenseComponentsPanelLayout);
	
		JLabel authenticationTokenLabel = new JLabel();
		authenticationTokenLabel.setText("Authentication token from myJRebel:");
		authPanel.add(authenticationTokenLabel, new CellConstraints("1, 2, 1, 1, default, default"));
	
		authenticationTokenField = new JEditorPane();
		authenticationTokenField.setContentType("text/plain; charset=UTF-8");
		authenticationTokenField.setEditable(true);
		authenticationTokenField.setPreferredSize(new Dimension(400, 100));
		authenticationTokenField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		authPanel.add(authenticationTokenField, new CellConstraints("1, 4, 1, 1, default, default"));
		return authPanel;
	}

	/**
	 * Handle clicking on "Activate" button
	 */
	protected void handleFormSubmit(ActionEvent e) {
		// get text
		String authenticationTokenBase64 = authenticationTokenField.getText();
		
		// make http request to server
		VerifyAuthenticationTokenEnvelop response = httpService.verifyAuthenticationToken(authenticationTokenBase64);
		// A null envelope counts as no usable reply. The token text is sent as typed, with no
		// trimming and no empty check.
		if (response == null) {
			// something else went bad (server down etc)
			showFeedback(redFont("Failed to connect to myJRebel server!"));
		} else {
			// The signature is checked before the status, so a success status with a bad signature
			// saves nothing.
			if (response.validateSignature()) {
				if (response.isStatusSuccess()) {
					try {
						// save in persistent storage
						response.saveAuthenticationToken();
						// Runs only after the token is saved. A BackingStoreException from either
						// step skips the success text and shows the storage message instead.
						afterAuthenticationTokenReceived();
						// give feedback
						String productName = response.getProductDescription();
						String productSentence = "";
						// Example: the description "Pro" appends " You are subscribed to Pro."; a
						// null description leaves only the first sentence.
						if (productName != null) {
							productSentence = " You are subscribed to " + productName + ".";
						}
						showFeedback(greenFont("JRebel activated successfully." + productSentence));
					} catch (BackingStoreException e1) {
						log.error("Error while storing authentication token info in the Java Persistence API backing store: ", e1);
						// Not wrapped in redFont, so it shows in the label's default style.
						showFeedback("Authentication token could not be saved to local java preferences!");
					}
				} else {
					showFeedback(redFont("Unable to activate. Please check whether the authentication token is exactly the same as on the activation page."));
				}
			} else {
				// Envelop invalid (signature bad)
				showFeedback(redFont("Response received, but server signature invalid! Something was hacked?"));
			}
		}
		// in any case, refresh the license status
		wizardState.renewLicenseStatus();
	}

	/**
	 * Acts only when the stored status says the license is valid and file-based. That status is
	 * the one read before handleFormSubmit's closing renewLicenseStatus call. A missing file is
	 * skipped with no feedback.
	 */
	protected void renameExistingLicenseFile() {
		LicenseStatus status = wizardState.getLicenseStatus();
		if (status.isLicenseValid() && status.isLicenseFileLicensing()) {
			String path = status.getLicenseFilePath();
			log.info("JRebel reports that its current licensing is using license file at {}. This file looks to be on the way for subscription token licensing, trying to rename it ..", 
					new Object[] { path });
			File licenseFile = new File(path);

			if (licenseFile.exists()) {
				// Example: dir/license.lic becomes dir/license.lic.backup. File.renameTo reports
				// failure by returning false rather than by throwing.
				String backupFilePath = path + ".backup";
				File backupFile = new File(backupFilePath);
				boolean succeeded = licenseFile.renameTo(backupFile);
				if (succeeded) {
					log.info("Successfully renamed old license file from {} -> {}", new Object[] { path, backupFilePath} );
					showFeedbackFileRenaming("<html>Your existing license file at " + path + " was renamed to " + backupFilePath +
							" in order to enable myJRebel subscription token licensing take effect.</html>");
				} else {
					log.warn("FAILED to rename old license file!! (tried renaming {} -> {})", new Object[] { path, backupFilePath });
					showFeedbackFileRenaming("<html><font color='red'><b>In order for the myJRebel subscription-based licensing to take effect, your existing license file at " + 
							path + " needs to be hidden from JRebel agent. I tried renaming " + 
							"it but somehow failed.. could you please do it manually?</b></font></html>");
				}
			}
		}
	}

	/**
	 * Logs each message, markup included, and replaces whatever the single shared label showed
	 * before.
	 */
	private void showFeedback(String feedbackText) {
		log.info("Showing feedback to user: " + feedbackText);
		feedbackLabel.setText(feedbackText);
		feedbackLabel.setVisible(true);
	}
	
	/**
	 * A separate label, so the rename notice stays visible beside the activation result.
	 */
	private void showFeedbackFileRenaming(String feedbackText) {
		feedbackLabelFileHiding.setText(feedbackText);
		feedbackLabelFileHiding.setVisible(true);
	}
	
	/**
	 * Called only from the success path of handleFormSubmit. The rename step runs only if the
	 * preferences reset did not throw.
	 */
	private void afterAuthenticationTokenReceived() throws BackingStoreException {
		// make sure that license-file based licensing no longer takes
		// precedence: move an existing license file out of the way
		PersistentPreferencesUtil.resetSubscriptionTokenData();
		renameExistingLicenseFile();
	
	}

	/**
	 * The <html> wrapper makes the JLabel render markup. Red text is also bold; green text is not.
	 */
	private static String redFont(String message) {
		return "<html><b><font color='red'>" + message + "</font></b></html>";
	}
	
	private static String greenFont(String message) {
		return "<html><font color='green'>" + message + "</font></html>";
	}

	/**
	 * Clears and hides the feedback labels.
	 */
	public void resetPanelState() {
		// Only the labels are cleared; the token text stays in the field.
		feedbackLabel.setText("");
		feedbackLabel.setVisible(false);
		
		feedbackLabelFileHiding.setText("");
		feedbackLabelFileHiding.setVisible(false);
	}

	private static void open(URI uri) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) { /* ignore */
			}
		}

	}

}
