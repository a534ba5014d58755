/*
 * Reads WebLogic settings, chiefly the Java home, either by running a domain's bin/setDomainEnv
 * script or by reading the install's .product.properties file. For a script lookup, a small script
 * is written to tmpDir that loads setDomainEnv and echoes one variable, and its trimmed output
 * becomes the value. getJavaHome tries the domain script first and falls back to WLS_JAVA_HOME
 * from the product properties when that gives none. Errors caught while running or reading are
 * logged and turn into none.
 */
package org.zeroturnaround.common.server.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.Function0;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WLSVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WLSVariables.class);

  /**
   * Optional: without it only the domain script route can produce a value.
   */
  private final Maybe<File> serverDir;
  private final File domainDir;
  private final File tmpDir;

  public WLSVariables(Maybe<File> serverDir, File domainDir, File tmpDir) {
    log.debug("WLSVariables.WLSVariables() serverDir=" + (serverDir.isDefined() ? serverDir.get() : "none") + " domainDir=" + domainDir + " tmpDir=" + tmpDir);
    this.serverDir = serverDir;
    this.domainDir = domainDir;
    this.tmpDir = tmpDir;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromDomainEnv("JAVA_HOME").orElse(new Function0<Maybe<String>>() {

      public Maybe<String> apply() {
        return resolveVariableFromProductProperties("WLS_JAVA_HOME");
      }
    });
  }

  /**
   * The vendor is passed to the script as JAVA_VENDOR, so setDomainEnv runs with that variable
   * already set.
   */
  public Maybe<String> getJavaHome(String vendor) {
    log.debug("WLSVariables.getJavaHome() vendor=" + vendor);
    return resolveVariableFromDomainEnv("JAVA_HOME", Collections.singletonMap("JAVA_VENDOR", vendor)).orElse(new Function0<Maybe<String>>() {

      public Maybe<String> apply() {
        return resolveVariableFromProductProperties("WLS_JAVA_HOME");
      }
    });
  }

  public Maybe<String> resolveVariableFromProductProperties(String name) {
    // A missing serverDir, a missing or unreadable file and an absent key all give none.
    if (!serverDir.isDefined()) {
      return Maybe.none();
    }
    Properties productProps = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(new File(serverDir.get(), ".product.properties"));
      productProps.load(in);
      String value = productProps.getProperty(name);
      log.debug("WLSVariables.resolveVariableFromProductProperties name[" + name + "]" + " value[" + value + "]");
      return (value != null) ? Maybe.some(value) : Maybe.<String>none();
    } catch (Exception e) {
      log.error(e);
      return Maybe.none();
    } finally {
      // in is still null when opening the file failed; closeQuietly accepts that.
      IOUtils.closeQuietly(in);
    }
  }

  public Maybe<String> resolveVariableFromDomainEnv(String name) {
    return resolveVariableFromDomainEnv(name, SafeExec.EMPTY_ENV);
  }

  public Maybe<String> resolveVariableFromDomainEnv(String name, Map<String, String> env) {
    try {

      boolean windows = EnvironmentUtil.isWindows();
      // Must match the extension used by makeResolverScript: .cmd on Windows, .sh elsewhere.
      String ext = windows ? ".cmd" : ".sh";
      File resolverScript = makeResolverScript(name, windows);

      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), new File(domainDir, "bin/setDomainEnv" + ext).getAbsolutePath());
      // The whole output is trimmed and used, not just its last line. On Unix the output of the
      // sourced script is discarded, so only the echo remains.
      String output = result.output.trim();
      log.debug("WLSVariables.resolveVariableFromDomainEnv" + " result.output[" + result.output + "]");
      // An unset variable makes echo print an empty line, which trims to "" and gives none.
      return (!output.isEmpty()) ? Maybe.some(output) : Maybe.<String>none(); 
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String ext = (windows) ? ".cmd" : ".sh";
    // On Windows, "@" keeps the commands themselves out of the output. On Unix, $1 is sourced with
    // its output sent to /dev/null before the echo.
    String command = (windows) ? "@call %1\n@echo %" + name + "%" : ". $1 &> /dev/null; echo $" + name;
    // The variable name is part of the file name, e.g. resolve_from_domainEnv_JAVA_HOME.sh, so
    // each variable gets its own script.
    File resolverScript = new File(tmpDir, "resolve_from_domainEnv_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

}
