/*
 * Shows a ManualPanel built from manual_remote.txt, with startup scripts for running JRebel on a
 * remote server. The selected path outlives the panel through a static field: saveCurrentPath
 * stores it and the constructor selects it again. The section hooks skip null or fake records. The
 * start block is only filled for a record named windows, where it adds a download step. The end
 * block comes from ListPanel. The macro properties add the remoting plugin options, plus bracketed
 * placeholder jar paths for Windows.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.pluto.CodeSnippetPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

public class RunRemoteServerManualPanel extends ListPanel {

	/**
	 * Parsed once when the class loads and shared by every instance.
	 */
	private static final PlutoInfoContainer dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_remote.txt"));
	private final ManualPanel mpanel;
	/**
	 * Static, so it is shared by all instances; it stays null until saveCurrentPath first runs,
	 * and then the default path is used.
	 */
	private static String[] lastPath;

	public RunRemoteServerManualPanel(StartupInfoPanel parent) {
		super(parent);
		setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		setLayout(new BorderLayout());
		mpanel = new ManualPanel(700, "Use the following startup scripts when running JRebel on a remote server.", dataSource, null, this);
		this.add(mpanel, BorderLayout.CENTER);
		// The default path is the 64-bit JVM with an empty middle level and Linux.
		mpanel.selectPath(lastPath == null ? new String[]{"64-bit JVM", "", "Linux"} : lastPath);
		doLayout();
	}

	@Override
	public void saveCurrentPath() {
		lastPath = mpanel.getSelectedPath();
	}

	@Override
	public JComponent onEndOfSection(PlutoInfoContainer.Record record, int itemIndex) {
		// Null or fake records get no end block and do not set endFlag, so a later real record can
		// still get one.
		if (record == null || record.isFake())
			return null;
		else
			return super.onEndOfSection(record, itemIndex);
	}

	@Override
	public JComponent onStartOfSection(PlutoInfoContainer.Record record, int itemIndex) {
		if (record == null || record.isFake())
			return null;
		JComponent result = null;
		if (startFlag)
			return null;
		// startFlag is set before the name check, so a first real record not named windows uses up
		// the slot and returns null. A later windows record in the same pass then gets no download
		// block.
		startFlag = true;
		if (record.getName().equalsIgnoreCase("windows")) {
			result = new JPanel();
			result.setLayout(new BorderLayout());
			result.setBorder(null);
			result.add(new JLabel("<html><b>" + itemIndex + ".</b> Download and extract JRebel onto the remote server. Download link:</html>"), BorderLayout.PAGE_START);
			result.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
			result.add(new CodeSnippetPanel("http://dl.example/jrebel-stable-nosetup.zip", this.isDarkTheme()), BorderLayout.PAGE_END);
		}
		return result;
	}

	@Override
	public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName) {
		Properties result = new Properties();
		// The same option is given twice: as a plain -D flag and in a -J-prefixed form.
		result.setProperty(ManualPanel.Macros.JAVA_EXTRA_OPTIONS.getName(), "-Drebel.remoting_plugin=true");
		result.setProperty(ManualPanel.Macros.JAVA_EXTRA_OPTIONS_D.getName(), "-J-Drebel.remoting_plugin=true");
		// For any other OS only the two remoting options are set, and the jar path macros are left
		// for the template.
		if (osName.equalsIgnoreCase("windows")) {
			result.setProperty(ManualPanel.Macros.JREBEL_JAR_FULL_PATH.getName(), "[C:\\path\\to\\]jrebel.jar");
			result.setProperty(ManualPanel.Macros.JREBEL_BOOTSTRAP_PATH.getName(), "[C:\\path\\to\\]jrebel-bootstrap.jar");
		}
		return result;
	}
}
