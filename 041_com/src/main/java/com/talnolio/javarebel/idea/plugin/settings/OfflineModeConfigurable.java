/*
 * Settings page for offline mode that delegates every operation to one OfflineModeEditor held in a
 * static field. createComponent creates the editor lazily, so isModified, apply and reset expect
 * createComponent to have run first. disposeUIResources disposes the editor and clears the field,
 * so the next createComponent builds a fresh one.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class OfflineModeConfigurable implements Configurable {

	/**
	 * Static, so it is shared by every instance of this configurable.
	 */
	private static OfflineModeEditor editor;

	@Nls
	public String getDisplayName() {
		return "Offline Mode";
	}

	public Icon getIcon() {
		return null;
	}

	public String getHelpTopic() {
		return null;
	}

	public JComponent createComponent() {
		return getEditor().getRootComponent();
	}

	public boolean isModified() {
		return editor.isModified();
	}

	public void apply() throws ConfigurationException {
		editor.apply();
	}

	public void reset() {
		editor.reset();
	}

	public void disposeUIResources() {
		editor.dispose();
		editor = null;
	}

	private static OfflineModeEditor getEditor() {
		if (editor == null) {
			editor = new OfflineModeEditor();
		}
		return editor;
	}

	public static void refreshEditor() {
	}

}
