package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Finds or makes the bootstrap jar of an agent for a JVM. The agent's installer writes the jar in
 * the target JVM itself (to the file named by rebel.bootstrap); the jar's path is kept in the
 * bootstrap cache.
 */
public class JRebelBootstrapUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelBootstrapUtil.class);

  private static final String INSTALL_CLASS = "com.talnolio.javarebel.java4.Install";
  private static final long TIMEOUT_MINUTES = 5;

  public static synchronized JRebelBootstrap getBootstrapPath(JRebel jrebel, JavaVM jvm, ProgressMonitor monitor) throws Exception {
    String javaExe = jvm.pathToJavaExe();
    BootstrapKey key = new BootstrapKey(jrebel.getFullVersionString(), javaExe);
    BootstrapCache cache = new BootstrapCache(jrebel);
    String cached = cache.get(key);
    if (cached != null && new File(cached).isFile()) {
      return new JRebelBootstrap(new File(cached));
    }

    File dir = jrebel.getBootstrapCacheDir();
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File jar = new File(dir, "jrebel-bootstrap-" + Integer.toHexString(key.hashCode()) + ".jar");
    log.info("Generating bootstrap jar {} for {}", jar, javaExe);
    ProcessResult result = new ProcessExecutor()
        .command(javaExe, "-Drebel.bootstrap=" + jar.getAbsolutePath(), "-cp", jrebel.getJarFile().getAbsolutePath(), INSTALL_CLASS)
        .readOutput(true)
        .timeout(TIMEOUT_MINUTES, TimeUnit.MINUTES)
        .execute();
    if (result.exitValue() != 0 || !jar.isFile()) {
      throw new IllegalStateException("Could not generate the bootstrap jar for " + javaExe + ": " + result.outputString("UTF-8"));
    }
    cache.put(key, jar.getAbsolutePath());
    return new JRebelBootstrap(jar);
  }
}
