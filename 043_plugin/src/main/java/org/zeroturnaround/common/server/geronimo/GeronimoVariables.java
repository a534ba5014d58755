package org.zeroturnaround.common.server.geronimo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.common.server.ScriptJavaHomeResolver;

/**
 * Resolves the JAVA_HOME of a Geronimo server from its bin/setenv and bin/setjavaenv scripts.
 */
public class GeronimoVariables extends ScriptJavaHomeResolver {

  private final File serverHome;

  public GeronimoVariables(File serverHome, File tmpDir, Map<String, String> env) {
    super(tmpDir, env);
    this.serverHome = serverHome;
  }

  protected List<File> getScripts(boolean windows) {
    String ext = windows ? ".bat" : ".sh";
    return Arrays.asList(new File(serverHome, "bin/setenv" + ext), new File(serverHome, "bin/setjavaenv" + ext));
  }

  protected String getResolverName() {
    return "resolve_JAVA_HOME_geronimo";
  }
}
