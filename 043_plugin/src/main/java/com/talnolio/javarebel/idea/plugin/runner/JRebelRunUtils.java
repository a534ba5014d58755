/*
 * Builds and applies the extra JVM arguments for launches that use the agent, and checks and
 * repairs the agent and WebSphere settings those launches need. The patch method gets its argument
 * list from getArgChanges and writes it into the launch's VM parameters. getJRebel resolves the
 * agent jar from settings. If that path contains spaces, the jar's directory is first copied to a
 * temp folder. If the jar is invalid, the user may switch to the embedded agent. checkConfig and
 * fixBeforeExec both look at WebSphere run configurations of version 6.1 or later, which need
 * -Xshareclasses:none in the server's server.xml.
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
import com.intellij.j2ee.webSphere.configuration.WebSphereVersion;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.notifications.IdeaNotificationServer;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.javarebel.idea.plugin.runner.args.ParametersListArgStore;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.javarebel.idea.plugin.settings.LicenseCheck;
import com.talnolio.javarebel.idea.plugin.settings.LicenseCheckListener;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelRunUtils {

  private static final Log log = Log.getInstance(JRebelRunUtils.class);

  /**
   * Writes the argument changes into the launch's VM parameter list in place. Any failure while
   * building or applying them is only logged, so the launch still starts.
   */
  public static void patch(final JavaParameters javaParameters, RunProfile profile, final JavaVM jvm, JRebelIntellij jRebel) throws ExecutionException {
    log.trace("Patching arguments for '{}', vm: '{}'", profile, jvm.pathToJavaExe());

    // The cast assumes every profile passed here is a RunConfiguration; any other profile fails
    // with ClassCastException before the try block.
    RunConfiguration rc = (RunConfiguration)profile;
    Project project = rc.getProject();
    if (project == null) {
      return;
    }

    ParametersList parameters = javaParameters.getVMParametersList();

    // On Windows the formatter rewrites paths to short file names; elsewhere it leaves them
    // unchanged.
    ParametersListArgStore argStore =
        new ParametersListArgStore(parameters, EnvironmentUtil.isWindows() ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.ID);

    try {
      ArgChanges changes = getArgChanges(jvm, jRebel, rc, project);
      argStore.apply(changes);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Both rc and project may be null. With a null rc the WebSphere step is skipped, and with a null
   * project the IDE's default project is used for the notification lookup.
   */
  public static ArgChanges getArgChanges(JavaVM jvm, JRebelIntellij jRebel, @Nullable RunConfiguration rc, @Nullable Project project)
      throws Exception {
    ArgChanges changes = jRebel.getJVMArgAdditions(jvm, new OuterProgressMonitor(project));

    if (rc != null && isWebSphere(rc) && isWasAtLeast61(rc)) {
      WebSphereModel was = getWebSphereModel(rc);
      // A PROFILE_PATH that is non-null but has length zero counts as liberty and skips the
      // shared-classes argument. A null PROFILE_PATH still gets it.
      final boolean liberty = was.PROFILE_PATH != null && was.PROFILE_PATH.length() == 0;
      if (!liberty) {
        changes.add(RebelArgs.SHARECLASSES_NONE);
      }
    }

    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }
    // The notification URL is added only when the project has this component and it returns a URL.
    // Otherwise no notification argument is sent.
    IdeaNotificationServer notifications = project.getComponent(IdeaNotificationServer.class);
    if (notifications != null) {
      final String notificationUrl = notifications.getNotificationUrl();
      if (notificationUrl != null) {
        changes.add(RebelArgs.notificationUrl(notificationUrl));
      }
    }
    changes.add(RebelArgs.rebelEnvIde("intellij"));
    ApplicationInfo info = ApplicationInfo.getInstance();
    changes.add(RebelArgs.rebelEnvIdeProduct(info.getBuild().getProductCode()));
    // The version is joined from its major and minor parts. For example, major "2016" and minor
    // "3" give "2016.3".
    changes.add(RebelArgs.rebelEnvIdeVersion(info.getMajorVersion() + "." + info.getMinorVersion()));
    changes.add(RebelArgs.rebelEnvIdePluginVersion(JRebelIdeaPlugin.pluginDescriptor().getVersion()));
    changes.add(RebelArgs.rebelBasePath(JRebelConfiguration.getConfigurationDirectory()));

    return changes;
  }

  /**
   * Uses the configured jar path, or a temp copy of it when the path contains spaces (see
   * fixJRebelPath).
   */
  public static JRebelIntellij getJRebel() {
    return getJRebel(new File(fixJRebelPath()));
  }

  /**
   * Returns null when the jar is rejected and the user declines the switch. Callers must handle
   * that case.
   */
  public static JRebelIntellij getJRebel(File file) {
    JRebelIntellij jrebel = null;
    try {
      jrebel = new JRebelIntellij(file);
    } catch (IllegalArgumentException invalidOrMissingFile) {
      if (userAgreesToUseEmbeddedAgent(file.getPath())) {
        switchToGriffinAgent();
        // After the switch the path is read again from settings through the no-argument overload,
        // so the rejected file is not retried.
        jrebel = getJRebel(); //do not use alternate "file" but always embedded agent on griffin, since here "file" agent has been proven not available.
      } else {
        ignoreAndLetItCrash();
      }
    }
    return jrebel;
  }

  private static boolean userAgreesToUseEmbeddedAgent(String invalidOrMissingFilePath) {
    return UiUtil.msg(UiUtil.MsgType.WARN, getDialogTitle(), getMessage(invalidOrMissingFilePath),
        new UiUtil.MsgButton[] { UiUtil.MsgButton.YES, UiUtil.MsgButton.NO }) == UiUtil.MsgButton.YES;
  }

  private static String getMessage(String path) {
    return getDialogTitle() + ": " + path + "\n" + "Switch to embedded agent?" +  "\n\nYou can later specify different path in JRebel settings.";
  }

  private static String getDialogTitle() {
    return "Valid jrebel.jar was not found from specified path";
  }

  /**
   * Turns on the griffin setting first and then reinitialises the default configuration, so that
   * the next read of the jar path reflects the switch.
   */
  private static void switchToGriffinAgent() {
    JRebelSettingsState.getSettings().setGriffin(true);
    JRebelConfiguration.getDefault().reinit();
  }

  private static void ignoreAndLetItCrash() {
    //not quite according to plan, but not much can be done or risked here either.
  }

  private static final String WIN_TMP = "C:\\Temp";
  private static final String UNIX_TMP = "/tmp";

  /**
   * Returns the configured path unchanged unless it contains a space. Otherwise it copies the
   * jar's folder into the configuration's temp directory, or into C:\Temp or /tmp when that
   * directory also has a space. For example, "/a b/jrebel6/jrebel.jar" with temp dir "/var/t"
   * becomes "/var/t/jrebel6-temp/jrebel.jar".
   */
  private static String fixJRebelPath() {
    String rebelPath = JRebelSettingsState.getRebelPath();

    if (!rebelPath.contains(" ")) {
      return rebelPath;
    }

    String tmpDirPath = JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath();
    if (tmpDirPath.contains(" ")) {
      tmpDirPath = EnvironmentUtil.isWindows() ? WIN_TMP : UNIX_TMP;
    }

    try {
      File tmpDir = new File(tmpDirPath);
      // The target folder is created before copyFileDir, because copyFileDir fails when the folder
      // is not writable.
      if (!tmpDir.exists()) {
        tmpDir.mkdirs();
      }
      return copyFileDir(rebelPath, tmpDirPath);
    } catch (Exception e) {
      log.error("Error while trying to fix JRebel path", e);
      return rebelPath;
    }
  }

  /**
   * Copies the whole parent directory of the jar, not only the jar, and returns the jar's path
   * inside the copy. Every exception is logged and leads to returning the original path, so the
   * copy only replaces the path when it succeeds.
   */
  private static String copyFileDir(String from, String to) throws Exception {
    try {
      File fromFile = new File(from);
      // A parent folder named jrebel6 picks the "jrebel6-temp" subfolder; any other parent picks
      // "jrebel-temp".
      final boolean isGriffin = "jrebel6".equals(fromFile.getParentFile().getName());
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

      FileUtils.copyDirectory(fromFile.getParentFile(), tempJRebelJarFolder);

      log.debug("Copied JRebel: " + to + " from " + from);
      return tempJRebelJar.getAbsolutePath();
    } catch (Exception e) {
      log.error("Can't copy JRebel to temp dir: " + to + " from " + from);
      log.error(e);
    }
    return from;
  }

  /**
   * True only for a non-empty path that exists on disk.
   */
  public static boolean isRebelConfigured() {
    String rebelPath = JRebelSettingsState.getRebelPath();
    return !rebelPath.isEmpty() && new File(rebelPath).exists();
  }

  /**
   * Throws an error when the jar is missing. For a WebSphere 6.1+ configuration it then always
   * throws a warning through checkWas.
   */
  public static void checkConfig(RunConfiguration rc) throws RuntimeConfigurationException {

    checkConfig();
    if (isWebSphere(rc) && isWasAtLeast61(rc)) {
      checkWas(rc);
    }
  }

  private static void checkConfig() throws RuntimeConfigurationException {
    if (!isRebelConfigured()) {
      String javaRebelPath = JRebelSettingsState.getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  public static Executor getExecutor(String id) {
    return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  /**
   * The listener's onInvalid offers activation in a dialog and opens the activation action only if
   * the user accepts; onValid does nothing. The returned value comes from isProbablyValid.
   */
  public static boolean validateLicense(Project project) {
    LicenseCheckListener resultHandler = new LicenseCheckListener() {
      @Override
      public void onValid() {}

      @Override
      public void onInvalid() {
        String message = "<html>"
            + "<b>JRebel is not yet activated. Do you want to activate JRebel now?</b><br /><br />"
            + "In order to be able to run your application with JRebel you need to activate it first."
            + "</html>";
        boolean doActivation = new QuestionDialog("Activate JRebel", message, null, RebelImage.ZT_16X16.getImage())
            .setButtonOkText("Activate now")
            .showDialog(WindowManager.getInstance().getFrame(project))
            .getResult();
        if (doActivation) {
          ActivateAction.open();
        }
      }
    };

    return LicenseCheck.getInstance().isProbablyValid(resultHandler);
  }

  /**
   * Adds -Xshareclasses:none to server.xml for WebSphere 6.1+ before the launch. All exceptions
   * are swallowed so that the launch is never blocked.
   */
  public static void fixBeforeExec(RunProfile profile) {
    try {
      RunConfiguration rc = (RunConfiguration)profile;
      if (isWebSphere(rc)) {
        WebSphereModel webSphereModel = getWebSphereModel(rc);
        if (isWasAtLeast61(rc)) {
          fixWasSharedClasses(webSphereModel);
        }
      }
    } catch (Exception e) {
      //problem fixing WAS shared classes. should not block.
    }
  }

  /**
   * Always throws the warning. A quick fix that rewrites server.xml is attached only when that
   * file is writable.
   */
  private static void checkWas(RunConfiguration rc) throws RuntimeConfigurationException {
    final WebSphereModel webSphereModel = getWebSphereModel(rc);
    File file = getWasServerXml(webSphereModel);
    RuntimeConfigurationException warning = new RuntimeConfigurationWarning("Server jvm arguments must contain -Xshareclasses:none");
    if (file.canWrite()) {
      warning.setQuickFix(new Runnable() {
        @Override
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          } catch (Exception e) {
            log.error(e);
          }
        }
      });
    }
    throw warning;
  }

  private static boolean isWebSphere(RunConfiguration rc) {
    return testConfigType(rc, "WebSphereRunConfigurationType");
  }

  /**
   * Treats the server as 6.1 or later when no application server is set, when no version can be
   * built, or when the version lookup fails. Otherwise it uses the version's isUseIbmAlgorithm
   * flag.
   */
  private static boolean isWasAtLeast61(RunConfiguration rc) {
    CommonModel cm = (CommonModel)rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if (applicationServer == null) {
      return true;
    }
    try {
      WebSphereVersion version = WebSphereVersionUtil.createVersion(applicationServer);
      return version == null || version.isUseIbmAlgorithm();
    } catch (Exception e) {
      log.error(e);
      return true;
    }
  }

  /**
   * Writes the single shared-classes argument into the server.xml that getWasServerXml locates.
   */
  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    final WebSphereXmlArgStore argStore = new WebSphereXmlArgStore(getWasServerXml(webSphereModel));
    argStore.apply(ArgChanges.addOne(RebelArgs.SHARECLASSES_NONE));
  }

  /**
   * Builds PROFILE_PATH/config/cells/CELL_NAME/nodes/NODE_NAME/servers/SERVER_NAME/server.xml. For
   * example, profile "/p", cell "c", node "n" and server "s" give
   * "/p/config/cells/c/nodes/n/servers/s/server.xml".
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

  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    CommonModel cm = (CommonModel)rc;
    return (WebSphereModel)cm.getServerModel();
  }

  /**
   * Compares the exact type id string.
   */
  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }
}
