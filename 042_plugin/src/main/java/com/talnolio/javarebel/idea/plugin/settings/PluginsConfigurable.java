/*
 * Connects the Plugins settings page to the default JRebel configuration through a table model
 * held by a lazily created editor. Each row pairs a PluginInfo with a Boolean in column 0;
 * isModified compares those flags with the configuration, apply writes back differing rows and
 * reset copies the configuration into the table. These three dereference the editor directly, so
 * createComponent must run first.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class PluginsConfigurable implements Configurable {
	
	private PluginsSettingsEditor editor;
	
	public static PluginsConfigurable getInstance() {
		// Fetched from the application's components rather than constructed.
		return ApplicationManager.getApplication().getComponent(PluginsConfigurable.class);
	}

	@Nls
	public String getDisplayName() {
		return "Plugins";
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

	/**
	 * Created on first request so later calls share one editor and one table model.
	 */
	private PluginsSettingsEditor getEditor() {
		if (editor == null) {
			editor = new PluginsSettingsEditor();
		}
		return editor;
	}

	public boolean isModified() {
		JRebelConfiguration conf = JRebelConfiguration.getDefault();
		int count = editor.getPluginsModel().getRowCount();
		for(int i=0; i<count; i++) {
			// Column 0 holds the checkbox state; the cast needs a non-null Boolean there.
			boolean tableValue = (Boolean) editor.getPluginsModel().getValueAt(i, 0);
			PluginInfo info = editor.getPluginsModel().getObjectAt(i);
			// The first mismatch is enough to report a change.
			if(conf.isPluginEnabled(info) != tableValue) {
				return true;
			}
		}
		return false;
	}

	public void apply() throws ConfigurationException {
		JRebelConfiguration conf = JRebelConfiguration.getDefault();
		int count = editor.getPluginsModel().getRowCount();
		for(int i=0; i<count; i++) {
			boolean tableValue = (Boolean) editor.getPluginsModel().getValueAt(i, 0);
			PluginInfo info = editor.getPluginsModel().getObjectAt(i);
			// Unchanged rows are skipped, so setPluginEnabled runs only for rows the user toggled.
			if(conf.isPluginEnabled(info) != tableValue) {
				conf.setPluginEnabled(info, tableValue);
			}
		}
	}

	public void reset() {
		JRebelConfiguration conf = JRebelConfiguration.getDefault();
		int count = editor.getPluginsModel().getRowCount();
		for(int i=0; i<count; i++) {
			PluginInfo info = editor.getPluginsModel().getObjectAt(i);
			// Overwrites every row's checkbox, discarding edits not yet applied.
			editor.getPluginsModel().setValueAt(conf.isPluginEnabled(info), i, 0);
		}
	}

	public void disposeUIResources() {
	}
}
