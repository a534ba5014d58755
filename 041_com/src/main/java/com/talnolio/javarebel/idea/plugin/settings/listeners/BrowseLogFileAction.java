/*
 * Lets the user browse for the JRebel log file and writes the chosen path into the given text
 * field. The chooser opens in the folder of the currently configured log file, or in the JRebel
 * properties directory when no log file is set.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class BrowseLogFileAction implements ActionListener {

  private JTextField field;
  private JPanel root;

  public BrowseLogFileAction(JTextField field, JPanel root) {
    this.root = root;
    this.field = field;
  }

  public void actionPerformed(ActionEvent e) {
    File f = JRebelConfiguration.getDefault().logFile().getValue();
    VirtualFile current;
    // With no log file configured there is no parent folder to start from, so the chooser starts
    // in the JRebel properties directory.
    if (f != null) {
      current = LocalFileSystem.getInstance().findFileByIoFile(f.getParentFile());
    } else {
      current = LocalFileSystem.getInstance().findFileByIoFile(Util.findJRebelPropertiesDir());
    }
    // The chooser is shown over the root panel, and null means nothing was chosen, so the field
    // keeps its text.
    VirtualFile file = FileChooser.chooseFile(new FileChooserDescriptor(true, false, false, false, false, false), root, null, current);
    if (file != null) {
      if (!file.isDirectory()) {
        field.setText(file.getCanonicalPath());
      } else {
        field.setText(new File(VfsUtil.virtualToIoFile(file), "jrebel.log").getAbsolutePath());
      }
    }
  }
}
