/*
 * Wizard page where the user supplies a license either as a file or as a pasted text code, with a
 * status label that follows WizardState's valid-license flag. The constructor builds the widgets
 * and then registers a WizardStateAdapter that rewrites the status label on each
 * licenseStatusChanged callback; it calls the adapter once first so the label starts out right.
 * Three paths check a license through LicenseUtil. The Browse dialog checks a chosen file and
 * stores it in wizardState.licenseFile(), and the verify button checks the default home location.
 * Each edit of the code box decodes it as Base64, checks it through a temporary file and saves it
 * when valid. activationHint lets callers preset the status label and focus for a given route.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.Validatable;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingOptionUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.DocUtil;
import com.talnolio.jrebel.conf.util.LicenseUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.commons.codec.binary.Base64;

public class LicensePanel extends JPanel implements ActionListener, Helper, Validatable {


	private static final long serialVersionUID = 1L;

	private final WizardState wizardState;

	private JButton licenseFileBrowseButton;

	/**
	 * Editable plain-text box for a Base64 license code; every insert or removal re-validates its
	 * whole content.
	 */
	private JEditorPane licenseCode;

	/**
	 * Result line for the code box; it is cleared when the box is emptied.
	 */
	private JLabel licenseCodeMessage;

	private JTextField licenseFileField;

	/**
	 * Titled status box that is overwritten by the WizardState listener, the verify button, the
	 * code box, Browse and activationHint alike.
	 */
	private JLabel activatedLabel;

	/**
	 * Icon fields stay null when their resource is missing; labels and buttons given a null icon
	 * show text only.
	 */
	private ImageIcon activatedIcon;

	private ImageIcon pasteIcon;

	private ImageIcon errorIcon;

	private JLabel licenseFileMessage;

	private ImageIcon doneIcon;

	private ImageIcon warnIcon;

	private ImageIcon infoIcon;

	/**
	 * Activation routes a caller can request through activationHint.
	 */
	public static enum ActivationHint {
	    LICENSE_FILE,
	    LICENSE_CODE,
	    AUTOMATIC,
	    EMAIL;

        /**
         * Static, so one value is shared by every panel instance; the AUTOMATIC hint reads it to
         * name the folder the license was saved in, and falls back to the default location
         * description while it is null.
         */
        public static File savedLicenseFile = null;
	};

	public LicensePanel(WizardState wizardState) {
		this.wizardState = wizardState;
		initGUI();
		// The listener touches only the status label; invoking it directly before registering
		// makes the label correct before any state change arrives.
		WizardStateAdapter listener = new WizardStateAdapter() {
			public void licenseStatusChanged(boolean hasValidLicense) {
				if (hasValidLicense) {
					activatedLabel.setText("<html><b>Your copy of JRebel is already activated.</b></html>");
					activatedLabel.setIcon(activatedIcon);
				} else {
					activatedLabel.setText("<html><b>Your copy of JRebel has not been activated yet.</b></html>");
					activatedLabel.setIcon(warnIcon);
				}
			}
		};
		listener.licenseStatusChanged(wizardState.hasValidLicense());
		wizardState.addListener(listener);
	}

	private void initGUI() {

		// Each icon is loaded only if its classpath resource exists. An exception here skips the
		// remaining loads but does not stop panel construction.
		try {
			// Load Images
			URL activatedIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/activated.gif");
			if (activatedIconUrl != null) {
				activatedIcon = new ImageIcon(activatedIconUrl, "JRebel Activated");
			}
			URL infoIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/info.gif");
			if (infoIconUrl != null) {
				infoIcon = new ImageIcon(infoIconUrl, "Information");
			}
			URL warnIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/warn.gif");
			if (warnIconUrl != null) {
				warnIcon = new ImageIcon(warnIconUrl, "Not Activated");
			}
			URL doneIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/done.gif");
			if (doneIconUrl != null) {
				doneIcon = new ImageIcon(doneIconUrl, "Check");
			}
            URL pasteIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/paste.gif");
            if (pasteIconUrl != null) {
                pasteIcon = new ImageIcon(pasteIconUrl, "Paste License Code");
            }
            URL errorIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/errorstate.gif");
            if (errorIconUrl != null) {
                errorIcon = new ImageIcon(errorIconUrl, "Error");
            }
		} catch (Exception e) {
			// Icons are optional; ignore loading failures
		}

		// {{ Init panel
		FormLayout thisLayout = new FormLayout(
			  "5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
			  "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 130dlu, pref, 5dlu"
		);
		setLayout(thisLayout);
		JLabel title = new JLabel();
		title.setText("<html><h2>License</h2></html>");
		add(title, new CellConstraints("2, 2, 5, 1, default, default"));
		// }}

		activatedLabel = new JLabel();
		activatedLabel.setText("");
		add(activatedLabel, new CellConstraints("2, 4, 5, 1, default, default"));
		activatedLabel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "License Status"));

		JLabel infoLabel = new JLabel();
		infoLabel.setText("<html><i>You may have received a license file (jrebel.lic, client.lic) or a license code (long sequence of characters). Please choose the appropriate option.</i></html>");
		add(infoLabel, new CellConstraints("2, 6, 5, 1, default, default"));

		//
		// Pick license file
		//
		JLabel infoLabel1 = new JLabel();
		infoLabel1.setText("<html><h3>I have a license file</h3>Please select your license file location (jrebel.lic, javarebel.lic or client.lic)</html>");
		add(infoLabel1, new CellConstraints("2, 8, 5, 1, default, default"));

		licenseFileMessage = new JLabel();
		licenseFileMessage.setText("");
		add(licenseFileMessage, new CellConstraints("2, 10, 5, 1, default, default"));

		JLabel licenseFileLabel = new JLabel();
		licenseFileLabel.setText("License file location:");
		add(licenseFileLabel, new CellConstraints("2, 12, 1, 1, default, default"));

		licenseFileField = new JTextField();
		// A preferred width of 1 keeps a long path from widening the form; the fill:pref:grow
		// column stretches the field instead.
		licenseFileField.setPreferredSize(new Dimension(1, licenseFileField.getPreferredSize().height));
		licenseFileField.addMouseListener(new PopupListener());
		// Bound through SwingOptionUtil to the same licenseFile() option that Browse sets and the
		// verify button reads.
		SwingOptionUtil.bind(licenseFileField, wizardState.licenseFile());
		add(licenseFileField, new CellConstraints("4, 12, 1, 1, default, default"));

		licenseFileBrowseButton = new JButton();
		licenseFileBrowseButton.setText("Browse...");
		licenseFileBrowseButton.addActionListener(this);
		add(licenseFileBrowseButton, new CellConstraints("6, 12, 1, 1, default, default"));

		JLabel infoLabel2 = new JLabel();
		String userHomeJRebelPath = RebelUtil.getUserHomeJRebelPathDescription();
		infoLabel2.setText("<html>Alternatively, you may copy the license file into <b>" + userHomeJRebelPath + "</b></html>");
		add(infoLabel2, new CellConstraints("2, 14, 3, 1, default, default"));

		JButton recheckLicenseButton = new JButton();
		recheckLicenseButton.setText("I've copied it there, please verify.");
		recheckLicenseButton.addActionListener(new ActionListener() {

			// Checks the default location first, and on success marks the license valid and
			// updates both labels. On failure it shows the warning and sets the valid flag from
			// the file chosen via Browse, or false if none was chosen, so a valid selected file
			// can still leave the flag true.
			public void actionPerformed(ActionEvent e) {
				// A null result means the license passed; any other value is treated as an error
				// message.
				String error = LicenseUtil.checkLicense();
				if (error == null) {
					wizardState.setHasValidLicense(true);
					licenseFileMessage.setIcon(doneIcon);
					licenseFileMessage.setText("License file verified.");
					activatedLabel.setIcon(activatedIcon);
					activatedLabel.setText("<html><b>Your copy of JRebel has been activated!</b></html>");
				} else {
					licenseFileMessage.setIcon(warnIcon);
					licenseFileMessage.setText("Could not verify default license file location. Make sure the file is named jrebel.lic, client.lic or javarebel.lic");
					File selectedLicenseFile = wizardState.licenseFile().get();
					if (selectedLicenseFile != null) {
						wizardState.setHasValidLicense(LicenseUtil.checkLicense(selectedLicenseFile) == null);
					} else {
						wizardState.setHasValidLicense(false);
					}
				}
			}
		});
		add(recheckLicenseButton, new CellConstraints("6, 14, 1, 1, default, default"));


		//
		// Enter license code
		//
		JLabel infoLabel3 = new JLabel();
		infoLabel3.setText("<html><h3>I have a license code</h3>Copy and paste your license code into the box below.</html>");
		add(infoLabel3, new CellConstraints("2, 16, 5, 1, default, default"));

		licenseCodeMessage = new JLabel();
		licenseCodeMessage.setText("");
		add(licenseCodeMessage, new CellConstraints("2, 18, 5, 1, default, default"));

		licenseCode = new JEditorPane();
		licenseCode.setContentType("text/plain; charset=UTF-8");
		licenseCode.setEditable(true);
		licenseCode.setFont(new Font("Monospaced", Font.PLAIN, 11));
		licenseCode.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void removeUpdate(DocumentEvent e) {
				contentChanged(e);
			}

			public void insertUpdate(DocumentEvent e) {
				contentChanged(e);
			}

			// Re-validates the full text on every insert or removal, so a paste triggers one check
			// and typing triggers one per keystroke. changedUpdate reports attribute changes only,
			// which a plain-text document does not make.
			private void contentChanged(DocumentEvent e) {
				Document doc = e.getDocument();
				int length = doc.getLength();
				// An empty box clears the message instead of reporting an invalid code.
				if (length == 0) {
				    licenseCodeMessage.setIcon(null);
				    licenseCodeMessage.setText("");
				    return;
				}
				try {
					// The text is turned into bytes with the platform default charset and then
					// Base64-decoded; a decode that yields zero bytes is reported as invalid
					// below.
					byte[] bytes = Base64.decodeBase64(doc.getText(0, length).getBytes());
					if (bytes.length > 0) {
					    // checkLicense takes a File, so the decoded bytes are written to a
					    // temporary file that is deleted once the check returns, whatever its
					    // result.
					    File tempFile = LicenseUtil.saveLicenseToTempFile(bytes);
					    String error = LicenseUtil.checkLicense(tempFile);
					    tempFile.delete();
					    if (error != null) {
					        licenseCodeMessage.setIcon(errorIcon);
					        licenseCodeMessage.setText("Invalid license code.");
					    } else {
					        licenseCodeMessage.setIcon(doneIcon);
	                        licenseCodeMessage.setText("License code verified.");
					        // A verified code is also saved under the user home; a null return
					        // means it was not saved.
					        File savedFile = LicenseUtil.saveLicenseToUserHome(bytes, false, wizardState);
	                        if (savedFile != null) {
	                            activatedLabel.setIcon(activatedIcon);
	                            activatedLabel.setText("<html><b>Your copy of JRebel has been activated!</b> License file was saved in <b>" + savedFile.getParentFile().getAbsolutePath() + "</b></html>");
	                        } else {
	                            licenseCodeMessage.setIcon(errorIcon);
	                            licenseCodeMessage.setText("License file was not saved.");
	                            // When saving fails, the valid flag is recomputed from the file
	                            // chosen via Browse, or from the default location if none was
	                            // chosen.
	                            File currentFile = wizardState.licenseFile().get();
                                if (currentFile != null) {
                                    wizardState.setHasValidLicense(LicenseUtil.checkLicense(currentFile) == null);
                                } else {
                                    wizardState.setHasValidLicense(LicenseUtil.checkLicense() == null);
                                }
	                        }
					    }
					} else {
					    licenseCodeMessage.setIcon(errorIcon);
					    licenseCodeMessage.setText("Invalid license code.");
					}
				} catch (Exception ex) {
				    licenseCodeMessage.setIcon(errorIcon);
				    licenseCodeMessage.setText("Invalid license code.");
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(licenseCode, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The scroll pane spans rows 20 and 21, and the 130dlu row 21 is what gives the code box
		// its height.
		add(scrollPane, new CellConstraints("2, 20, 5, 2, default, default"));

		JButton pasteCodeButton = new JButton(pasteIcon);
		pasteCodeButton.setText("Paste from Clipboard");
		pasteCodeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable transf = clipboard.getContents(null);
                // Only text content is pasted. setText replaces the box content, which fires the
                // document listener and validates the pasted code; a failure reading the clipboard
                // leaves the box unchanged.
                if (transf != null && transf.isDataFlavorSupported(DataFlavor.stringFlavor)){
                    try{
                    	String data = (String) transf.getTransferData(DataFlavor.stringFlavor);
                    	licenseCode.setText(data);
                    }catch(Exception ex){
                    }
                }
			}
		});
		// The c, c alignment centres the button in its five-column span instead of stretching it.
		add(pasteCodeButton, new CellConstraints("2, 22, 5, 1, c, c"));

	}

	/**
	 * React on Browse button
	 */
	public void actionPerformed(ActionEvent e) {
	    // The source is checked because this listener method handles only the Browse button.
	    if (licenseFileBrowseButton.equals(e.getSource())) {
	        onBrowse();
	    }
	}

    /**
     * Opens a file chooser preset to jrebel.lic in the user-home license directory, clearing the
     * previous file message before the dialog shows. Approving checks the chosen file and shows
     * the result, while cancelling leaves the message empty.
     */
    private void onBrowse() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose JRebel license file");
        File dir = RebelUtil.getUserHomeJRebelDir();
        fc.setCurrentDirectory(dir);
        File file = new File(dir, "jrebel.lic");
        fc.setSelectedFile(file );
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        licenseFileMessage.setIcon(null);
        licenseFileMessage.setText("");

        int result = fc.showOpenDialog(SwingUtil.getWindowForComponent(this));
        if (JFileChooser.APPROVE_OPTION == result) {
            file = fc.getSelectedFile();
            if (file != null) {
                try {
                    String error = LicenseUtil.checkLicense(file);
                    if (error == null) {
                        licenseFileMessage.setIcon(doneIcon);
                        licenseFileMessage.setText("License file verified.");
                        activatedLabel.setIcon(activatedIcon);
                        activatedLabel.setText("<html><b>Your copy of JRebel has been activated!</b></html>");
                    } else {
                        licenseFileMessage.setIcon(errorIcon);
                        licenseFileMessage.setText("Invalid license file (" + error + ")");
                    }
                    // The file is stored even when it failed the check, so the verify button and
                    // the code box later see this selection.
                    wizardState.licenseFile().set(file);
                } catch (Exception e) {
                    ErrorUtil.showError(getParent(), e);
                }
            }
        } else if (JFileChooser.ERROR_OPTION == result) {
            ErrorUtil.showError(getParent(), new Throwable("zzz"));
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
	 * This page reports itself valid whatever its state.
	 */
	public boolean validateFields() {
		return true;
	}

    /**
     * The way calling code wants us to help user get activated!
     */
    public void activationHint(ActivationHint activationHint) {
        // Each hint sets the status label's icon and text; the two manual routes also move
        // keyboard focus to their input.
        switch (activationHint) {
            case LICENSE_CODE:
                activatedLabel.setIcon(infoIcon);
                activatedLabel.setText("<html>Paste your license code into the box below</html>");
                licenseCode.requestFocusInWindow();
                break;
            case LICENSE_FILE:
                activatedLabel.setIcon(infoIcon);
                activatedLabel.setText("<html>Browse to your license file once you have received it or copy it to <b>" + RebelUtil.getUserHomeJRebelPathDescription() + "</b></html>");
                licenseFileField.requestFocusInWindow();
                break;
            case AUTOMATIC:
                activatedLabel.setIcon(activatedIcon);
                // With a saved file recorded, its parent folder is shown, e.g. a file at
                // dir/jrebel.lic shows dir's absolute path.
                String savedWhere = ActivationHint.savedLicenseFile == null
                        ? RebelUtil.getUserHomeJRebelPathDescription()
                        : ActivationHint.savedLicenseFile.getParentFile().getAbsolutePath();
                activatedLabel.setText("<html><b>Your copy of JRebel has been activated!</b> License file was saved in <b>" + savedWhere + "</b></html>");
                break;
            case EMAIL:
                activatedLabel.setIcon(infoIcon);
                activatedLabel.setText("<html><b>Registration completed! Your license key will be e-mailed to you shortly!</b>");
                break;
        }
    }

}
