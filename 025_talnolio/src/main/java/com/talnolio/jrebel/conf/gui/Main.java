/*
 * Entry point that picks a mode from the first command-line argument. "install" and
 * "generate-plugininfo-cache" run without any GUI and return. Any other value, or none, builds a
 * WizardConfig and starts a background ping of the registration server. It then opens either the
 * agent settings window or the configuration wizard on the Swing event thread. The wizard's launch
 * context, license state and start screen are worked out in startGUI from the first two arguments.
 */
package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.WizardConfigImpl;
import com.talnolio.jrebel.conf.bus.install.Install;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;
import com.talnolio.jrebel.conf.gui.agent.AgentSettingsFrame;
import com.talnolio.jrebel.conf.gui.util.HttpHelper;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.LicenseUtil;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main class of the different UIs.
 * 
 */
public class Main {
  private static final Log log = LogFactory.getLog(Main.class);

  private static final String COMMAND_AGENT = "agent";
  private static final String COMMAND_INSTALL = "install";
  private static final String COMMAND_CONFIG_ECLIPSE = "config-eclipse";
  private static final String COMMAND_CONFIG_MYECLIPSE = "config-myeclipse";
  private static final String COMMAND_CONFIG_IDEA = "config-idea";
  private static final String COMMAND_CONFIG_NETBEANS = "config-netbeans";
  private static final String COMMAND_GENERATE_PLUGININFO_CACHE = "generate-plugininfo-cache";
  private static final String PARAM_ACTIVATION = "-activation";
  public static long start = System.currentTimeMillis();

  public static void main(final String[] args) {
    // Commands are matched ignoring case, so "INSTALL" also runs the installer.
    if (args.length >= 1 && COMMAND_INSTALL.equalsIgnoreCase(args[0])) {
      Install.execute();
      return;
    } else if (args.length >= 1 && COMMAND_GENERATE_PLUGININFO_CACHE.equalsIgnoreCase(args[0])) {
      PluginManager.getAllPlugins();
      return;
    }
    // Show regular GUI:
    final WizardConfig config = new WizardConfigImpl();
    // Check the registration server in the background so GUI startup is not blocked:
    new Thread() {
      @Override
      public void run() {
        boolean connectionStatus = new HttpHelper().pingRegistrationServer();
        // This write reaches the shared wizard state at no fixed time, possibly after the GUI is
        // already showing.
        config.getWizardState().setConnectionPossible(connectionStatus);
      }
    }.start();

    SwingUtil.initLookAndFeel();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        startGUI(args, config);
      }
    });
  }

  private static void startGUI(String[] args, WizardConfig config) {
    // "agent" opens only the agent settings window; the config built in main is not passed to it.
    if (args.length >= 1 && COMMAND_AGENT.equalsIgnoreCase(args[0])) {
      new AgentSettingsFrame();
    } else {
      WizardLaunchContext context;
      if (args.length >= 1 && COMMAND_CONFIG_ECLIPSE.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.ECLIPSE;
      } else if (args.length >= 1 && COMMAND_CONFIG_MYECLIPSE.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.MYECLIPSE;
      } else if (args.length >= 1 && COMMAND_CONFIG_IDEA.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.IDEA;
      } else if (args.length >= 1 && COMMAND_CONFIG_NETBEANS.equalsIgnoreCase(args[0])) {
        context = WizardLaunchContext.NETBEANS;
      } else {
        context = WizardLaunchContext.NORMAL;
      }

      // A null result from checkLicense counts as a valid license; any non-null result marks the
      // license as not valid.
      boolean licenseOK = LicenseUtil.checkLicense() == null;
      config.getWizardState().setHasValidLicense(licenseOK);
      // The activation screens are always included on this path; only the start page depends on
      // the license. With a valid license, "config-idea" opens the wizard at Choose settings,
      // while "config-idea -activation" opens it at Activation.
      context.showActivation();
      if (licenseOK && (args.length < 2 || !PARAM_ACTIVATION.equalsIgnoreCase(args[1]))) {
        context.jumpToConfigure();
      }
      new WizardFrame(config, context);
    }
  }
}
