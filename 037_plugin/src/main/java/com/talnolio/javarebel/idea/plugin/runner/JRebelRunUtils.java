/*
 * Prepares IDE run configurations for launching with JRebel. patch adds the agent to the JVM
 * arguments: WebSphere and pre-9 WebLogic configurations get a prepended boot class path of the
 * bootstrap jar plus the JRebel jar, all others get -javaagent, and Glassfish also gets the agent
 * options in the _JAVA_OPTIONS environment variable. checkConfig validates the JRebel path from
 * the plugin settings and, for WebSphere 6.1 or later, raises a shared-classes warning.
 * fixBeforeExec runs before launch to edit the WebSphere server.xml and to generate the bootstrap
 * jar with the server's or the project's java. The remaining helpers identify server types by
 * configuration type id and build server paths.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.DataManager;
import com.intellij.j2ee.webSphere.applicationServer.WebSpherePersistentData;
import com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.appServerIntegrations.ApplicationServer;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.PluginSettingsComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class JRebelRunUtils {

  /**
   * Fallback directories used by fixJRebelPath when the system temp directory path itself contains
   * a space.
   */
  public static final String WIN_TMP = "C:\\Temp";
  public static final String UNIX_TMP = "/tmp";

  /**
   * Changes the launch parameters in place. Agent arguments are inserted at position 0, so they
   * come before any existing VM arguments; -Xshareclasses:none is inserted at 0 after the boot
   * class path, so it ends up first. Logging and user JRebel arguments are appended at the end.
   * The casts require the run profile to be a RunConfiguration and the settings data to be an
   * IRebelRunnerSettings.
   */
  public static void patch(JavaParameters javaParameters, RunnerSettings runnerSettings) throws ExecutionException
  {
    RunConfiguration rc = (RunConfiguration) runnerSettings.getRunProfile();

    if (needsBootstrap(runnerSettings)) {
      final String separator = System.getProperty("path.separator");
      // The value is the bootstrap jar, then the JRebel jar, joined by the platform path
      // separator, e.g. /opt/jrebel/jrebel-bootstrap.jar:/opt/jrebel/jrebel.jar on Unix.
      javaParameters.getVMParametersList().addAt(0, "-Xbootclasspath/p:" + getBootstrapPath(runnerSettings) + separator + fixJRebelPath());
      if (isWebSphere(rc) && isWasAtLeast61((rc))) {
        javaParameters.getVMParametersList().addAt(0, "-Xshareclasses:none");
      }
    } else {
      javaParameters.getVMParametersList().addAt(0, "-javaagent:" + fixJRebelPath());
    }

    IRebelRunnerSettings jrs = (IRebelRunnerSettings)runnerSettings.getData();
    if (jrs.isLoggingEnabled()) {
      javaParameters.getVMParametersList().add("-Drebel.log=true");
    }
    if (jrs.getJrebelArgs() != null) {
      ParametersList jp = new ParametersList();
      // addParametersString splits the user's string into separate parameters, so "-Da=1 -Db=2"
      // becomes two VM arguments.
      jp.addParametersString(jrs.getJrebelArgs());
      javaParameters.getVMParametersList().addAll(jp.getArray());
    }
    // For Glassfish the agent options are also passed through _JAVA_OPTIONS
    if (isGlassfish(rc)) {
      // The environment map may not exist yet, so one is created before the entry is added.
      if (javaParameters.getEnv() == null) {
        javaParameters.setEnv(new HashMap<String, String>());
      }
      ParametersList pl = new ParametersList();
      pl.add("-javaagent:" + fixJRebelPath());
      if (jrs.isLoggingEnabled()) {
        pl.add("-Drebel.log=true");
      }
      if (jrs.getJrebelArgs() != null) {
        ParametersList jp = new ParametersList();
        jp.addParametersString(jrs.getJrebelArgs());
        pl.addAll(jp.getArray());
      }
      // The same agent, logging and user arguments are joined into one string, replacing any
      // _JAVA_OPTIONS entry already in the map.
      javaParameters.getEnv().put("_JAVA_OPTIONS", pl.getParametersString());
    }
  }

  /**
   * Returns a JRebel jar path without spaces where it can. A path with no space is returned as is;
   * otherwise the jar is copied into a temp directory and the copy's absolute path is returned,
   * e.g. a jar under "C:\Program Files\jrebel" with C:\Temp as the temp dir gives
   * C:\Temp\jrebel.jar. A failure to create the directory or to copy falls back to the original
   * path.
   */
  private static String fixJRebelPath() {
    String rebelPath = PluginSettingsComponent.getInstance().getRebelPath();
    if (!rebelPath.contains(" ")) {
      return rebelPath;
    }
    String tmpDirPath = System.getProperty("java.io.tmpdir");
    // A temp directory that also has a space would not help, so a fixed directory is chosen by
    // operating system name.
    if (tmpDirPath.contains(" ")) {
      String os = System.getProperty("os.name");
      tmpDirPath = os.toLowerCase().contains("windows") ? WIN_TMP : UNIX_TMP;
    }
    File tmpDir = new File(tmpDirPath);
    // mkdirs is only tried when the directory is missing; if it cannot be made, the original path
    // is used.
    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
      return rebelPath;
    }
    try {
      return copyFile(rebelPath, tmpDirPath);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return rebelPath;
  }

  /**
   * Copies the file into directory to under the same name, overwriting any existing file, and
   * returns the target's absolute path. The checks run before any stream opens, so a missing,
   * unreadable or directory source, or an unwritable target, gives an IOException naming the path.
   */
  private static String copyFile(String from, String to) throws Exception {
    File fromFile = new File(from);
    File toFile = new File(to, fromFile.getName());
    if (!fromFile.exists()) {
      throw new IOException("File not found: " + from);
    }
    if (!fromFile.isFile()) {
      throw new IOException("Can't copy directories: " + from);
    }
    if (!fromFile.canRead()) {
      throw new IOException("Can't read file: " + from);
    }
    // An existing target file is judged by its own write permission; otherwise the directory's
    // permission decides.
    if (toFile.exists() ? !toFile.canWrite() : !new File(to).canWrite()) {
      throw new IOException("Can't write to: " + to);
    }
    FileInputStream fis = new FileInputStream(fromFile);
    FileOutputStream fos = new FileOutputStream(toFile);
    byte[] buffer = new byte[4096];
    int bytesRead;
    while ((bytesRead = fis.read(buffer)) != -1) {
      fos.write(buffer, 0, bytesRead);
    }
    fis.close();
    fos.close();
    return toFile.getAbsolutePath();
  }

  /**
   * True only when a non-blank JRebel path is set and something exists there; a directory also
   * passes, since only exists is checked.
   */
  public static boolean isRebelConfigured() {
    String rebelPath = PluginSettingsComponent.getInstance().getRebelPath();
    if (rebelPath == null || "".equals(rebelPath.trim()) || !new File(rebelPath).exists()) {
      return false;
    }
    return true;
  }

  /**
   * The JRebel path is checked first, so a missing jar is reported before anything else; for
   * WebSphere 6.1 or later checkWas then always throws its warning.
   */
  public static void checkConfig(RunnerSettings settings) throws RuntimeConfigurationException {
    RunConfiguration rc = (RunConfiguration) settings.getRunProfile();
    checkConfig();
    if (isWebSphere(rc) && isWasAtLeast61((rc))) {
      checkWas(settings);
    }
  }

  private static void checkConfig() throws RuntimeConfigurationException {
    if (!isRebelConfigured()) {
      String javaRebelPath = PluginSettingsComponent.getInstance().getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  /**
   * Takes the project from the data context of the focused component, so the result depends on UI
   * focus and can be null when no project is in that context.
   */
  public static Project getCurrentProject() {
    DataContext dataContext = DataManager.getInstance().getDataContext();
    return DataKeys.PROJECT.getData(dataContext);
  }

  public static Executor getExecutor(String id) {
    return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  /**
   * Adds a console filter that shows an error balloon in the given tool window for each output
   * line ending in "could not be reloaded!" after trimming. The filter returns null, so console
   * text is never changed or linked. Nothing happens when there is no descriptor or the console is
   * not a ConsoleView.
   */
  public static void attachConsoleFilter(final Project project, RunContentDescriptor rd, String toolWindowId) {
    if (rd == null) return;
    ExecutionConsole ec = rd.getExecutionConsole();
    if (ec instanceof ConsoleView) {
      final String finToolWindowId = toolWindowId;
      ((ConsoleView) ec).addMessageFilter(new Filter() {
        @Override
        public Result applyFilter(String line, int entireLength) {
          if (line != null) {
            line = line.trim();
            if (line.endsWith("could not be reloaded!")) {
              ToolWindowManager.getInstance(project).notifyByBalloon(finToolWindowId, MessageType.ERROR, "JRebel: some classes could not be reloaded!");
            }
          }
          return null;
        }
      });
    }
  }

  /**
   * For WebSphere 6.1 or later, server.xml first gets -Xshareclasses:none. The java executable
   * comes from the WebSphere install or, for pre-9 WebLogic, from the project JDK, and the
   * bootstrap jar is generated with it. Every exception is swallowed, so a failure here never
   * stops the launch.
   */
  public static void fixBeforeExec(RunnerSettings settings)
  {
    try {
      if (needsBootstrap(settings)) {
        RunConfiguration rc = (RunConfiguration) settings.getRunProfile();
  
        String javaPath = null;
  
        if (isWebSphere(rc)) {
          final WebSphereModel webSphereModel = getWebSphereModel(rc);
          if (isWasAtLeast61((rc))) {
            fixWasSharedClasses(webSphereModel);
          }
          javaPath = getWasJavaPath(webSphereModel);
        }
  
        // needsBootstrap already holds here, so the configuration is either WebSphere or pre-9
        // WebLogic; this check picks the WebLogic case.
        if (isWeblogic(rc) && !isWeblogicAtLeast9(rc)) {
          final WeblogicModel weblogicModel = getWeblogicModel(rc);
          javaPath = getWeblogicJavaPath(weblogicModel);
        }
  
        // javaPath stays null when the project has no JDK, and then no jar is generated.
        if (javaPath != null) {
          genBootstrap(javaPath, PluginSettingsComponent.getInstance().getRebelPath());
        }
      }
    } catch (Exception ignore) {
    }
  }

  private static void genBootstrap(String java, String rebel) throws IOException {
    // Each argument is passed whole, so paths with spaces work. The output is read so the process
    // never blocks on a full pipe, then it is waited for, so the jar is complete.
    Process process = new ProcessBuilder(java, "-jar", rebel).redirectErrorStream(true).start();
    InputStream in = process.getInputStream();
    byte[] buffer = new byte[4096];
    while (in.read(buffer) != -1) { }
    in.close();
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the IOException, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while generating bootstrap jar");
    }
  }

  /**
   * Always throws a warning about the shared classes argument. A quick fix that edits server.xml
   * is attached only when that file is writable.
   */
  private static void checkWas(RunnerSettings settings) throws RuntimeConfigurationException {
    RunConfiguration rc = (RunConfiguration) settings.getRunProfile();
    final WebSphereModel webSphereModel = getWebSphereModel(rc);
    final File file = getWasServerXml(webSphereModel);
    RuntimeConfigurationException warning = new RuntimeConfigurationWarning("Server jvm arguments must contain -Xshareclasses:none");
    if (file.canWrite()) {
      warning.setQuickFix(new Runnable() {
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          } catch (Exception ignore) {}
        }
      });
    }
    throw warning;
  }

  /**
   * Adds -Xshareclasses:none to the genericJvmArguments attribute of
   * processDefinitions/jvmEntries, but only when it is not already there. A missing attribute
   * counts as empty and becomes " -Xshareclasses:none". The document is written to a temp file and
   * then swapped in by delete and rename.
   */
  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    final File file = getWasServerXml(webSphereModel);
    Document doc = JDOMUtil.loadDocument(file);
    Element el = doc.getRootElement().getChild("processDefinitions").getChild("jvmEntries");
    String genericJvmArguments = StringUtils.defaultString(el.getAttributeValue("genericJvmArguments"));
    if (!genericJvmArguments.contains("-Xshareclasses:none")) {
      el.setAttribute("genericJvmArguments", genericJvmArguments + " -Xshareclasses:none");
    }
    // The temp file is created beside server.xml, so the rename stays within one directory.
    File tmp = File.createTempFile(file.getName(), null, file.getParentFile());
    JDOMUtil.writeDocument(doc, tmp, "\n");
    file.delete();
    tmp.renameTo(file);
  }

  /**
   * Builds PROFILE_PATH/config/cells/CELL_NAME/nodes/NODE_NAME/servers/SERVER_NAME/server.xml from
   * the model fields.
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

  private static String getWasJavaPath(WebSphereModel webSphereModel) {
    // The java executable is looked up two levels above the profile path, under java/bin. The
    // absolute path is not normalised, so it still contains the .. segments.
    File f = new File(webSphereModel.PROFILE_PATH, "../../java/bin/java");
    return f.getAbsolutePath();
  }

  private static boolean isGlassfish(RunConfiguration rc) {
    return testConfigType(rc, "GlassfishConfiguration");
  }

  public static boolean isWebSphere(RunConfiguration rc) {
    return testConfigType(rc, "WebSphereRunConfigurationType");
  }

  public static boolean isWeblogic(RunConfiguration rc) {
    return testConfigType(rc, "WebLogic Instance");
  }

  /**
   * Reads the server home from the WebSphere persistent data and compares version enums by
   * ordinal. With no application server the result is false; an unknown version gives true, so
   * unrecognised installs are handled as 6.1 or later.
   */
  private static boolean isWasAtLeast61(RunConfiguration rc) {
    CommonModel cm = (CommonModel) rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if (applicationServer == null) return false;
    String serverHome = ((WebSpherePersistentData) applicationServer.getPersistentData()).WEBSPHERE_APPSERVER_HOME;
    WebSphereVersionUtil.Version version = WebSphereVersionUtil.getVersion(new File(serverHome));
    if (version == null) return true;
    return version.ordinal() >= WebSphereVersionUtil.Version.V6_1.ordinal();
  }

  private static boolean isWeblogicAtLeast9(RunConfiguration rc) {
    WeblogicModel model = getWeblogicModel(rc);
    return model.isVersion9OrLater();
  }

  /**
   * The configuration type id must match the given string exactly.
   */
  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }

  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    return (WebSphereModel) ((CommonModel) rc).getServerModel();
  }

  private static WeblogicModel getWeblogicModel(RunConfiguration rc) {
    return (WeblogicModel) ((CommonModel) rc).getServerModel();
  }

  private static boolean needsBootstrap(RunnerSettings rs) {
    if (rs.getRunProfile() instanceof RunConfiguration) {
      return needsBootstrap((RunConfiguration) rs.getRunProfile());
    }
    return false;
  }

  public static boolean needsBootstrap(RunConfiguration runConfiguration) {
    // && binds tighter than ||, so this means WebSphere of any version, or WebLogic before 9.
    return isWebSphere(runConfiguration) || isWeblogic(runConfiguration) && !isWeblogicAtLeast9(runConfiguration);
  }

  /**
   * A configured bootstrap path is used unless defaults are requested or the path is blank.
   */
  private static String getBootstrapPath(RunnerSettings runnerSettings) {
    IRebelRunnerSettings jrs = (IRebelRunnerSettings)runnerSettings.getData();
    if (jrs.isUseBootstrapDefaults() || StringUtils.isBlank(jrs.getBootstrapPath())) {
      return getBootstrapDefaultPath();
    } else {
      return jrs.getBootstrapPath();
    }
  }

  private static String getBootstrapDefaultPath() {
    File f = new File(PluginSettingsComponent.getInstance().getRebelPath()).getParentFile();
    f = new File(f, "jrebel-bootstrap.jar");
    // The jar is placed beside the JRebel jar, with backslashes turned into slashes, e.g.
    // C:\jrebel\jrebel.jar gives C:/jrebel/jrebel-bootstrap.jar. A rebel path with no parent
    // resolves the name against the working directory.
    return f.getAbsolutePath().replace('\\', '/');
  }

  /**
   * The model is not read; the result is the java of the current project's JDK, so it depends on
   * getCurrentProject.
   */
  private static String getWeblogicJavaPath(WeblogicModel weblogicModel) {
    return getProjectJavaPath(getCurrentProject());
  }

  /**
   * Returns null when the project has no JDK or its home path is null; otherwise it returns the
   * absolute path of the JDK home plus bin/java.
   */
  private static String getProjectJavaPath(Project project) {
    Sdk projectJdk = ProjectRootManager.getInstance(project).getProjectJdk();
    if (projectJdk == null) {
      return null;
    }
    String javaHome = FileUtil.toSystemDependentName(projectJdk.getHomePath());
    if (javaHome == null) return null;
    return new File(javaHome, "bin/java").getAbsolutePath();
  }

}
