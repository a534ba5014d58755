/*
 * Checks a license code as the user types or deletes it, and reports the result on the given label
 * and in a popup. The text is Base64-decoded, and the bytes are validated through a temporary
 * file. Valid bytes are then saved to the user's home. If they are not valid, the raw text goes to
 * the myJRebel client as an authentication token.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.myjrebel.MyJRebelClient;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.javarebel.idea.plugin.settings.LicenseUtil;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.commons.codec.binary.Base64;

public class LicenseCodeListener implements DocumentListener {

  private JLabel messageLabel;

  public LicenseCodeListener(JLabel messageLabel) {
    this.messageLabel = messageLabel;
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
   * Attribute changes do not alter the text, so they trigger no check.
   */
  @Override
  public void changedUpdate(DocumentEvent documentEvent) {
  }

  private void contentChanged(DocumentEvent e) {
    Document doc = e.getDocument();
    int length = doc.getLength();
    // An emptied field clears the message instead of reporting an invalid code.
    if (length == 0) {
      messageLabel.setIcon(null);
      messageLabel.setText("");
    } else {
      processLicenseCode(doc, length);
    }
  }

  private void processLicenseCode(Document doc, int length) {
    try {

      byte[] bytes = Base64.decodeBase64(doc.getText(0, length).getBytes());
      // Text that decodes to no bytes is rejected without touching the disk.
      if (bytes.length > 0) {

        // check if the license is valid before saving it
        File tempFile = LicenseUtil.saveLicenseToTempFile(bytes);
        boolean licenseOK = LicenseUtil.isValidLicense(tempFile);
        // The temporary copy is removed whether or not it passed the check.
        tempFile.delete();

        if (!licenseOK) {
          // try as new myJRebel license
          boolean ok = processMyJRebelLicense(doc.getText(0, length));
          if (ok && LicenseUtil.isValidLicense()) {
            success("Your copy of JRebel has been activated!");
          } else {
            error("Invalid license code.");
          }
        } else {
          success("License code verified.");

          File savedFile = LicenseUtil.saveLicenseToUserHome(bytes, false);

          // A null result means the file could not be saved even though the code was valid.
          if (savedFile != null) {
            String path = savedFile.getParentFile().getAbsolutePath();
            String labelText = "<html><b>Your copy of JRebel has been activated!</b> License file was saved in <b>"+path+"</b></html>";

            success(labelText);
          } else {
            error("License file was not saved.");
          }
        }

      } else {
        error("Invalid license code.");
      }

    } catch (Exception exc) {
      // Any failure, such as a text read error or an exception from the license helpers, is shown
      // as an invalid code.
      error("Invalid license code.");
    }
  }

  private void error(String text) {
    messageLabel.setIcon(JRebelIcons.ERROR_STATE);
    messageLabel.setText(text);
    // 15L*1000 gives 15000, the same popup duration that success uses.
    new JRebelPopup(text, 15L*1000, JRebelPopup.BAD_COLOR);
  }

  private void success(String text) {
    messageLabel.setIcon(JRebelIcons.DONE_STATE);
    messageLabel.setText(text);
    new JRebelPopup(text, 15L*1000);
  }

  private boolean processMyJRebelLicense(String licenseCode) {
    MyJRebelClient myJRebelClient = new MyJRebelClient();

    String status = myJRebelClient.processAuthenticationToken(licenseCode);
    // A null status takes the success path, and any other status is shown to the user as the
    // message.
    if (status == null) {
      LicenseUtil.isValidLicense();

      if (!myJRebelClient.hasSubscriptionToken()) {
        messageLabel.setText("myJRebel authentication succeeded, but you don't have an active plan");
        new JRebelPopup("myJRebel authentication succeeded, but you don't have an active plan");
        return false;
      } else {
        return true;
      }

    } else {
      messageLabel.setText(status);
      new JRebelPopup(status, JRebelPopup.BAD_COLOR);
      return false;
    }
  }
}
