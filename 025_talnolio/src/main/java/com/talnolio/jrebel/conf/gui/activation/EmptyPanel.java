/*
 * Blank panel with no content, used as the placeholder card.
 */
package com.talnolio.jrebel.conf.gui.activation;

import javax.swing.JPanel;

public class EmptyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public EmptyPanel() {
	}

}
