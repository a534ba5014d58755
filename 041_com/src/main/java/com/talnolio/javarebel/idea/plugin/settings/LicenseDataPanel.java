/*
 * Shows the current license state in a settings panel. The constructor registers for
 * license-change events and shows a placeholder. A shared background thread then fetches the
 * licensing status and hands it back to the Swing event thread, where init rebuilds the panel.
 * Depending on the status, the panel shows an activation message, a two-column grid of license
 * details, or a not-activated prompt with links. License-change callbacks reuse the same init
 * path, and dispose must be called to unregister the listener the constructor added.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import static org.zeroturnaround.common.util.HtmlUtils.fat;
import static org.zeroturnaround.common.util.HtmlUtils.html;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class LicenseDataPanel extends JPanel implements Watcher.Listener {

	public static final Icon VALID_ICON = IconLoader.findIcon("/icons/errorsOK.png");
	public static final Icon ERROR_ICON = IconLoader.findIcon("/icons/errorsFound.png");

	/**
	 * Static and single-threaded, so status lookups from every panel instance run one at a time,
	 * in submission order, off the event thread.
	 */
	public static Executor executor = Executors.newSingleThreadExecutor();

	public static final String STATUS_KEY = "license.status.obj";

	/**
	 * Two columns with as many rows as needed, so the private add helpers must be called in
	 * key/value pairs to keep the labels in the left column.
	 */
	private JPanel grid = new JPanel(new GridLayout(0, 2));

	/**
	 * Right-hand column that holds the activation link when license details are shown.
	 */
	private JPanel rightGrid = new JPanel(new GridLayout(4, 1));

	private JLabel activate = new JHyperLabel("Open activation dialog", ActivateAction.activate());

	public LicenseDataPanel() {
		// Registered before the first fetch, so a change that arrives while the fetch is running
		// still triggers a rebuild.
		Watcher.listenForLicenseChange(this);
		refresh();
	}

	private void refresh() {
		setLayout(new BorderLayout());
		add(new JLabel("Acquiring license data..."), BorderLayout.CENTER);
		add(activate, BorderLayout.EAST);
		// The lookup may block, so it runs on the executor; init later replaces the placeholder
		// label.
		exec();
	}

	private void exec() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				final LicensingStatus status = JRebelIntegration.getInstance().getLicensing().getLicensingStatus();
				// The result is passed back with invokeLater because init only acts on the event
				// dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						init(status);
					}
				});

			}
		});
	}

	private void init(LicensingStatus status) {
		// Calls from other threads are dropped; both callers schedule init through invokeLater, so
		// it proceeds here.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		// Clears everything, including the placeholder, so repeated status changes rebuild from
		// scratch instead of stacking rows.
		removeAll();
		grid.removeAll();
		DateFormat dateFormat = SimpleDateFormat.getDateInstance();
		add(grid, BorderLayout.WEST);
		if (status.hasActivationStatus()) {
			ActivationStatus activationStatus = status.getActivationStatus();
			// An activation message takes the whole panel, so the grid added just above is removed
			// again.
			remove(grid);
			setLayout(new BorderLayout());
			add(new JLabel(activationStatus.getMessage()), BorderLayout.CENTER);
			add(activate, BorderLayout.EAST);
		}
		else if (status.hasValidLicenseType()) {

			add(rightGrid, BorderLayout.EAST);

			rightGrid.add(activate);

			String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseSource());
			Calendar xpiryDate = status.license.getValidUntil();
			Calendar validFrom = status.license.getValidFrom();

			// Checks run in order: valid first, then an end date before now gives EXPIRED, then a
			// start date after now gives "Not valid until" with the formatted date, otherwise the
			// status error or NOT VALID. For example, an invalid license whose end date has passed
			// shows EXPIRED even when the status also carries an error.
			if (status.isValid()) {
				add(html(fat("License: ")), html(fat("VALID")), VALID_ICON);
			}
			else if (xpiryDate != null && xpiryDate.before(new GregorianCalendar()))
				add(html(fat("License: ")), html(fat("EXPIRED")), ERROR_ICON);
			else if (validFrom != null && validFrom.after(new GregorianCalendar()))
				add(html(fat("License: ")), html(fat("Not valid until " + dateFormat.format(validFrom.getTime()))),
						ERROR_ICON);
			else
				add(html(fat("License: ")), html(fat(status.hasError() ? status.error : "NOT VALID")), ERROR_ICON);

			String licenseErrorMessageText = status.license.getErrorMessage();
			if ((licenseErrorMessageText != null) && !licenseErrorMessageText.isEmpty()) {
				JLabel label = new JLabel();
				label.setBorder(BorderFactory.createEmptyBorder(5, 5, 7, 5));
				label.setText("<html>" + licenseErrorMessageText + "</html>");
				// Swing stores the parsed HTML view under this client property for label text
				// starting with "<html>". Fixing its width to the panel width minus 30 lets it
				// report the wrapped height, so a 430-pixel panel wraps the message at 400 pixels.
				View v = (View)label.getClientProperty("html");
				v.setSize(getWidth() - 30, 0);
				float w = v.getPreferredSpan(View.X_AXIS);
				float h = v.getPreferredSpan(View.Y_AXIS);
				label.setSize((int)w, (int)h);
				add(label, BorderLayout.NORTH);
			}

			add(html(fat("License type: ")), type);

			// source 1 is a MyJRebel license, whose expiry date is not shown
			if ((xpiryDate != null) && (status.license.getLicenseSource() != 1)
					&& isNotMaxDate(xpiryDate)) {
				String expires = dateFormat.format(xpiryDate.getTime());
				add(html(fat("Expires: ")), expires);
			}
			String registered = status.license.getLicenseeName();
			if (registered != null) {
				add(html(fat("Licensed to: ")), registered);
			}
		}
		else {
			// Reached with neither an activation status nor a valid license type. It shows a
			// sentence with a link for obtaining a license and a link that opens the activation
			// dialog on tab 1.
			JPanel panel = new JPanel(new FlowLayout());
			panel.add(new JLabel("JRebel is not activated. "));
			panel.add(new JHyperLabel("Get license", "http://licensing.example/offline-registration/?source=intellij-config"));
			panel.add(new JLabel("and"));
			panel.add(new JHyperLabel("activate", new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					ActivateAction.openWithInitialTab(1);
				}
			}));
			add(panel);
		}
		// Components change while the panel may already be on screen, so revalidate makes the
		// layout run again.
		revalidate();
	}

	/**
	 * An end date of Long.MAX_VALUE milliseconds marks an open-ended license, so no Expires row is
	 * shown for it.
	 */
	private boolean isNotMaxDate(Calendar c) {
		return c.getTimeInMillis() != Long.MAX_VALUE;
	}

	private JComponent wrap(String text) {
		JLabel label = new JLabel(text);
		return wrap(label);
	}

	private JComponent wrap(String text, Icon icon) {
		JLabel label = new JLabel(text);
		label.setIcon(icon);
		return wrap(label);
	}

	/**
	 * Placing the component at WEST of a BorderLayout keeps it at its preferred width and
	 * left-aligned, instead of stretched across the grid cell.
	 */
	private JComponent wrap(JComponent component) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.WEST);
		return panel;
	}

	private void add(String text) {
		grid.add(wrap(text));
	}

	private void add(JComponent component) {
		grid.add(wrap(component));
	}

	/**
	 * Each argument is wrapped here and again inside add(JComponent), so each ends up left-aligned
	 * in its own grid cell.
	 */
	private void add(JComponent a, JComponent b) {
		add(wrap(a));
		add(wrap(b));
	}

	private void add(String key, String value) {
		add(key);
		add(value);
	}

	private void add(String key, String value, Icon icon) {
		add(key);
		add(value, icon);
	}

	private void add(String text, Icon icon) {
		grid.add(wrap(text, icon));
	}

	/**
	 * Must be called when the panel is discarded; otherwise this panel stays registered and keeps
	 * receiving status changes.
	 */
	public void dispose() {
		Watcher.removeLicenseChangeListener(this);
	}

	@Override
	public void licenseStatusChanged(final LicensingStatus newStatus) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				init(newStatus);
			}
		});
	}
}
