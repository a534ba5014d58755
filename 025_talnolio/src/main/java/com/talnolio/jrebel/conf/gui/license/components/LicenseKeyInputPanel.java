/*
 * Lets the user paste or type a base64 license code and validates it on every edit. Each insert or
 * removal decodes the whole text again and checks the bytes through a temporary file. On success
 * it saves them to the user's home and asks WizardState to renew the license status. The label
 * above the text area reports the outcome with an icon. The paste button only replaces the text,
 * so pasted codes go through the same validation.
 */
package com.talnolio.jrebel.conf.gui.license.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.util.IconStore;
import com.talnolio.jrebel.conf.util.LicenseUtil;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.commons.codec.binary.Base64;

/**
 *    Allows paste the base64 into it, see validation below. Also offers the paste functionality.
 */
public class LicenseKeyInputPanel extends JPanel {
	
	/**
	 * Editable plain-text pane whose document listener drives all validation.
	 */
	private JEditorPane licenseCodeTextarea;
	
	private JLabel licenseCodeMessage;		
		
    		
    private WizardState wizardState;
    
    public LicenseKeyInputPanel(final WizardState state) {
    	this.wizardState = state;
    	initGUI();
    }
    
    private void initGUI() {
        // Row 1 is the feedback label, rows 3 and 4 (pref plus 130dlu) hold the scroll pane, and
        // row 6 holds the centred paste button; the column grows to the panel width.
        FormLayout thisLayout = new FormLayout(
                "fill:pref:grow, 5dlu",
                "pref, 5dlu, pref, 130dlu, 5dlu, pref, 5dlu");
                
            
        setLayout(thisLayout);
        
        // manual paste
        licenseCodeMessage = new JLabel();
        licenseCodeMessage.setText("");
        add(licenseCodeMessage, new CellConstraints("1, 1, 2, 1, default, default"));        
        
        licenseCodeTextarea = getLicenseCodeTextarea();
        
        JScrollPane scrollPane = new JScrollPane(licenseCodeTextarea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, new CellConstraints("1, 3, 2, 2, default, default"));

        
        JButton pasteCodeButton = getPasteButton();
        add(pasteCodeButton, new CellConstraints("1, 6, 2, 1, c, c"));
    }

	private JButton getPasteButton() {
		JButton pasteCodeButton = new JButton(IconStore.pasteIcon);
        pasteCodeButton.setText("Paste from Clipboard");
        pasteCodeButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable transf = clipboard.getContents(null);
				// Only plain-string clipboard content is taken; anything else, or a failed read,
				// leaves the text unchanged.
				if (transf != null && transf.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
            String data = (String) transf.getTransferData(DataFlavor.stringFlavor);
            // Replacing the text fires the document listener below, which validates the pasted
            // code.
            licenseCodeTextarea.setText(data);
          } catch (Exception ie) {
          }
				}
			}
        });
		return pasteCodeButton;
	}
    
    private JEditorPane getLicenseCodeTextarea() {
    	JEditorPane licenseCode = new JEditorPane();
    	
    	licenseCode.setContentType("text/plain; charset=UTF-8");
        licenseCode.setEditable(true);
        licenseCode.setFont(new Font("Monospaced", Font.PLAIN, 11));
        
        licenseCode.getDocument().addDocumentListener(new DocumentListener() {
        	public void insertUpdate(DocumentEvent e) { contentChanged(e); }
        	public void removeUpdate(DocumentEvent e) { contentChanged(e); }
        	// Only content changes matter here; attribute changes do not alter the code text.
        	public void changedUpdate(DocumentEvent e) { /* NO-OP */ }

        	private void contentChanged(DocumentEvent e) {
        		Document doc = e.getDocument();
        		int length = doc.getLength();
        		// Clearing the pane removes any old message instead of reporting an empty code as
        		// invalid.
        		if (length == 0) {
              resetFeedbackMessages();
              return;
            }
        		try {
        			final String text = doc.getText(0, length);
        			// The whole document is decoded each time, so a partial paste or a typed
        			// prefix is checked as a complete code.
        			byte[] bytes = Base64.decodeBase64(text.getBytes());
        			if (bytes.length > 0) {
        				// The decoded bytes are checked from a temporary file, which is deleted
        				// before the outcome branches, whether the check passed or not.
        				File tempFile = LicenseUtil.saveLicenseToTempFile(bytes);        				
                        String error = LicenseUtil.checkLicense(tempFile);
                        tempFile.delete();                        
                        if (error != null) {
                        	showWarningFeedback("Invalid license code: " + error);
                        } else {
			   				//save license to app folder
		   					File savedFile = LicenseUtil.saveLicenseToUserHome(bytes, false, wizardState);
		   					// A null result means saving failed even though the code verified; on
		   					// success, the folder of the saved file is shown and the license
		   					// status is renewed.
		   					if (savedFile != null) {
		   						String path = savedFile.getParentFile().getAbsolutePath();
			                    
			                    /*
			                     *  Set feedback message.
			                     */
		                        showPositiveFeedback ("<b>Your copy of JRebel has been activated!</b> License file was saved in <b>" + path + "</b>");
		                        wizardState.renewLicenseStatus();			                    
			                } else {
			                    showWarningFeedback("License code was verified, but could not be saved!");
			                    
								// needs to be updated, because did not succeed to save
								File currentFile = wizardState.licenseFile().get();
								// After a failed save, validity is recomputed from the license
								// file WizardState already knows, or from the default check when
								// it knows none, so the flag reflects what is still installed.
								if (currentFile != null) {
									wizardState.setHasValidLicense(LicenseUtil.checkLicense(currentFile) == null);	 
								} else {
									wizardState.setHasValidLicense(LicenseUtil.checkLicense() == null);	
								}
			                }
                        } // if error
        			} else {
        				showWarningFeedback("Invalid license code.");
        			} // if bytes.length
        		} catch (Exception e64) {
        			showWarningFeedback("Invalid license code: " + e64.getMessage());
        		}
        	}
        });        
        
        return licenseCode;
    }    
    
    private void showPositiveFeedback(final String message) {
    	licenseCodeMessage.setIcon(IconStore.doneIcon);
        // Messages are wrapped in html so the bold tags inside them render.
        licenseCodeMessage.setText("<html>" + message + "</html>");
    }
    
    private void showWarningFeedback(final String message) {
    	licenseCodeMessage.setIcon(IconStore.errorIcon);
        licenseCodeMessage.setText("<html>" + message + "</html>");
    }
    
    private void resetFeedbackMessages() {
    	licenseCodeMessage.setIcon(null);
        licenseCodeMessage.setText("");
    }    
    
    /**
     *    Nothing more to do than clearing the feedback message.
     */
	public void resetPanelState() {
		// Only the feedback label is cleared; the text in the pane stays.
		resetFeedbackMessages();
	}
}
