package org.zeroturnaround.common.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Resolves JAVA_HOME by sourcing a server's own environment scripts in a generated script and
 * reading the value that it echoes last.
 */
public abstract class ScriptJavaHomeResolver implements JavaHomeResolver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ScriptJavaHomeResolver.class);

  private static final String JAVA_HOME = "JAVA_HOME";

  private final File tmpDir;
  private final Map<String, String> env;

  protected ScriptJavaHomeResolver(File tmpDir, Map<String, String> env) {
    this.tmpDir = tmpDir;
    this.env = env;
  }

  /**
   * @return the scripts to source in this order (those that don't exist are skipped).
   */
  protected abstract List<File> getScripts(boolean windows);

  /**
   * @return the name that the generated script gets in the temporary directory.
   */
  protected abstract String getResolverName();

  public Maybe<String> getJavaHome() {
    boolean windows = EnvironmentUtil.isWindows();
    StringBuilder command = new StringBuilder(windows ? "@echo off\n" : "");
    for (File script : getScripts(windows)) {
      String path = script.getAbsolutePath();
      if (windows)
        command.append("if exist \"").append(path).append("\" call \"").append(path).append("\"\n");
      else
        command.append("if [ -r \"").append(path).append("\" ]; then\n . \"").append(path).append("\" > /dev/null 2>&1\nfi\n");
    }
    command.append(windows ? "echo %" + JAVA_HOME + "%" : "echo $" + JAVA_HOME);
    try {
      File resolverScript = new File(tmpDir, getResolverName() + (windows ? ".bat" : ".sh"));
      FileUtils.writeStringToFile(resolverScript, command.toString());
      FileUtilsBackports.setExecutable(resolverScript, true);
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath());
      String javaHome = result.lastLineOfOutput();
      log.debug("{} resolved JAVA_HOME to '{}'", getResolverName(), javaHome);
      return JavaHomeJVM.isValid(javaHome) ? Maybe.some(javaHome.trim()) : Maybe.<String>none();
    }
    catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }
}
