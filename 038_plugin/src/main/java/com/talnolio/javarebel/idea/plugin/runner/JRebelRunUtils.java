/*
 * Static helpers that a program runner calls around launch to load the agent jar at the configured
 * rebel path into a Java run configuration. patch rewrites the VM parameter list. Configurations
 * for which needsBootstrap holds get a prepended boot classpath and -noverify, others get
 * -javaagent, and debug, notification-port and proxy flags follow. fixBeforeExec runs before the
 * process starts: it adds -Xshareclasses:none to an isWebSphere server's server.xml and runs the
 * agent jar with a chosen java. checkConfig and isRebelConfigured validate the jar path, and
 * attachConsoleFilter watches console output for reload failures.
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
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.javarebel.idea.plugin.settings.LicenseServerUtils;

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
   * WIN_TMP and UNIX_TMP are the fallback copy targets fixJRebelPath uses when java.io.tmpdir
   * itself contains a space.
   */
  public static final String WIN_TMP = "C:\\Temp";

  public static final String UNIX_TMP = "/tmp";

  /**
   * The profile is cast to RunConfiguration, so any other RunProfile fails with
   * ClassCastException. addAt(0, ...) inserts in reverse call order, so for bootstrap the list
   * starts -Xshareclasses:none (when added), then -Xbootclasspath/p:, then -noverify, ahead of all
   * earlier parameters.
   */
  public static void patch(JavaParameters javaParameters, RunProfile profile, boolean debug) throws ExecutionException {
    RunConfiguration rc = (RunConfiguration) profile;
    Project project = rc.getProject();
    // Without a project nothing is added at all.
    if(project == null) {
      return;
    }
    ParametersList parameters = javaParameters.getVMParametersList();

    if(needsBootstrap(rc)) {
      // The boot classpath joins the bootstrap jar and the agent jar with the platform separator,
      // e.g. /opt/r/jrebel-bootstrap.jar:/opt/r/rebel.jar on Unix or ';' between them on Windows.
      String separator = System.getProperty("path.separator");
      parameters.addAt(0, "-noverify");
      parameters.addAt(0, "-Xbootclasspath/p:" + getBootstrapPath() + separator + fixJRebelPath());
      if(isWebSphere(rc) && isWasAtLeast61(rc)) {
        parameters.addAt(0, "-Xshareclasses:none");
      }
    } else {
      parameters.addAt(0, "-javaagent:" + fixJRebelPath());
    }
    
    // The runner in this document passes false, so that path never gets this flag.
    if(debug) {
      parameters.add("-Drebel.debugger_integration=true");
    }

    NotificationServer notifications = project.getComponent(NotificationServer.class);
    if(notifications != null) {
      int port = notifications.getPort();
      // A port of 0 is taken as no listening server, so no notification URL is passed.
      if(port != 0) {
        parameters.add("-Drebel.notification.url=http://localhost:" + port);
      }
    }
    
    parameters.addAll(LicenseServerUtils.proxyArgs());
    
    // For isGlassfish configurations the agent is also passed through the environment, in addition
    // to the VM parameters above.
    if(isGlassfish(rc)) {
      patchGlassfishParameters(javaParameters);
    }
  }

  /**
   * Creates the environment map when absent, then sets _JAVA_OPTIONS to a single -javaagent
   * parameter, replacing any value already set for that variable.
   */
  private static void patchGlassfishParameters(JavaParameters javaParameters) {
    if(javaParameters.getEnv() == null)
      javaParameters.setEnv(new HashMap());
    ParametersList pl = new ParametersList();
    pl.add("-javaagent:" + fixJRebelPath());
    javaParameters.getEnv().put("_JAVA_OPTIONS", pl.getParametersString());
  }

  // Copies the JRebel jar to a temp dir without spaces when its path contains one.
  private static String fixJRebelPath() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();

    if(!rebelPath.contains(" ")) {
      return rebelPath;
    }

    // With no space in the jar path, the jar is used where it is. Otherwise the system temp dir is
    // tried first.
    String tmpDirPath = System.getProperty("java.io.tmpdir");
    if(tmpDirPath.contains(" ")){
      String os = System.getProperty("os.name");
      tmpDirPath = os.toLowerCase().contains("windows") ? WIN_TMP : UNIX_TMP;
    }

    // Any failure while creating the directory or copying is printed, and the original spaced path
    // is returned so the launch still goes on. Each call copies again, overwriting the earlier
    // copy of the same name.
    try {
      File tmpDir = new File(tmpDirPath);
      if(!tmpDir.exists()) {
        tmpDir.mkdirs();
      }
      return copyFile(rebelPath, tmpDirPath);
    }
    catch (Exception e) {
      e.printStackTrace();
      return rebelPath;
    }
  }

  /**
   * Copies the file into directory to under its own name and returns the copy's absolute path,
   * e.g. "/My Tools/rebel.jar" into "/tmp" gives "/tmp/rebel.jar". The four checks run before any
   * stream is opened, and each failure is an IOException naming the path.
   */
  private static String copyFile(String from, String to) throws Exception {
    File fromFile = new File(from);
    File toFile = new File(to, fromFile.getName());

    if (!fromFile.exists()) throw new IOException("File not found: " + from);
    if (!fromFile.isFile()) throw new IOException("Can't copy directories: " + from);
    if (!fromFile.canRead()) throw new IOException("Can't read file: " + from);
    if (!new File(to).canWrite()) throw new IOException("Can't write to: " + to);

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
   * False for a null, blank or nonexistent path. Any existing path passes, including a directory.
   */
  public static boolean isRebelConfigured() {
    String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    if(rebelPath == null || "".equals(rebelPath.trim()) || !new File(rebelPath).exists()){
      return false;
    }
    return true;
  }

  /**
   * checkWas ends by throwing unconditionally, so for isWebSphere configurations that pass
   * isWasAtLeast61 this check always ends in a warning, after the jar path check has passed.
   */
  public static void checkConfig(RunConfiguration rc) throws RuntimeConfigurationException {
    checkConfig();
    if(isWebSphere(rc) && isWasAtLeast61(rc)){
      checkWas(rc);
    }
  }

  /**
   * The message quotes the raw setting, so a null path shows as "null".
   */
  private static void checkConfig() throws RuntimeConfigurationException {
    if(!isRebelConfigured()) {
      String javaRebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
      throw new RuntimeConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  public static Executor getExecutor(String id) {
     return ExecutorRegistry.getInstance().getExecutorById(id);
  }

  /**
   * The filter returns null for every line, so console output is never changed. Each trimmed line
   * ending in the phrase raises its own error balloon on the given tool window. A null descriptor
   * or a non-ConsoleView console leaves nothing attached.
   */
  public static void attachConsoleFilter(Project project, RunContentDescriptor rd, String toolWindowId){
    if(rd == null){
      return;
    }
    ExecutionConsole ec = rd.getExecutionConsole();
    if(ec instanceof ConsoleView){
      ((ConsoleView)ec).addMessageFilter(new Filter() {

        public Result applyFilter(String line, int entireLength) {
          if(line == null){
            return null;
          }
          line = line.trim();
          if(line.endsWith("could not be reloaded!")){
            ToolWindowManager
              .getInstance(project)
              .notifyByBalloon(toolWindowId, MessageType.ERROR, "JRebel: some classes could not be reloaded!");
          }
          return null;
        }
      });
    }
  }

  /**
   * For bootstrap configurations, picks the java executable by server type: the isWebSphere branch
   * patches server.xml when isWasAtLeast61 holds and takes java from the profile, while the pre-9
   * isWeblogic branch takes the project JDK. genBootstrap runs only when a path was found. Every
   * exception is swallowed so the launch proceeds regardless.
   */
  public static void fixBeforeExec(RunConfiguration rc) {
    try{
      if(needsBootstrap(rc)) {
        String javaPath = null;
        if(isWebSphere(rc)) {
          WebSphereModel webSphereModel = getWebSphereModel(rc);
          if(isWasAtLeast61(rc)) {
            fixWasSharedClasses(webSphereModel);
          }
          javaPath = getWasJavaPath(webSphereModel);
        }
        if(isWeblogic(rc) && !isWeblogicAtLeast9(rc)) {
          WeblogicModel weblogicModel = getWeblogicModel(rc);
          javaPath = getWeblogicJavaPath(weblogicModel, rc.getProject());
        }
        if(javaPath != null) {
          genBootstrap(javaPath, JRebelSettingsComponent.getInstance().getRebelPath());
        }
      }
    }
    catch (Exception ignore) { }
  }

  /**
   * Runs "java -jar <rebelPath>" as a separate process, reads and discards its output, and waits
   * for it to finish.
   */
  private static void genBootstrap(String javaExecutablePath, String rebelPath) throws IOException {
    Process process = new ProcessBuilder(javaExecutablePath, "-jar", rebelPath).redirectErrorStream(true).start();
    InputStream in = process.getInputStream();
    byte[] buffer = new byte[4096];
    // Output is merged and drained before waitFor so the child cannot block on a full pipe. The
    // exit code is not read.
    while (in.read(buffer) != -1) { }
    in.close();
    try {
      process.waitFor();
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag instead of dropping the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The quick fix is offered only when server.xml is writable. The warning is thrown whether or
   * not the argument is already present.
   */
  private static void checkWas(RunConfiguration rc) throws RuntimeConfigurationException {
    final WebSphereModel webSphereModel = getWebSphereModel(rc);
    File file = getWasServerXml(webSphereModel);

    RuntimeConfigurationException warning = new RuntimeConfigurationWarning("Server jvm arguments must contain -Xshareclasses:none");
    if(file.canWrite()) {
      warning.setQuickFix(new Runnable() {

        @Override
        public void run() {
          try {
            fixWasSharedClasses(webSphereModel);
          }
          catch (Exception ignore) {
            RebelLog.error(ignore);
          }
        }
      });
    }
    throw warning;
  }

  /**
   * Looks up the jvmEntries element under processDefinitions below the root. If either child is
   * missing, the call fails with NullPointerException. The flag is appended with a leading space,
   * e.g. "-Xmx512m" becomes "-Xmx512m -Xshareclasses:none", and a missing attribute becomes "
   * -Xshareclasses:none". The document is written to a temp file in the same directory, which then
   * replaces the original, even when nothing changed.
   */
  private static void fixWasSharedClasses(WebSphereModel webSphereModel) throws JDOMException, IOException {
    File file = getWasServerXml(webSphereModel);
    Document doc = JDOMUtil.loadDocument(file);
    Element el = doc.getRootElement().getChild("processDefinitions").getChild("jvmEntries");
    String genericJvmArguments = StringUtils.defaultString(el.getAttributeValue("genericJvmArguments"));
    if(!genericJvmArguments.contains("-Xshareclasses:none")) {
      el.setAttribute("genericJvmArguments", genericJvmArguments + " -Xshareclasses:none");
    }
    File tmp = File.createTempFile(file.getName(), null, file.getParentFile());
    JDOMUtil.writeDocument(doc, tmp, "\n");
    file.delete();
    tmp.renameTo(file);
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

  private static String getWasJavaPath(WebSphereModel webSphereModel) {
    // The java sits two levels above the profile. getAbsolutePath keeps the "..", e.g.
    // /was/profiles/p1/../../java/bin/java.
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
   * Casts to CommonModel. No application server gives false, while a null version counts as 6.1 or
   * later. isUseIbmAlgorithm is the test used for "at least 6.1".
   */
  private static boolean isWasAtLeast61(RunConfiguration rc) {
    CommonModel cm = (CommonModel) rc;
    ApplicationServer applicationServer = cm.getApplicationServer();
    if(applicationServer == null) {
      return false;
    }
    WebSphereVersion version = WebSphereVersionUtil.createVersion(applicationServer);
    return version == null || version.isUseIbmAlgorithm();
  }

  private static boolean isWeblogicAtLeast9(RunConfiguration rc) {
    WeblogicModel model = getWeblogicModel(rc);
    return model.isVersion9OrLater();
  }

  /**
   * Exact, case-sensitive match on the run configuration type id.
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

  /**
   * && binds tighter than ||, so this is isWebSphere or (isWeblogic and before 9).
   * Short-circuiting means isWeblogicAtLeast9 and its model cast run only for isWeblogic
   * configurations.
   */
  public static boolean needsBootstrap(RunConfiguration runConfiguration) {
    return isWebSphere(runConfiguration) || isWeblogic(runConfiguration) && !isWeblogicAtLeast9(runConfiguration);
  }

  private static String getBootstrapPath() {
    return getBootstrapDefaultPath();
  }

  /**
   * The bootstrap jar is a sibling of the agent jar, with backslashes turned into slashes, e.g.
   * C:\r\rebel.jar gives C:/r/jrebel-bootstrap.jar.
   */
  private static String getBootstrapDefaultPath() {
    File f = new File(JRebelSettingsComponent.getInstance().getRebelPath()).getParentFile();
    f = new File(f, "jrebel-bootstrap.jar");
    return f.getAbsolutePath().replace('\\', '/');
  }

  private static String getWeblogicJavaPath(WeblogicModel weblogicModel, Project project) {
    return getProjectJavaPath(project);
  }

  /**
   * Returns null when the project has no JDK or no home path, otherwise the absolute
   * JDK_HOME/bin/java.
   */
  private static String getProjectJavaPath(Project project) {
    Sdk projectJdk = ProjectRootManager.getInstance(project).getProjectJdk();
    if (projectJdk == null) {
      return null;
    }
    String javaHome = FileUtil.toSystemDependentName(projectJdk.getHomePath());
    if (javaHome == null) {
      return null;
    }
    return new File(javaHome, "bin/java").getAbsolutePath();
  }
}
