/*
 * Wraps a validated agent jar (a JRebelJar) and answers what a launcher needs in order to install
 * it into a given JavaVM. It reports whether a native agent library sits beside the jar, whether
 * the VM is supported and needs a bootstrap jar, and which version strings to show. The Griffin
 * flag read from the jar's manifest selects between two rules for VM support and for
 * bootstrapping. Building installation arguments and the bootstrap jar is handed to LaunchingArgs
 * and JRebelBootstrapUtil, each given this instance.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);
  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";
  protected final JRebelJar jrebelJar;

  public JRebel(@Nullable File jarFile) {
    jrebelJar = new JRebelJar(jarFile);
  }

  public File getJarFile() {
    return jrebelJar.getFile();
  }

  public boolean isEmbedded() {
    return false;
  }

  public boolean isGriffin() {
    return jrebelJar.isGriffin();
  }

  /**
   * osArch only chooses 32- or 64-bit; the library folder comes from the jar's location, and a
   * missing folder gives false without asking JRebelNativeAgent.
   */
  public boolean hasNativeAgentFor(String osArch) {
    File libFolder = getNativeAgentFolder();
    boolean vm64bit = EnvironmentUtil.is64Bit(osArch);
    boolean libFolderExists = libFolder.exists();
    boolean agentLibForOsFound = false;
    if (libFolderExists) {
      agentLibForOsFound = new JRebelNativeAgent(libFolder).agentLibForCurrentOS(vm64bit).isDefined();
    }
    log.debug("check DLL for OS with hasNativeAgentFor("
      + osArch
      + "): vm64bit="
      + vm64bit
      + ", hasLibFolder["
      + libFolder.getAbsolutePath()
      + "]="
      + libFolderExists
      + ", hasDLLForOS="
      + agentLibForOsFound);
    return agentLibForOsFound;
  }

  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }

  private File getNativeAgentFolder() {
    // jrebel.jar is located in jrebel/lib, agent in jrebel/lib
    // jrebel.jar could also be e.g. in jrebel/deps or jrebel/otherdeps
    // so the agent dll/so will be looked up in deps/lib or otherdeps/lib
    File libFolder = jrebelJar.getFile().getParentFile();
    // Only the parent's own name is compared, case-sensitively: /x/lib/jrebel.jar keeps /x/lib,
    // while /x/deps/jrebel.jar becomes /x/deps/lib.
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }

  public boolean supports(JavaVM vm) {
    // A Griffin jar accepts Java 6 or later; any other jar requires Java 9 or later.
    return isGriffin() ? vm.isJava6OrLater() : vm.isJava9OrLater();
  }

  public boolean needsBootstrapWith(JavaVM vm) {
    // For Griffin a bootstrap is needed only when useNativeAgent is false, that is on an OS other
    // than Linux, Mac or Windows; otherwise the VM decides.
    return isGriffin() ? !useNativeAgent() : vm.needsRebelBootstrap();
  }

  public File getBootstrapCacheDir() {
    return new File(JRebelCommon.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  /**
   * Where copies of the agent jar and the JVM probes' temporary files are made: the platform temp
   * directory unless an IDE subclass names its own (e.g. .intellij_temp in the JRebel user home).
   */
  public File getJRebelJarCopyDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * The JVM arguments that install this agent into the given VM.
   */
  public ArgChanges getInstallationArgs(@NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
    // LaunchingArgs receives a supplier that always returns this instance.
    return new LaunchingArgs(() -> this).getInstallationArgs(jvm, monitor);
  }

  public JRebelBootstrap getBootstrapJarFile(@NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
    return JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor);
  }

  @NotNull
  public Version getVersion() {
    return jrebelJar.getVersion();
  }

  public String getImplementationVersion() {
    // With title T and implementation version V this gives "T-V", or "T-V-griffin" for a Griffin
    // jar; a null part prints as "null".
    return jrebelJar.getImplementationTitle() + "-" + jrebelJar.getImplementationVersionString() + (isGriffin() ? "-griffin" : "");
  }

  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }

  public boolean isEnabledIn(IArgStore argStore) {
    File dummyFile = new File(".");
    // True if the store holds any one of the agent, boot classpath or native agent arguments; the
    // File handed to the builders is the current directory.
    return argStore.contains(RebelArgs.agent(dummyFile)) || argStore.contains(RebelArgs.bootClasspath()) || argStore.contains(RebelArgs.nativeAgent(dummyFile));
  }

  public boolean useNativeAgent() {
    log.debug("os.name is " + System.getProperty("os.name"));
    // Native agent use depends on the OS alone; os.name is logged so that a false result can be
    // traced.
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows();
  }

  public JRebelJar getJRebelJar() {
    return jrebelJar;
  }

  @Override
  public String toString() {
    // Reads version data through the jar's manifest cache, so it can touch the file system.
    return "JRebel{" + "jrebelJar=" + jrebelJar.getHumanReadableVersionInfo() + '}';
  }
}
