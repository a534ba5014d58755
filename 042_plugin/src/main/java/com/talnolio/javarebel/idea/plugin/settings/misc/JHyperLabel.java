/*
 * Makes a label behave like a hyperlink. It has dark blue text with a hand cursor, turns a lighter
 * blue while the mouse is over it, and opens the given link in the default browser when clicked.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class JHyperLabel extends JLabel {
	
	private static final Color COLOR = new Color(0, 0, 150);
	private static final Color HOVER_COLOR = new Color(60, 60, 220);
	
	public JHyperLabel(String text, String link) {
		setForeground(COLOR);
		setText(text);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// attach mouseListener
		URI url;
		try {
			url = new URI(link);
			addMouseListener(getMouseListener(url));
		}
		catch (URISyntaxException e) {
			// A malformed link makes the constructor fail with an unchecked exception that wraps
			// the parse error.
			throw new RuntimeException(e);
		}
		
	}

	private MouseListener getMouseListener(final URI url) {
		return new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {}
			
			@Override
			public void mousePressed(MouseEvent e) {}
			
			@Override
			public void mouseExited(MouseEvent e) {
				setForeground(COLOR);				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				setForeground(HOVER_COLOR);
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Failures to open the browser are only printed, so the click gives no
					// feedback.
					Desktop.getDesktop().browse(url);
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
				catch (UnsupportedOperationException e1) {
					e1.printStackTrace();
				}
			}
		};
	}
}
