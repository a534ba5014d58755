/*
 * Prepares launches that run with the JRebel agent: it builds the agent's JVM arguments, checks
 * configuration and licensing, and adapts WebSphere servers. patch turns a run configuration into
 * an ArgChanges set through getArgChanges and applies it to the VM parameter list. getJRebel loads
 * the agent from the configured path, copying it out of paths with spaces first and offering the
 * embedded agent when loading fails. For WebSphere 6.1 or later, checkConfig raises a warning
 * whose quick fix, like fixBeforeExec, writes -Xshareclasses:none into the server's server.xml.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersion;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;
import com.talnolio.javarebel.idea.plugin.notifications.RunnerBlockPanel;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.javarebel.idea.plugin.runner.args.ParametersListArgStore;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.LicenseCheck;
import com.talnolio.javarebel.idea.plugin.settings.LicenseCheckListener;
import com.talnolio.javarebel.idea.plugin.settings.LicenseServerUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelRunUtils {
  /**
   * Shared logger for the "Execution" channel, used by the static methods below.
   */
  private static Log log = LoggerManager.getInstance().getLogger("Execution");

  /**
   * Fallback temp folders, used by fixJRebelPath only when java.io.tmpdir itself contains a space.
   */
  public static final String WIN_TMP = "C:\\Temp";
  public static final String UNIX_TMP = "/tmp";

  /**
   * Casts the profile to RunConfiguration, so any other profile type throws ClassCastException
   * here, before the try block.
   */
  public static void patch(JavaParameters javaParameters, RunProfile profile, JavaVM jvm, JRebelIntellij jRebel) throws ExecutionException {

    RunConfiguration rc = (RunConfiguration) profile;
    Project project = rc.getProject();
    // Without a project the launch goes ahead with no JRebel arguments added.
    if (project == null) {
      // can't find any project - what to do?
      return;
    }
    ParametersList parameters = javaParameters.getVMParametersList();
    ParametersListArgStore argStore = new ParametersListArgStore(parameters, ArgFormatter.ID);
    try {
      ArgChanges changes = getArgChanges(jvm, jRebel, rc, project);
      argStore.apply(changes);
      parameters.addAll(LicenseServerUtils.proxyArgs());
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * rc and project may be null, for example when no run configuration is involved; a null project
   * falls back to the default project so the notification lookup still works.
   */
  public static ArgChanges getArgChanges(JavaVM jvm, JRebelIntellij jRebel, @Nullable RunConfiguration rc, @Nullable Project project) throws Exception {
    ArgChanges changes = jRebel.getJVMArgAdditions(jvm, new OuterProgressMonitor(project));
    if (rc != null && isWebSphere(rc) && isWasAtLeast61(rc)) {
        WebSphereModel was = getWebSphereModel(rc);
        // A non-null but empty PROFILE_PATH counts as Liberty; a null path does not, so it still
        // gets -Xshareclasses:none.
        boolean liberty = was.PROFILE_PATH != null && was.PROFILE_PATH.length() == 0;
        if (!liberty) {
          changes.add(RebelArgs.SHARECLASSES_NONE);
        }
    }

    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }

    NotificationServer notifications = (NotificationServer) project.getComponent(NotificationServer.class);
    if (notifications != null) {
      int port = notifications.getPort();
      if (port != 0) {
        changes.add(RebelArgs.notificationUrl("http://localhost:" + port));
      }
    }

    // Reports the IDE name, product code, major.minor version and plugin version to the agent.
    changes.add(RebelArgs.rebelEnvIde("intellij"));
    ApplicationInfo instance = ApplicationInfo.getInstance();
    changes.add(RebelArgs.rebelEnvIdeProduct(instance.getBuild().getProductCode()));
    changes.add(RebelArgs.rebelEnvIdeVersion(instance.getMajorVersion() + "." + instance.getMinorVersion()));

    changes.add(RebelArgs.rebelEnvIdePluginVersion(
        PluginManager.getPlugin(PluginId.getId("JRebelPlugin")).getVersion()));
    log.debug("Plugin:" + PluginManager.getPlugin(PluginId.getId("JRebelPlugin")));
    return changes;
  }

  /**
   * Checks, if there is valid jrebel.jar installed.
   */
  public static JRebelIntellij getJRebel() {
    return getJRebel(new File(fixJRebelPath()));
  }

  /**
   * On an invalid or missing file the user may switch to the embedded agent, after which loading
   * restarts from the new settings path; if they decline, null is returned.
   */
  public static JRebelIntellij getJRebel(File file) {
    JRebelIntellij jrebel = null;
    try {
      jrebel = new JRebelIntellij(file);
    } catch (IllegalArgumentException invalidOrMissingFile) {
      // Shows a modal yes/no dialog, so this must run where Swing UI can be shown.
      if (userAgreesToUseEmbeddedAgent(file.getPath())) {
        switchToEmbeddedAgent();
        jrebel = getJRebel();
      } else {
        ignoreAndLetItCrash();
      }
    }
    return jrebel;
  }

  private static boolean userAgreesToUseEmbeddedAgent(String invalidOrMissingFilePath) {
    int usersChoice = JOptionPane.showConfirmDialog(
        new JFrame(), getMessage(invalidOrMissingFilePath), getDialogTitle(),
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    return usersChoice == JOptionPane.YES_OPTION;
  }

  private static String getMessage(String path) {
    return new StringBuilder().append(getDialogTitle()).append(": ").append(path)
        .append("\nSwitch to embedded agent?")
        .append("\n\nYou can later specify different path in JRebel settings.").toString();
  }

  private static String getDialogTitle() {
    return "Valid jrebel.jar was not found from specified path";
  }

  private static void switchToEmbeddedAgent() {
    JRebelSettingsComponent settings = JRebelSettingsComponent.getInstance();
    // The embedded flag is only set when settings state exists; the agent configuration is
    // re-initialised from getRebelPath either way.
    if (settings.getState() != null) {
      settings.getState().setEmbedded(true);
    }
    JRebelConfiguration.getDefault().reinit(
        new File(JRebelSettingsComponent.getInstance().getRebelPath()));
  }

  /**
   * Called when the user declines the embedded agent, so getJRebel returns null.
   */
  private static void ignoreAndLetItCrash() {
  }


  /**
   * @return path to jrebel agent in a safe place
   */
  private static String fixJRebelPath() {
    // A path without spaces is used as is; otherwise the agent's folder is copied to a temp
    // location.
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    if (!rebelPath.contains(" ")) {
      return rebelPath;
    } else {
      // rebel path contains spaces
      String tmpDirPath = System.getProperty("java.io.tmpdir");
      // If the system temp path also has a space, a fixed temp folder is chosen by OS name
      // instead.
      if (tmpDirPath.contains(" ")) {
        // sometimes tmp dir contains spaces on windows
        String os = System.getProperty("os.name");
        tmpDirPath = os.toLowerCase().contains("windows") ? WIN_TMP : UNIX_TMP;
      }
      try {
        File tmpDir = new File(tmpDirPath);
        if (!tmpDir.exists())
          tmpDir.mkdirs();
        // Any failure creating the temp folder falls through to the original path below.
        return copyFileDir(rebelPath, tmpDirPath);
      } catch (Exception e) {
        e.printStackTrace();
        // return the original that will fail
        return rebelPath;
      }
    }
  }

  /**
   * Copies the whole parent folder of the jar, not just the jar, and returns the copied jar path.
   * For "/opt/my tools/jrebel/jrebel.jar" and "/tmp" it copies "/opt/my tools/jrebel" to
   * "/tmp/jrebel-temp" and returns "/tmp/jrebel-temp/jrebel.jar"; a parent named "jrebel6" uses
   * "jrebel6-temp". Every failure is logged and the original path is returned, so callers never
   * see the exception.
   */
  private static String copyFileDir(String from, String to) throws Exception {
    try {
      File fromFile = new File(from);
      boolean isGriffin = "jrebel6".equals(fromFile.getParentFile().getName());
      File tempJRebelJarFolder = new File(to, isGriffin ? "jrebel6-temp" : "jrebel-temp");
      File tempJRebelJar = new File(tempJRebelJarFolder, fromFile.getName());

      if (!fromFile.exists()) {
          throw new IOException("File not found: " + from);
      }

      if (!fromFile.isFile()) {
          throw new IOException("Can't copy directories: " + from);
      }

      if (!fromFile.canRead()) {
          throw new IOException("Can't read file: " + from);
      }

      if (!new File(to).canWrite()) {
          throw new IOException("Can't write to: " + to);
      }

      // Existing files in the target folder are overwritten, so each call refreshes the copy.
      FileUtils.copyDirectory(fromFile.getParentFile(), tempJRebelJarFolder);
      log.debug("Copied JRebel: " + to + " from " + from);
      return tempJRebelJar.getAbsolutePath();
    }
    catch (Exception e) {
      log.error("Can't copy JRebel to temp dir: " + to + " from " + from);
      log.error(e);
      return from;
    }
  }

  /**
   * Checks, if rebel binary path was configured in user settings.
   *
   * @return true, if user has configured the rebel binary path
   */
  public static boolean isRebelConfigured() {
    final String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    // A null, blank or non-existent path all count as not configured.
    if (rebelPath == null || "".equals(rebelPath.trim()) || !(new File(rebelPath).exists())) {
      return false;
    }
    return true;
  }

  /**
   * Performs various checks. Throws exception if something's not configured right
   *
   * @throws RuntimeConfigurationException
   */
  public static void checkConfig(RunConfiguration rc) throws RuntimeConfigurationException {
    // Fails first on a missing agent path; WebSphere 6.1 or later then always ends in checkWas's
    // warning.
    checkConfig();
    if (isWebSphere(rc) && isWasAtLeast61(rc)) {
      checkWas(rc);
    }
  }

  /**
   * Performs various checks. Throws exception if something's not configured right
   *
   * @throws RuntimeConfigurationException
   */
  private static void checkConfig() throws RuntimeConfigurationException {
    if (!isRebelConfigured()) {
      final String javaRebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  /**
   * Tracks down, if user tries to use JRebel without valid License. Alerts him to do something about it.
   */
  public static boolean validateLicense(final Project project) {
    // The check reports back through this listener; only the invalid case does anything.
    LicenseCheckListener resultHandler = new LicenseCheckListener() {
      public void onValid() {
      }

      public void onInvalid() {

        RunnerBlockPanel panel = new RunnerBlockPanel();

        JFrame frame = new JFrame();
        frame.setIconImage(JRebelIcons.getImage("/icons/zt.png"));

        final JDialog dialog = new JDialog(frame,
            "Activate JRebel");
        dialog.add(panel);
        dialog.pack();

        // Centres the dialog on the IDE frame's size: a 1200-wide frame and a 400-wide dialog give
        // x = 400.
        int x = WindowManager.getInstance().getIdeFrame(project).getComponent().getWidth() / 2 - dialog.getWidth() / 2;
        int y = WindowManager.getInstance().getIdeFrame(project).getComponent().getHeight() / 2 - dialog.getHeight() / 2;
        dialog.setLocation(x, y);

        // This JDialog is not modal, so setVisible returns at once and the close listener is still
        // attached.
        dialog.setVisible(true);
        panel.addCloseActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dialog.dispose();
          }
        });
      }


    };
    // The returned flag comes from isProbablyValid; the listener may run separately when the full
    // result is known.
    return LicenseCheck.getInstance().isProbablyValid(resultHandler);
  }

  public static Executor getExecutor(String id) {
    return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  /**
   * Adds fixes, that will be executed before run configuration is actually started. Currently, they are performed only for
   * WebSphere servers, since it needs to be tweaked a bit in order to work.
   */
  public static void fixBeforeExec(RunProfile profile) {
    // Every failure, including a profile that is not a RunConfiguration or an unwritable
    // server.xml, is swallowed so the launch is never blocked.
    try {
      RunConfiguration rc = (RunConfiguration) profile;
      if (isWebSphere(rc)) {
        WebSphereModel webSphereModel = getWebSphereModel(rc);
        if (isWasAtLeast61(rc)) {
          fixWasSharedClasses(webSphereModel);
        }
      }
    } catch (Exception ignore) {
      // fixes are best-effort
    }
  }

  /**
   * This one adds a fix for WAS, so it won't complain that -Xshareclasses:none is missing.
   *
   * @throws RuntimeConfigurationException
   */
  private static void checkWas(RunConfiguration rc) throws RuntimeConfigurationException {
    // Always throws: the warning is raised whether or not server.xml already holds the argument.
    final WebSphereModel webSphereModel = getWebSphereModel(rc);
    File file = getWasServerXml(webSphereModel);
    RuntimeConfigurationException warning = new RuntimeConfigurationWarning("Server jvm arguments must contain -Xshareclasses:none");
    // The quick fix is offered only when server.xml is writable; its errors are logged, not
    // rethrown.
    if (file.canWrite()) {
      warning.setQuickFix(new Runnable() {
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          } catch (Exception ignore) {
            log.error(ignore);
          }
        }
      });
    }
    throw warning;
  }

  /**
   * Writes the argument into server.xml's JVM arguments through WebSphereXmlArgStore.
   */
  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    WebSphereXmlArgStore argStore = new WebSphereXmlArgStore(getWasServerXml(webSphereModel));
    argStore.apply(ArgChanges.addOne(RebelArgs.SHARECLASSES_NONE));
  }

  /**
   * Builds PROFILE_PATH/config/cells/CELL_NAME/nodes/NODE_NAME/servers/SERVER_NAME/server.xml.
   */
  private static File getWasServerXml(WebSphereModel webSphereModel) {
    File f = new File(webSphereModel.PROFILE_PATH, "config/cells");
    f = new File(f, webSphereModel.CELL_NAME);
    f = new File(f, "nodes");
    f = new File(f, webSphereModel.NODE_NAME);
    f = new File(f, "servers");
    f = new File(f, webSphereModel.SERVER_NAME);
    return new File(f, "server.xml");
  }

  public static boolean isWebSphere(RunConfiguration rc) {
    return testConfigType(rc, "WebSphereRunConfigurationType");
  }

  /**
   * Defaults to true when no server is set, no version can be built, or version creation throws,
   * so the WebSphere fixes are applied when in doubt.
   */
  private static boolean isWasAtLeast61(RunConfiguration rc) {
    CommonModel cm = (CommonModel) rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if (applicationServer == null) {
      return true;
    }

    try {
      WebSphereVersion version = WebSphereVersionUtil.createVersion(applicationServer);
      return version == null || version.isUseIbmAlgorithm();
    } catch (Exception e) {
      log.error(e);
    }

    // optimism here
    return true;
  }

  /**
   * Checks if run configuration is of the right type.
   */
  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    // Compares the configuration type id exactly, case sensitive.
    return typeId.equals(rc.getType().getId());
  }

  /**
   * Casts without checking; callers must first confirm isWebSphere, or a ClassCastException
   * follows.
   */
  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    return (WebSphereModel) ((CommonModel) rc).getServerModel();
  }
}
