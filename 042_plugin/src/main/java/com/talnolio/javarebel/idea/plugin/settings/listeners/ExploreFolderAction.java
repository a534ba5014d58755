/*
 * Opens the path typed in the field in the desktop's file browser. An existing directory opens as
 * is, an existing file opens through its parent folder, and any missing path falls back to the
 * user's home directory.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JTextField;

public class ExploreFolderAction implements ActionListener {

	JTextField field;
	
	public ExploreFolderAction(JTextField address) {
		this.field = address;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			File file = new File(field.getText());
			if (file.exists()) {
				if (file.isDirectory()) {
					Desktop.getDesktop().open(file);
				}
				else {
					file = file.getParentFile();
					if (file.isDirectory()) {
						Desktop.getDesktop().open(file);
					}
				}
			}
			else {
				file = new File(System.getProperty("user.home"));
				Desktop.getDesktop().open(file);
			}
		}
		catch (UnsupportedOperationException exc1) {
			// Platforms without desktop support and failed opens only print a stack trace, so the
			// user sees nothing.
			exc1.printStackTrace();
		}
		catch (IOException exc2) {
			exc2.printStackTrace();
		}
	}
}
