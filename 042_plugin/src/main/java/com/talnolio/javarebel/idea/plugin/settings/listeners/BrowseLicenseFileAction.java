/*
 * Builds a file chooser for a license file and reacts to the user's choice. The chooser opens in
 * the folder of the currently configured license file when one is set and shows files only. Its
 * single filter lets directories and names ending in the accepted suffix through. Cancelling
 * leaves the field and settings untouched.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import com.talnolio.javarebel.idea.plugin.settings.ActivationEditor;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Opens a chooser for a license file. On approval it fills the field with the absolute path, then
 * saves the editor, whose save hands that file to the licensing for activation.
 */
public class BrowseLicenseFileAction implements ActionListener {

  private final String acceptedFileType = "lic";
  private final JTextField licenseFileField;
  private final ActivationEditor editor;

  public BrowseLicenseFileAction(JTextField licenseField, ActivationEditor editor) {
    this.licenseFileField = licenseField;
    this.editor = editor;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    JFileChooser fileChooser = getFileChooser();
    int state = fileChooser.showOpenDialog(new JPanel());
    if (state == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      // The field is filled before save() runs, so the save picks up the newly chosen path.
      licenseFileField.setText(file.getAbsolutePath());
      editor.save();
    }
  }

  private JFileChooser getFileChooser() {
    JFileChooser fileChooser = new JFileChooser("Select JRebel license file");
    // A null value means no license file is configured, and the chooser then keeps its own
    // starting directory.
    File licFile = (File) JRebelConfiguration.getDefault().licenseFile().getValue();
    if (licFile != null) {
      fileChooser.setCurrentDirectory(licFile.getParentFile());
    }
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Dropping the accept-all filter leaves the license filter as the only choice offered.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(new FileFilter() {

      @Override
      public boolean accept(File f) {
        if (f.isDirectory() || f.getName().endsWith(acceptedFileType)) {
          return true;
        } else {
          return false;
        }
      }

      @Override
      public String getDescription() {
        return "License files (." + acceptedFileType + ")";
      }
    });
    return fileChooser;
  }
}
