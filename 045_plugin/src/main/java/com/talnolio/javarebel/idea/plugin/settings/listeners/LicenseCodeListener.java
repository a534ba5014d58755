/*
 * Validates a license code typed into a text pane, acting on edits through a buffered trigger
 * rather than per keystroke. Each insert or removal shows a buffering message and hands the edit
 * to a trigger buffer. When the trigger fires, the pane text is Base64-decoded and checked as a
 * license file. If that check fails, the raw text is tried as a myJRebel authentication token.
 * Outcomes go to the label and to popups.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import com.talnolio.javarebel.idea.plugin.myjrebel.MyJRebelClient;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.javarebel.idea.plugin.settings.LicenseUtil;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.io.File;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.codec.binary.Base64;

public class LicenseCodeListener implements DocumentListener {
  private final TriggerBuffer actionBuffer;
  private final JLabel messageLabel;
  private final JTextPane licenseCodeField;

  public LicenseCodeListener(JLabel messageLabel, JTextPane licenseCodeField) {
    this.licenseCodeField = licenseCodeField;
    // The buffer receives the action together with a delay value of 1000.
    this.actionBuffer = new TriggerBuffer(getAction(), 1000);
    this.messageLabel = messageLabel;
  }

  private TriggerAction getAction() {
    return new TriggerAction() {
      @Override
      public void onTrigger(Collection data) {
        // Reads the pane text at trigger time, ignoring the collection passed in, so only the
        // latest content is processed; empty text just clears the label.
        String code = licenseCodeField.getText();
        int length = code.length();
        if (length == 0) {
          setLabel("");
        } else {
          setLabel("Processing code..");
          processLicenseCode(code);
        }
      }
    };
  }


  /**
   * Posting through invokeLater keeps label updates on the Swing event thread whichever thread
   * calls this.
   */
  public void setLabel(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        messageLabel.setText(text);
      }
    });
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    contentChanged(e);
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    contentChanged(e);
  }

  /**
   * Attribute changes leave the text unchanged, so they are not processed.
   */
  @Override
  public void changedUpdate(DocumentEvent documentEvent) {
  }

  private void contentChanged(DocumentEvent e) {
    setLabel("Buffering..");
    actionBuffer.scheduleTrigger();
  }

  private void processLicenseCode(String code) {
    try {
      // Input that decodes to no bytes is reported as invalid, and any exception below ends in the
      // same message.
      byte[] bytes = Base64.decodeBase64(code.getBytes());
      if (bytes.length > 0) {
        File tempFile = LicenseUtil.saveLicenseToTempFile(bytes);
        boolean licenseOK = LicenseUtil.isValidLicense(tempFile);
        // The temp copy exists only for the check and is deleted right after it.
        tempFile.delete();
        if (!licenseOK) {
          // Activation is reported only if token authentication succeeds and the installed license
          // then validates.
          boolean ok = processMyJRebelLicense(code);
          if (ok && LicenseUtil.isValidLicense()) {
            success("Your copy of JRebel has been activated!");
          } else {
            error("Invalid license code.");
          }
        } else {
          success("License code verified.");
          // A null result means the verified license was not saved, which is shown as an error.
          File savedFile = LicenseUtil.saveLicenseToUserHome(bytes, false);
          if (savedFile != null) {
            String path = savedFile.getParentFile().getAbsolutePath();
            String labelText = "<html><b>Your copy of JRebel has been activated!</b> License file was saved in <b>" + path + "</b></html>";
            success(labelText);
          } else {
            error("License file was not saved.");
          }
        }
      } else {
        error("Invalid license code.");
      }
    } catch (Exception ex) {
      error("Invalid license code.");
    }
  }

  /**
   * Error popups use the bad colour and a 15000 timeout value.
   */
  private void error(String text) {
    setLabel(text);
    new JRebelPopup(text, 15000L, JRebelPopup.BAD_COLOR);
  }



  private void success(String text) {
    setLabel(text);
    new JRebelPopup(text, 15000L);
  }

  private boolean processMyJRebelLicense(String licenseCode) {
    MyJRebelClient myJRebelClient = new MyJRebelClient();
    String status = myJRebelClient.processAuthenticationToken(licenseCode);
    // A null status means authentication succeeded; any other status is shown as the error text.
    if (status == null) {
      LicenseUtil.isValidLicense();
      if (!myJRebelClient.hasSubscriptionToken()) {
        setLabel("myJRebel authentication succeeded, but you don't have an active plan");
        new JRebelPopup("myJRebel authentication succeeded, but you don't have an active plan");
        return false;
      }
      return true;
    } else {
      setLabel(status);
      new JRebelPopup(status, JRebelPopup.BAD_COLOR);
    }
    return false;
  }
}
