package org.zeroturnaround.common.server.jboss;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.common.server.ScriptJavaHomeResolver;

/**
 * Resolves the JAVA_HOME of a JBoss server from the configuration script of its start script
 * (bin/run.conf or bin/standalone.conf, .conf.bat on Windows).
 */
public class JBossVariables extends ScriptJavaHomeResolver {

  private final File serverHome;
  private final String scriptName;

  public JBossVariables(File serverHome, String scriptName, File tmpDir, Map<String, String> env) {
    super(tmpDir, env);
    this.serverHome = serverHome;
    this.scriptName = scriptName;
  }

  protected List<File> getScripts(boolean windows) {
    return Collections.singletonList(new File(serverHome, "bin/" + scriptName + (windows ? ".conf.bat" : ".conf")));
  }

  protected String getResolverName() {
    return "resolve_JAVA_HOME_jboss_" + scriptName;
  }
}
