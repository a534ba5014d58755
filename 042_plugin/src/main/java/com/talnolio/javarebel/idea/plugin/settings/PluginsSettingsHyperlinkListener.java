/*
 * Hyperlink listener bound at construction to a plugins settings editor; its handler ignores every
 * event.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class PluginsSettingsHyperlinkListener implements HyperlinkListener {
	final PluginsSettingsEditor editor;

	PluginsSettingsHyperlinkListener(PluginsSettingsEditor editor) {

		this.editor = editor;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
	}
}
