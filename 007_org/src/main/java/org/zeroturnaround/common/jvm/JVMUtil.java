/*
 * Finds a Java executable inside an installation and builds a compact version string from JVM
 * system properties. getPathToJavaFallback starts from the running JVM's java.home and falls back
 * to the bare name "java" when no executable is found there.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JVMUtil.class);

  public static final String JAVA_HOME = "java.home";
  public static final String JAVA_SPECIFICATION_VERSION = "java.specification.version";
  public static final String JAVA_VERSION = "java.version";
  public static final String JAVA_VENDOR = "java.vendor";
  public static final String JAVA_VM_NAME = "java.vm.name";
  public static final String JAVA_VM_VERSION = "java.vm.version";
  public static final String JAVA_VM_INFO = "java.vm.info";
  public static final String JAVA_VM_VENDOR = "java.vm.vendor";
  public static final String OS_ARCH = "os.arch";

  /**
   * The property names a target JVM is asked for when its version is read, as
   * JavaExeJVM.getVersionProperties does.
   */
  public static final List<String> JVM_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
      JAVA_HOME,
      JAVA_SPECIFICATION_VERSION,
      JAVA_VERSION,
      JAVA_VENDOR,
      JAVA_VM_NAME,
      JAVA_VM_VERSION,
      JAVA_VM_INFO,
      JAVA_VM_VENDOR,
      OS_ARCH)
  );

  /**
   * Eight digits, an underscore and one or more digits, such as 12345678_9; used to cut an IBM
   * vm.info down to that token.
   */
  private static final Pattern IBM_VM_INFO = Pattern.compile("\\d{8}_\\d+");

  /**
   * This method will always return valid value - "java" if no other is found.
   */
  public static String getPathToJavaFallback() {
    final String javaHomeProp = System.getProperty(JAVA_HOME);
    final File javaHome = javaHomeProp != null? new File(javaHomeProp) : null;
    return getPathToJava(javaHome).getOrElse("java");
  }

  public static Maybe<String> getPathToJava(File installLocation) {
    if (installLocation != null) {
      final File javaExe = findJavaExecutable(installLocation);
      if (javaExe != null) return Maybe.some(javaExe.getAbsolutePath());
    }
    return Maybe.none();
  }

  private static final String[] candidateJavaFiles = new String[] {
      "java",
      "java.exe",
      "j9",
      "j9.exe"
  };

  private static final String[] candidateJavaLocations = new String[] {
      "jre" + File.separatorChar + "bin" + File.separatorChar,
      "bin"  + File.separatorChar
  };

  /**
   * Guess location of the Java executable. It looks for it in the jre/bin and bin folders of the given
   * installation.
   */
  @Nullable
  public static File findJavaExecutable(File vmInstallLocation) {
    log.trace("JVMUtil.findJavaExecutable() vmInstallLocation=" + vmInstallLocation);
    // File names form the outer loop, so java in jre/bin and then bin is tried before java.exe,
    // then j9 and j9.exe; the first regular file wins, and null means none exist.
    for (String candidateJavaFile: candidateJavaFiles) {
      for (String candidateJavaLocation: candidateJavaLocations) {
        final File javaFile = new File(vmInstallLocation, candidateJavaLocation + candidateJavaFile);
        if (javaFile.isFile()) return javaFile;
      }
    }
    return null;
  }

  public static String getDetailedJavaVersion(String vmName, String vmVersion, String vmInfo, String vmVendor, String osArch) {
    // For a vendor containing IBM, vmInfo shrinks to its first token like 12345678_9 and stays as
    // given when none is found.
    if (vmVendor != null && vmVendor.contains("IBM")) {
      Matcher m = IBM_VM_INFO.matcher(vmInfo);
      if (m.find()) {
        vmInfo = m.group();
      }
    }
    // A null osArch counts as 64; otherwise a name containing 64 gives 64, so amd64 gives 64 and
    // x86 gives 32, and the result reads like name_version_info_64.
    String jrebelArch = osArch != null && !osArch.contains("64")? "32" : "64";
    return vmName + '_' + vmVersion + '_' + vmInfo + '_' + jrebelArch;
  }

}
