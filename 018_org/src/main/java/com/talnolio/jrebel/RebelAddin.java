/*
 * Starts the IDE extension. The static block sets up client logging when the class loads.
 * initialize then wires in the client adapter, debugger support, the Java option provider that
 * adds agent arguments to launched processes, the license check, the JVM cache and the stored
 * install data. Last, it puts an enable checkbox on the main toolbar. The checkbox and its
 * listener share one field, and each click writes the current selection back to the stored
 * preferences.
 */
package com.talnolio.jrebel;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.JRebelJdkUtil;
import com.talnolio.jrebel.debugger.DebuggerSupport;
import com.talnolio.jrebel.licensing.LicenseChecker;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelAddin implements Addin {

	static {
		// Runs once when the class loads, so logging is ready before the IDE calls initialize.
		Log.init(Log.Product.JDEVELOPER);
	}

	public void initialize() {
		Logger.info("initialize");

		// The first exception skips every later step, including the toolbar checkbox, and is only
		// logged so that IDE startup continues.
		try {
			JDeveloperClientAdapter.init();
			DebuggerSupport.activate();
			JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());
			new LicenseChecker().checkLicense();
			JRebelJdkUtil.initJVMCache();
			JRebelClientSettings.setFirstInstallTimestamp();
			CommonStartup.saveAgentSourceToPrefs();
			addEnableJrebelCheckboxToToolbar();
		} catch (Exception e) {
			Logger.error("Initialize failed", e);
		}
	}

	class EnableJrebelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			final RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
			// isSelected is read after the click has toggled the box, so the stored flag matches
			// the new state.
			rebelProperties.setJrebelEnabled(enableJrebelCheckbox.isSelected());

			Logger.debug("Enabling JRebel: " + enableJrebelCheckbox.isSelected());
		}
	}

	/**
	 * Created once per addin instance and used by both the listener and the toolbar setup.
	 */
	private final JCheckBox enableJrebelCheckbox = new JCheckBox(MsgProvider.getMsg("toolbar.enable.jrebel"));

	private void addEnableJrebelCheckboxToToolbar() {
		final RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
		enableJrebelCheckbox.addActionListener(new EnableJrebelActionListener());
		// setSelected fires no action event, so loading the saved state here does not write it
		// back through the listener.
		enableJrebelCheckbox.setSelected(rebelProperties.isJrebelEnabled());
		Ide.getToolbar().add(enableJrebelCheckbox, findEnableJrebelCheckboxIndex());
	}

	/**
	 * Find a suitable position for the checkbox: the index of the first filler in the toolbar.
	 */
	private int findEnableJrebelCheckboxIndex() {
	    // Defaults to 0, so with no filler the checkbox goes at the start of the toolbar; with
	    // components [button, button, filler] the loop returns 2, which places the checkbox just
	    // before the filler.
	    int idx = 0;
	    final java.awt.Component[] components = Ide.getToolbar().getComponents();
	    for(int i = 0; i < components.length; i++) {
	        Component component = components[i];
	        if (component instanceof Box.Filler) {
	            idx = i;
	            break;
	        }
	    }
	    return idx;
	}

}
