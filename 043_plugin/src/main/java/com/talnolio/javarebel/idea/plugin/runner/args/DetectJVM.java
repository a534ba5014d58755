/*
 * Picks the Java VM that a run configuration will launch, so the agent can be matched to it.
 * getJVM tries sources in a fixed order. Configurations that are not Java EE server models use the
 * launch JDK or project SDK, and Tomee, Tomcat, dm Server and Jetty types use the same project
 * lookup. Next come per-server lookups that read JBoss, Geronimo, WebLogic or WebSphere settings
 * to find a Java home, and finally JAVA_HOME or a plain "java" command. Every Java-home or
 * executable path is resolved through the shared static jvmCache, so initJVMCache must run before
 * getJVM or getJavaExeJVM can resolve one.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.oss.server.JavaeeServerModel;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Function0;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.geronimo.GeronimoVariables;
import org.zeroturnaround.common.server.jboss.JBossVariables;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.server.websphere.WASLibertyVariables;
import org.zeroturnaround.common.server.websphere.WASVariables;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DetectJVM {

  private static final Log log = Log.getInstance(DetectJVM.class);
  /**
   * Starts null and is set only by initJVMCache; getJavaExeJVM and getJavaHomeJVM(String)
   * dereference it, including the call SdkAdapter.getDetailedVersion makes.
   */
  private static JVMCache jvmCache;

  public static void initJVMCache() {
    // The cache is created for the jar copy directory of the global JRebel instance, while getJVM
    // takes its directory from the instance passed to it.
    File tmpDir = JRebelRunUtils.getJRebel().getJRebelJarCopyDir();
    jvmCache = JVMCache.getInstance(tmpDir);
  }

  /**
   * A branch returns only a non-null result; a branch that finds nothing falls through to the
   * next. A non-server configuration whose project has no SDK therefore still reaches the server
   * checks and the environment fallback. For example, a JBoss configuration with no launch JDK
   * goes to the JBoss scripts, and if they yield no Java home it ends at JAVA_HOME.
   */
  public static JavaVM getJVM(JavaParameters javaParameters, RunConfiguration rc, JRebel jRebel) {
    // Directory handed to the JBoss, Geronimo and WebLogic variable readers.
    File tmpDir = jRebel.getJRebelJarCopyDir();

    // Run configurations of application servers point to existing application
    // servers and we need to use these application server JVMs for the agent.
    boolean isServer = isServerConfiguration(rc);
    // For non server apps we can use the project SDK
    if (!isServer) {
      JavaVM jvm = getProjectJVM(javaParameters, rc.getProject());
      if (jvm != null) {
        return jvm;
      }
    }

    // let's deviate from the default if the server has it's own sdk type
    if (configTypeMatches(rc, "TomeeConfiguration")
        || configTypeMatches(rc, "#com.intellij.j2ee.web.tomcat.TomcatRunConfigurationFactory")
        || configTypeMatches(rc, "com.intellij.dmserver.run.DMServerRunConfigurationType:id")
        || configTypeMatches(rc, "JettyConfiguration")) {
      JavaVM jvm = getProjectJVM(javaParameters, rc.getProject());
      if (jvm != null) {
        return jvm;
      }
    }

    // The launch JDK set in the parameters wins; the JBoss conf scripts are read only when it is
    // absent.
    if (configTypeMatches(rc, "JBossConfiguration")) {
      log.debug("Reading JBoss JVM from javaParameters");
      JavaVM jvm = getLaunchJVM(javaParameters);

      if (jvm == null) {
        jvm = getJBossJVM(javaParameters, rc, tmpDir);
      }

      if (jvm != null) {
        return jvm;
      }
    }

    if (configTypeMatches(rc, "GeronimoConfiguration")) {
      JavaVM jvm = getGeronimoJVM(javaParameters, rc, tmpDir);
      if (jvm != null) {
        return jvm;
      }
    }

    if (isWeblogic(rc)) {
      JavaVM jvm = getWebLogicJVM(javaParameters, rc, tmpDir);
      if (jvm != null) {
        return jvm;
      }
    }

    if (isWebSphere(rc)) {
      JavaVM jvm = getWebSphereJVM(javaParameters, rc);
      if (jvm != null) {
        return jvm;
      }
    }

    return getJavaHomeJVM();
  }

  /**
   * Returns false when the instanceof check itself throws, such as when CommonModel can't be
   * loaded, so getJVM then treats the configuration as a plain application.
   */
  private static boolean isServerConfiguration(RunConfiguration rc) {
    try {
      return rc instanceof CommonModel;
    } catch (Throwable e) {
      log.trace("Unable to detect configuration type in community edition: {}", e.getMessage());
      return false;
    }
  }

  @Nullable
  private static JavaVM getJavaHomeJVM() {
    // An empty JAVA_HOME counts as unset, in which case the cache resolves the bare command
    // "java".
    String javaHome = System.getenv("JAVA_HOME");
    log.trace("JAVA_HOME jvm: {}", javaHome);
    return javaHome != null && javaHome.length() > 0
      ? getJavaHomeJVM(javaHome)
      : getJavaExeJVM("java");
  }

  @Nullable
  private static JavaVM getLaunchJVM(JavaParameters javaParameters) {
    // Null parameters and a parameter set without a JDK both give null, letting callers move on to
    // the next source.
    Sdk jdk = javaParameters != null ? javaParameters.getJdk() : null;
    log.trace("Launch jvm: {}", jdk);
    return jdk != null ? new SdkAdapter(jdk) : null;
  }

  @Nullable
  private static JavaVM getProjectJVM(JavaParameters javaParameters, Project project) {
    JavaVM vm = getLaunchJVM(javaParameters);
    if (vm == null) {
      Sdk jdk = ProjectRootManager.getInstance(project).getProjectSdk();
      if (jdk != null) {
        vm = new SdkAdapter(jdk);
      }
    }
    return vm;
  }

  private static JavaVM getGeronimoJVM(JavaParameters javaParameters, RunConfiguration rc, File tmpDir) {
    // Callers pass only configurations whose type id is GeronimoConfiguration; the casts require
    // such a configuration to be a CommonModel holding a JavaeeServerModel.
    final JavaeeServerModel server = (JavaeeServerModel) ((CommonModel) rc).getServerModel();
    File serverHome = new File(server.getHome());
    // A missing environment in the parameters becomes an empty map, so the variable reader always
    // receives a map.
    Map<String, String> env = Collections.emptyMap();
    if (javaParameters != null) {
      Map<String, String> paramEnv = javaParameters.getEnv();
      if (paramEnv != null) {
        env = paramEnv;
      }
    }

    GeronimoVariables vars = new GeronimoVariables(serverHome, tmpDir, env);
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      return getJavaHomeJVM(javaHome.get());
    } else {
      return null;
    }
  }

  private static JavaVM getJBossJVM(JavaParameters javaParameters, RunConfiguration rc, File tmpDir) {
    log.debug("Reading JBoss JVM from env after executing JBoss conf scripts");
    final JavaeeServerModel server = (JavaeeServerModel) ((CommonModel) rc).getServerModel();
    File serverHome = new File(server.getHome());
    Map<String, String> env = Collections.emptyMap();
    if (javaParameters != null) {
      Map<String, String> paramEnv = javaParameters.getEnv();
      if (paramEnv != null) {
        env = paramEnv;
      }
    }

    // Picks the startup script the variables are read from. It is "standalone" when
    // bin/standalone.sh (bin/standalone.bat on Windows) exists under the server home, otherwise
    // "run"; e.g. a Linux home with only bin/run.sh gives "run".
    String scriptName = "run";
    String ext = EnvironmentUtil.isWindows() ? ".bat" : ".sh";
    if (new File(serverHome, "bin/standalone" + ext).exists()) {
      scriptName = "standalone";
    }

    JBossVariables vars = new JBossVariables(serverHome, scriptName, tmpDir, env);
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      return getJavaHomeJVM(javaHome.get());
    } else {
      return null;
    }
  }

  private static JavaVM getWebSphereJVM(JavaParameters javaParameters, RunConfiguration rc) {
    final WebSphereModel was = (WebSphereModel) ((CommonModel) rc).getServerModel();

    // Builds the server.xml path from the model fields, e.g. profile /opt/was/profiles/p1, cell
    // c1, node n1 and server s1 give
    // /opt/was/profiles/p1/config/cells/c1/nodes/n1/servers/s1/server.xml.
    String xmlName = String.format("%s/config/cells/%s/nodes/%s/servers/%s/server.xml", was.PROFILE_PATH,
      was.CELL_NAME, was.NODE_NAME, was.SERVER_NAME);
    File serverXmlPath = new File(xmlName);

    WASVariables wasVars = WASVariables.fromServerXmlPath(serverXmlPath);

    // Get jvm from websphere or websphere liberty
    Maybe<String> javaHome = wasVars.getJavaHome().orElse(new Function0<Maybe<String>>() {
      @Override
      public Maybe<String> apply() {
        WASLibertyVariables wasConfig = WASLibertyVariables.fromServerConfig(new File(was.getHome()), was.SERVER_NAME);
        return wasConfig.getJavaHome();
      }
    });

    if (javaHome.isDefined()) {
      return getJavaHomeJVM(javaHome.get());
    }

    return null;
  }

  private static JavaVM getWebLogicJVM(JavaParameters javaParameters, RunConfiguration rc, File tmpDir) {
    final WeblogicModel weblogic = (WeblogicModel) ((CommonModel) rc).getServerModel();

    // Converts the stored domain path to the platform's separators before the WebLogic variable
    // reader uses it; no separate server home is given.
    File domainHome = new File(FileUtil.toSystemDependentName(weblogic.DOMAIN_PATH));
    WLSVariables wlsVars = new WLSVariables(Maybe.<File>none(), domainHome, tmpDir);
    Maybe<String> javaHome;

    // Use the JAVA_VENDOR from the launch environment when it is set
    String vendor = null;
    if (javaParameters != null) {
      Map<String, String> env = javaParameters.getEnv();
      vendor = env != null ? env.get("JAVA_VENDOR") : null;
    }

    // A vendor from the launch environment selects the vendor-specific Java home; without one the
    // reader uses its default lookup.
    if (vendor != null) {
      javaHome = wlsVars.getJavaHome(vendor);
    } else {
      javaHome = wlsVars.getJavaHome();
    }

    if (javaHome.isDefined()) {
      return getJavaHomeJVM(javaHome.get());
    }

    return null;
  }

  private static boolean isWebSphere(RunConfiguration rc) {
    return configTypeMatches(rc, "WebSphereRunConfigurationType");
  }

  private static boolean isWeblogic(RunConfiguration rc) {
    return configTypeMatches(rc, "WebLogic Instance");
  }

  /**
   * Exact string comparison against the configuration type id, so any difference in case or
   * spacing does not match.
   */
  private static boolean configTypeMatches(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }

  /**
   * Public so SdkAdapter can resolve detailed versions through the same cache; the NotNull
   * contract rests on what the cache returns.
   */
  @NotNull
  public static JavaVM getJavaExeJVM(String pathToJava) {
    return jvmCache.getJavaExeJVM(pathToJava);
  }

  @NotNull
  private static JavaVM getJavaHomeJVM(String javaHome) {
    return jvmCache.getJavaHomeJVM(javaHome);
  }
}
