/*
 * Generates the local command-line startup script from manual_cli.txt. It preselects the running
 * JVM's bitness and passes the current OS name to the ManualPanel. As in the remote panel, the
 * user's selection is kept in a static field across instances. getPropertiesFormattedForOS fills
 * the macros with local paths: the embedded agent jar and its folder, and the JRebel user home
 * with a bootstrap jar inside it. A macro whose source is null is left unset, and osName is not
 * used, so every OS gets the same values.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;

import org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.common.util.SystemUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

/**
 * Wraps a ManualPanel that generates the JRebel startup script for the command line.
 */
public class RunViaCLIPanel extends ListPanel implements ManualPanel.Customer {

	private static final PlutoInfoContainer dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));
	/**
	 * Static, so it is shared by all instances; it is null until saveCurrentPath runs.
	 */
	private static String[] savedPath;
    private final ManualPanel mpanel;

	public RunViaCLIPanel(StartupInfoPanel parent) {
		super(parent);
		setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		setLayout(new BorderLayout());
		mpanel = new ManualPanel(700, "Select your Java and target environment to generate the JRebel startup script.", dataSource, PlutoUtils.getOSName(), this);
		add(mpanel, BorderLayout.CENTER);
		// When nothing is saved, only the JVM level is chosen, from the running JVM, and the two
		// null levels are left open.
		mpanel.selectPath(savedPath == null ? new String[]{SystemUtil.isJvm64Bit() ? "64-bit JVM" : "32-bit JVM", null, null} : savedPath);
		doLayout();
	}

	@Override
	public void saveCurrentPath() {
		savedPath = mpanel.getSelectedPath();
	}

	@Override
	public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String osName) {
		Properties result = new Properties();
		String jrebelAgent = EmbeddedJRebelPath.getGriffinAgentPath();
		File jrebelBaseDir = JRebelCommon.getUserHomeDir();
		if (jrebelAgent != null) {
			File jrebelFile = new File(jrebelAgent);
			// For example, "/opt/jr/lib/jrebel.jar" gives the folder "/opt/jr/lib". A bare file
			// name has no parent, so it gives "" instead of passing null to normalize.
			result.setProperty(ManualPanel.Macros.JREBEL_JAR_FOLDER.getName(), FilenameUtils.normalize(jrebelFile.getParent() == null ? "" : jrebelFile.getParent()));
			result.setProperty(ManualPanel.Macros.JREBEL_JAR_FULL_PATH.getName(), jrebelAgent);
		}
		if (jrebelBaseDir != null) {
			result.setProperty(ManualPanel.Macros.JREBEL_BASE.getName(), FilenameUtils.normalize(jrebelBaseDir.getAbsolutePath()));
			// For example, a home of "/home/u/.jrebel" gives
			// "/home/u/.jrebel/jrebel-bootstrap.jar", with the platform separator.
			String bootstrapPath = FilenameUtils.normalize(jrebelBaseDir.getAbsolutePath()) + File.separatorChar + "jrebel-bootstrap.jar";
			result.setProperty(ManualPanel.Macros.JREBEL_BOOTSTRAP_PATH.getName(), bootstrapPath);
		}
		return result;
	}
}
