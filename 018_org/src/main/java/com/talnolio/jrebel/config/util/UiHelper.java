/*
 * Shows a notification balloon anchored to a new icon placed at the front of the IDE status bar
 * toolbar, unless client notifications are turned off. showBalloon builds a bold translated header
 * and word-wrapped text. It attaches an action that removes the icon when the balloon fires it,
 * and starts a thread that removes the icon once the same 25 second lifetime has passed. Both
 * removal paths go through ideStatusTray, which looks up the toolbar again on each call.
 */
package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.util.MsgProvider;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import oracle.bali.ewt.text.MultiLineLabel;
import oracle.bali.ewt.text.WordWrapper;
import oracle.ide.Ide;
import oracle.javatools.ui.balloon.Balloon;
import oracle.javatools.ui.balloon.BalloonConstraint;
import oracle.javatools.ui.balloon.BalloonManager;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class UiHelper {

	private static final int BALLOON_LIFE_TIME = 25000; // 25 sec

	public static void showBalloon(String headerKey, String text) {
		showBalloon(headerKey, text, null);
	}

	/**
	 * Shows a nice balloon in ide status tray and an icon
	 * 
	 * @param headerKey
	 *            an ide resource key for the balloon header, will be translated
	 * @param text
	 *            the text of the balloon
	 * @param icon
	 *            the icon shown in the status tray and in the balloon header
	 */
	public static void showBalloon(String headerKey, String text, Icon icon) {
		// Returns before any icon is installed, so a disabled setting leaves the status bar
		// untouched.
		if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
			return;
		}
		// The icon is installed first because BalloonManager is bound to it as the balloon's
		// target. With a null icon an empty label is still added and used as the anchor.
		JComponent statusIcon = installStatusBarIcon(icon);
		Balloon balloon = createBalloon(headerKey, text, icon);
		balloon.addActionListener(createBalloonAction(statusIcon));
		BalloonManager manager = BalloonManager.forTarget(statusIcon);
		manager.show(balloon, BALLOON_LIFE_TIME);
		// Removal runs on a separate thread so the caller is not blocked for the whole balloon
		// lifetime.
		new StatusTrayIconRemovingThread(statusIcon).start();
	}

	public static Balloon createBalloon(String headerKey, String text, Icon icon) {
		JLabel header = new JLabel(MsgProvider.getMsg(headerKey));
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		if (icon != null) {
			header.setIcon(icon);
		}
		Component textLabel = createMultiLineLabel(text);
		Balloon balloon = new Balloon();
		balloon.add(header, BalloonConstraint.HEADER);
		balloon.add(textLabel, BalloonConstraint.TEXT);
		return balloon;
	}

	public static Action createBalloonAction(JComponent statusTrayIcon) {
		return new BallonAction(statusTrayIcon);
	}

	public static JComponent installStatusBarIcon(Icon icon) {
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(icon);
		// Index 0 puts the icon at the start of the toolbar, ahead of the existing entries.
		ideStatusTray().add(iconLabel, 0);
		ideStatusTray().revalidate();
		return iconLabel;
	}

	public static Component createMultiLineLabel(String text) {
		MultiLineLabel label = new MultiLineLabel();
		label.setTextWrapper(WordWrapper.getTextWrapper());
		// Text wraps at word boundaries with a preferred width of 40 columns.
		label.setPreferredColumns(40);
		label.setText(text);
		return label;
	}

	/**
	 * Sleeps for the balloon lifetime, then removes the icon from the toolbar. An interrupt only
	 * ends the wait early, and the removal still happens.
	 */
	static class StatusTrayIconRemovingThread extends Thread {

		private JComponent icon;

		public StatusTrayIconRemovingThread(JComponent icon) {
			this.icon = icon;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(BALLOON_LIFE_TIME);
			} catch (InterruptedException e) {
			}
			ideStatusTray().remove(icon);
		}
	}

	/**
	 * Listener added to the balloon. It removes the tray icon and revalidates the toolbar so the
	 * layout closes the gap.
	 */
	static class BallonAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private JComponent statusTrayIcon;

		public BallonAction(JComponent statusTrayIcon) {
			this.statusTrayIcon = statusTrayIcon;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (statusTrayIcon != null) {
				ideStatusTray().remove(statusTrayIcon);
				ideStatusTray().revalidate();
			}
		}
	}

	public static JComponent ideStatusTray() {
		return Ide.getStatusBar().getToolbar();
	}

}
