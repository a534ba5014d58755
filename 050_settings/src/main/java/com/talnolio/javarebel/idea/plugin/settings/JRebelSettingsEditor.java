package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.options.IOption;
import com.talnolio.javarebel.idea.plugin.settings.options.IValueChangedListener;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a UI of JRebel settings.
 * <p/>
 * NB: don't forget to update {@link #isModified(JRebelSettings)}, {@link #importFrom(JRebelSettings)} and
 * {@link #exportTo(JRebelSettings)} after adding new UI elements.
 */
public class JRebelSettingsEditor {

	private JPanel rootComponent;
	private JTextField rebelLocationTextField;
	private JButton browseButton;
	private JCheckBox notifications;
	private JCheckBox embedded;
	private JPanel licenseInformationPanel;
	private JTextPane licenseTextPane;
	private JCheckBox useIDEAProxySettingsCheckBox;
	private JButton workOfflineButton;
	private JButton workOnlineButton;

	private Executor executor;

	public JRebelSettingsEditor() {
		$$$setupUI$$$();
		executor = Executors.newSingleThreadExecutor();
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseForFile(rebelLocationTextField);
			}
		});

		embedded.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				applyEmbeddedLogic();
			}
		});

		setLicenseText();
		JRebelConfiguration.getDefault().licenseFile().addValueChangedListener(new IValueChangedListener<File>() {
			public void valueChanged(IOption<File> option) {
				JRebelConfiguration.getDefault().instantSave();
				setLicenseText();
			}
		});

		workOfflineButton.addActionListener(LicenseServerUtils.createGoOfflineAction(workOfflineButton));
		workOnlineButton.addActionListener(LicenseServerUtils.createGoOnlineAction(workOnlineButton));

		useIDEAProxySettingsCheckBox.setSelected((Boolean)JRebelConfiguration.getDefault().passProxySettings().getValueOrDefault());

	}

	private void applyEmbeddedLogic() {
		boolean disable = !embedded.isSelected();
		rebelLocationTextField.setEditable(disable);
		rebelLocationTextField.setEnabled(disable);
		browseButton.setEnabled(disable);
	}

	private void setLicenseText() {
		setLicenseText("Loading..");
		JRebelConfiguration.getDefault().save();
		executor.execute(new Runnable() {
			public void run() {
				try {

					String text = LicenseUtil.getLicenseInfoWithoutStats();

					setLicenseText(text);

				} catch (IOException e1) {
					RebelLog.error(e1);
				}
			}
		});
	}

	private void setLicenseText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				licenseTextPane.setText(text);
			}
		});
	}

	private void browseForFile(@NotNull JTextField fileTextField) {
		final FileChooserDescriptor descr = new FileChooserDescriptor(true, false, true, true, false, false);
		VirtualFile vFile = FileChooser.chooseFile(rootComponent, descr);
		if (vFile != null) {
			String path = vFile.getCanonicalPath();
			fileTextField.setText(path);
		}
	}

	/**
	 * @return the main component for a UI of JRebel settings.
	 */
	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * @param settings the data object to compare.
	 * @return true if anything is modified in UI.
	 */
	public boolean isModified(@NotNull JRebelSettings settings) {
		return !getJavaRebelPath().equals(settings.getJavaRebelPath())
				|| getNotifications() != settings.getNotifications()
				|| isEmbedded() != settings.getEmbedded()
                || (useIDEAProxySettingsCheckBox.isSelected() != (Boolean)JRebelConfiguration.getDefault().passProxySettings().getValueOrDefault());
	}

	public void save() {
		JRebelConfiguration conf = JRebelConfiguration.getDefault();
		conf.passProxySettings().setValue(useIDEAProxySettingsCheckBox.isSelected());
	}

	/**
	 * Ensures that the config doesn't contain invalid settings.
	 *
	 * @throws com.intellij.openapi.options.ConfigurationException
	 *
	 */
	public void checkConfig() throws ConfigurationException {
		// check javarebel
		String path = getJavaRebelPath();
		if (!"".equals(path.trim()) && new File(path).exists()) return;

		// invalid value
		throw new ConfigurationException("JRebel was not found from \"" + path + "\"");
	}

	/**
	 * Fills the UI with the values from the data object provided as an argument.
	 *
	 * @param data to import from.
	 */
	public void importFrom(@NotNull JRebelSettings data) {
		setJavaRebelPath(data.getJavaRebelPath());
		setNotifications(data.getNotifications());
		setEmbedded(data.getEmbedded());
		applyEmbeddedLogic();
	}

	/**
	 * Exports the UI values to the data object provided as an argument.
	 *
	 * @param data to export to.
	 */
	public void exportTo(@NotNull JRebelSettings data) {
		data.setJavaRebelPath(getJavaRebelPath());
		data.setNotifications(getNotifications());
		data.setEmbedded(isEmbedded());
	}


	@NotNull
	private String getJavaRebelPath() {
		if (isEmbedded()) {
			String path = EmbeddedJRebelPath.getRebelPath();
			if (path != null) {
				return path;
			}
		} else {
			String path = rebelLocationTextField.getText();
			if (path != null) {
				return path;
			}
		}
		throw new IllegalStateException();
	}


	private void setJavaRebelPath(String path) {
		rebelLocationTextField.setText(path);
	}

	public boolean isEmbedded() {
		return embedded.isSelected();
	}

	public void setEmbedded(boolean value) {
		embedded.setSelected(value);
	}
	
	private boolean getNotifications() {
		return notifications.isSelected();
	}

	private void setNotifications(boolean value) {
		notifications.setSelected(value);
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		rootComponent = new JPanel();
		rootComponent.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel1.setEnabled(true);
		rootComponent.add(panel1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		panel1.setBorder(BorderFactory.createTitledBorder(null, "Miscellaneous", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		notifications = new JCheckBox();
		notifications.setText("Enable JRebel notifications");
		notifications.setToolTipText("Enables balloon popups for the stats, license information, etc");
		panel1.add(notifications, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		licenseInformationPanel = new JPanel();
		licenseInformationPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		rootComponent.add(licenseInformationPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		licenseInformationPanel.setBorder(BorderFactory.createTitledBorder(null, "License information", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		licenseTextPane = new JTextPane();
		licenseTextPane.setEditable(false);
		licenseTextPane.setBackground(UIManager.getColor("TextArea.lockedBackground"));
		licenseInformationPanel.add(licenseTextPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 30), null));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		rootComponent.add(panel2, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		panel2.setBorder(BorderFactory.createTitledBorder(null, "JRebel setup", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		final JLabel label1 = new JLabel();
		label1.setText("JRebel location");
		panel2.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		rebelLocationTextField = new JTextField();
		panel2.add(rebelLocationTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
		browseButton = new JButton();
		browseButton.setText("Browse...");
		panel2.add(browseButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		embedded = new JCheckBox();
		embedded.setText("Use embedded JRebel version");
		panel2.add(embedded, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer2 = new Spacer();
		rootComponent.add(spacer2, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
		rootComponent.add(panel3, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		panel3.setBorder(BorderFactory.createTitledBorder(null, "License server", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		useIDEAProxySettingsCheckBox = new JCheckBox();
		useIDEAProxySettingsCheckBox.setText("Use IDEA proxy settings for license server");
		panel3.add(useIDEAProxySettingsCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer3 = new Spacer();
		panel3.add(spacer3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		workOfflineButton = new JButton();
		workOfflineButton.setText("Work offline");
		panel3.add(workOfflineButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		workOnlineButton = new JButton();
		workOnlineButton.setText("Work online");
		panel3.add(workOnlineButton, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel label2 = new JLabel();
		label2.setText("License server can be configured from activation panel");
		panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer4 = new Spacer();
		panel3.add(spacer4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return rootComponent;
	}
}
