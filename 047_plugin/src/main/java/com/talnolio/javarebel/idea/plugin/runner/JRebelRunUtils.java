/*
 * Static helpers for launching run configurations with JRebel. patch adds JVM arguments to a
 * launch: JRebel's own additions, -Xshareclasses:none for WebSphere 6.1 or later unless the
 * profile path is empty, a notification URL when the project's notification server has a port, the
 * IDE marker and proxy arguments. getJRebel resolves the JRebel jar and first copies it to a temp
 * directory without spaces when its path has spaces. checkConfig and fixBeforeExec validate or
 * rewrite WebSphere's server.xml so shared classes are off. attachConsoleFilter shows a balloon
 * when console output reports classes that failed to reload.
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
import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersion;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.javarebel.idea.plugin.runner.args.ParametersListArgStore;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.LicenseServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom.JDOMException;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

public class JRebelRunUtils {
  
  /**
   * Fallback temp directories for when java.io.tmpdir itself contains spaces.
   */
  public static final String WIN_TMP = "C:\\Temp";
  public static final String UNIX_TMP = "/tmp";

  public static void patch(JavaParameters javaParameters, RunProfile profile, JavaVM jvm, JRebelIntellij jRebel)
          throws ExecutionException {
    // The cast sits outside the try, so a profile that is not a RunConfiguration throws
    // ClassCastException to the caller.
    RunConfiguration rc = (RunConfiguration) profile;

    Project project = rc.getProject();
    if (project == null) {
      return;
    }

    ParametersList parameters = javaParameters.getVMParametersList();

    // Changes applied through this store are written into the VM parameter list of the launch.
    ParametersListArgStore argStore = new ParametersListArgStore(parameters, ArgFormatter.ID);

    try {
      ArgChanges changes = jRebel.getJVMArgAdditions(jvm, new OuterProgressMonitor(project));

      if (isWebSphere(rc) && isWasAtLeast61(rc)) {
        WebSphereModel was = getWebSphereModel(rc);
        // An empty but non-null profile path counts as liberty and skips the shareclasses flag; a
        // null path counts as not liberty.
        boolean liberty = was.PROFILE_PATH != null && was.PROFILE_PATH.length() == 0; // hackish
        if (!liberty) {
          changes.add(RebelArgs.SHARECLASSES_NONE);
        }
      }

      NotificationServer notifications = (NotificationServer) project.getComponent(NotificationServer.class);
      if (notifications != null) {
        int port = notifications.getPort();
        // A port of 0 adds no notification URL.
        if (port != 0) {
          changes.add(RebelArgs.notificationUrl("http://localhost:" + port));
        }
      }

      changes.add(RebelArgs.rebelEnvIde("intellij"));

      // and APPLY LAST OF ALL
      argStore.apply(changes);

      // proxy arguments
      parameters.addAll(LicenseServerUtils.proxyArgs());
    } catch (Exception e) {
      // Any failure is logged and the launch goes on; because proxy arguments come after apply, a
      // failure before that point skips them too.
      RebelLog.error(e);
    }
  }

  public static JRebelIntellij getJRebel() {
    return new JRebelIntellij(new File(fixJRebelPath()));
  }

  //Copies jrebel.jar to a temp directory without spaces when its path contains spaces
  private static String fixJRebelPath() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    if (!rebelPath.contains(" ")) {    //Path doesn't contain spaces so everything is fine
      return rebelPath;
    }
    String tmpDirPath = System.getProperty("java.io.tmpdir");
    //Fall back to a fixed temp directory when java.io.tmpdir contains spaces; it is created if missing
    if (tmpDirPath.contains(" ")) {
      String os = System.getProperty("os.name");
      // Example: os.name "Windows 10" gives C:\Temp, while "Linux" gives /tmp.
      tmpDirPath = os.toLowerCase().contains("windows") ? WIN_TMP : UNIX_TMP;
    }
    try {
      File tmpDir = new File(tmpDirPath);
      if (!tmpDir.exists()) {
        // The result of mkdirs is not checked; a directory that could not be created fails the
        // canWrite check in copyFile.
        tmpDir.mkdirs();
      }
      return copyFile(rebelPath, tmpDirPath);
    } catch (Exception e) {
      e.printStackTrace(); //not throwing exceptions to user
      // Any copy failure falls back to the original path, spaces included.
      return rebelPath;
    }
  }
  
  private static String copyFile(String from, String to) throws Exception{
    // The copy keeps the source file name, so each call overwrites the previous copy in the temp
    // directory.
    File fromFile = new File(from), toFile = new File(to, fromFile.getName());
    if(!fromFile.exists()) {
      throw new IOException("File not found: " + from);
    }
    if(!fromFile.isFile()) {
      throw new IOException("Can't copy directories: " + from);
    }
    if(!fromFile.canRead()) {
      throw new IOException("Can't read file: " + from);
    }
    // Only the target directory is checked for write access; the target file itself is checked
    // when it is opened below.
    if(!(new File(to)).canWrite()) {
      throw new IOException("Can't write to: " + to);
    }
    FileInputStream fis  = new FileInputStream(fromFile);
    FileOutputStream fos = new FileOutputStream(toFile);
    byte[] buffer = new byte[4096];
    int bytesRead;
    // Copies 4096-byte chunks until read returns -1 at end of file.
    while ((bytesRead = fis.read(buffer)) != -1) {
      fos.write(buffer, 0, bytesRead); // write
    }
    fis.close();
    fos.close();
    return toFile.getAbsolutePath();
  }

  public static boolean isRebelConfigured() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    // A null, blank or nonexistent path counts as not configured.
    if (rebelPath == null || "".equals(rebelPath.trim())) {
      return false;
    }
    if (!new File(rebelPath).exists()) {
      return false;
    }
    return true;
  }

  public static void checkConfig(RunConfiguration rc) throws RuntimeConfigurationException {
    // A missing JRebel jar throws an error first; for WebSphere 6.1 or later, checkWas then always
    // ends by throwing a warning.
    checkConfig();

    if (isWebSphere(rc) && isWasAtLeast61(rc)) {
      checkWas(rc);
    }
  }

  private static void checkConfig() throws RuntimeConfigurationException {
    if (!isRebelConfigured()) {
      String javaRebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  public static Executor getExecutor(String id) {
    return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  public static void attachConsoleFilter(final Project project, RunContentDescriptor rd, final String toolWindowId) {
    if (rd == null) {
      return;
    }
    // do not attach to non console executions
    ExecutionConsole ec = rd.getExecutionConsole();
    // Only ConsoleView consoles accept message filters, so other consoles get no reload warning.
    if (ec instanceof ConsoleView) {
      ((ConsoleView) ec).addMessageFilter(new Filter() {

        @Override
        public Result applyFilter(String line, int i) {
          if (line != null) {
            line = line.trim();
            if (line.endsWith("could not be reloaded!")) {
              ToolWindowManager.getInstance(project).notifyByBalloon(toolWindowId, MessageType.ERROR,
                      "JRebel: some classes could not be reloaded!");
            }
          }
          // Returning null leaves the console output unchanged; the filter only watches for the
          // reload failure text.
          return null;
        }

      });
    }
  }

  public static void fixBeforeExec(RunProfile profile) {
    try {
      RunConfiguration rc = (RunConfiguration) profile;
      // Before a WebSphere 6.1+ launch, server.xml is rewritten to include -Xshareclasses:none;
      // errors are ignored so the launch is never blocked.
      if (isWebSphere(rc)) {
        WebSphereModel webSphereModel = getWebSphereModel(rc);

        if (isWasAtLeast61(rc)) {
          fixWasSharedClasses(webSphereModel);
        }
      }
    } catch (Exception ignore) {
    }
  }

  private static void checkWas(RunConfiguration rc) throws RuntimeConfigurationException {
    final WebSphereModel webSphereModel = getWebSphereModel(rc);

    File file = getWasServerXml(webSphereModel);

    RuntimeConfigurationException warning = new RuntimeConfigurationWarning(
            "Server jvm arguments must contain -Xshareclasses:none");
    // The quick fix is offered only when server.xml is writable; the warning is thrown either way.
    if (file.canWrite()) {
      warning.setQuickFix(new Runnable() {
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          } catch (Exception ignore) {
            RebelLog.error(ignore);
          }
        }
      });
    }
    throw warning;
  }

  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    WebSphereXmlArgStore argStore = new WebSphereXmlArgStore(getWasServerXml(webSphereModel));
    // Adds the single shareclasses argument to the JVM arguments stored in server.xml.
    argStore.apply(ArgChanges.addOne(RebelArgs.SHARECLASSES_NONE));
  }

  private static File getWasServerXml(WebSphereModel webSphereModel) {
    // Example: profile /was/p, cell c1, node n1 and server s1 give
    // /was/p/config/cells/c1/nodes/n1/servers/s1/server.xml.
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

  private static boolean isWasAtLeast61(RunConfiguration rc) {
    // A run configuration that is not a CommonModel throws ClassCastException here.
    final CommonModel cm = (CommonModel) rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if (applicationServer == null) {
      // A configuration with no application server counts as 6.1 or later, so the check and the
      // fix both apply.
      return true;
    }
    try {
      WebSphereVersion version = WebSphereVersionUtil.createVersion(applicationServer);
      // A null version also counts as 6.1 or later; otherwise the version's isUseIbmAlgorithm flag
      // decides.
      return version == null || version.isUseIbmAlgorithm();
    } catch (Exception e) {
      RebelLog.error(e);
      // A failure while reading the version is logged and treated as 6.1 or later.
      return true; // assume is 6.1
    }
  }

  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }

  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    // Every caller checks isWebSphere first, then reads the server model as a WebSphereModel.
    return (WebSphereModel) ((CommonModel) rc).getServerModel();
  }

}
