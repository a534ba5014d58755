/*
 * Finds the Java home a Tomcat install would use by running its own startup scripts. getJavaHome
 * writes a small shell or batch script into tmpDir and runs it with the given environment, passing
 * the install's bin/setenv and bin/setclasspath scripts as its two arguments. It then reads back
 * the value those scripts leave in JRE_HOME. The result is returned only when JavaHomeJVM accepts
 * it; otherwise, or on an I/O error, none is returned.
 */
package org.zeroturnaround.common.server.tomcat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.server.JavaHomeResolver;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CatalinaJavaHomeResolver implements JavaHomeResolver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CatalinaJavaHomeResolver.class);

  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;

  public CatalinaJavaHomeResolver(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  @Override
  public Maybe<String> getJavaHome() {
    try {

      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";

      // The helper script is rewritten on every call under the same file name in tmpDir.
      File resolverScript = makeResolverScript(JRE_HOME, windows);

      String setenv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setclasspath = new File(serverHome, "bin/setclasspath" + ext).getAbsolutePath();
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), setenv, setclasspath);
      // Only the last output line is kept, so anything the sourced scripts print before the final
      // echo is ignored.
      String javaHome = result.lastLineOfOutput();
      // An unset variable gives an empty or unusable line, which is rejected here rather than
      // returned as a path.
      return (JavaHomeJVM.isValid(javaHome)) ? Maybe.some(javaHome) : Maybe.<String>none();
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command = null;
    // CLASSPATH is cleared first so the caller's value does not leak into what setclasspath
    // computes. setenv is optional in Tomcat, so %1 is only called when it exists, while %2 is
    // always called.
    if (windows) {
      command =
          "@echo off\n" +
          "SET CLASSPATH=\n" +
          "if exist \"%1\" call \"%1\"\n" +
          "call \"%2\"\n" +
          "echo %" + name + "%";
    } else {
      // The scripts are sourced with "." rather than run, so the variables they set stay in the
      // same shell for the final echo. $1 is sourced only when it is readable.
      command =
          "CLASSPATH=\n" +
          "if [ -r \"$1\" ]; then\n" +
          " . \"$1\"\n" +
          "fi\n" +
          ". \"$2\"\n" +
          "echo $" + name;
    }
    String ext = (windows) ? ".bat" : ".sh";
    File resolverScript = new File(tmpDir, "resolve_JAVA_HOME_catalina" + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

  /**
   * Runs the resolver against a fixed local install and prints the result when one is found.
   */
  public static void main(String[] args) {
    CatalinaJavaHomeResolver vars = new CatalinaJavaHomeResolver(new File("M:/opt/apache-tomcat-7.0.12"), new File("C:/tmp"), Collections.<String, String>emptyMap());
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      System.out.println("JAVA_HOME=" + javaHome.get());
    }
  }

}
