/*
 * Presents an IntelliJ SDK as a JavaVM. Version strings come from the SDK itself, while vendor
 * properties and the detailed version come from looking up the SDK's java executable in a JVM
 * cache. The properties lookup is memoized in vm2FromPath.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.jvm.JavaVM2;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class SdkAdapter implements JavaVM, JavaVM2 {

  private final Sdk sdk;
  private JavaVM2 vm2FromPath;
  /**
   * Built once from the JRebel configuration's temp directory, separate from the DetectJVM cache;
   * getDetailedVersion still goes through DetectJVM and needs that cache initialized.
   */
  private static final JVMCache jvmCache;

  static {
    File tmpDir = JRebelConfiguration.getDefault().getTempDirectory();
    jvmCache = JVMCache.getInstance(tmpDir);
  }

  public SdkAdapter(Sdk sdk) {
    this.sdk = sdk;
  }

  @NotNull
  public String pathToJavaExe() {
    File javaExe = JVMUtil.findJavaExecutable(getSdkHome());
    String absolutePath = javaExe.getAbsolutePath();
    return absolutePath;
  }

  public boolean isIBM() {
    // When no JavaVM2 is available the properties map is empty, so the vendor is null and this
    // returns false.
    String vendor = getVersionProperties().get("java.vm.vendor");
    return vendor != null && vendor.contains("IBM");
  }

  private File getSdkHome() {
    File sdkDir = new File(FileUtil.toSystemDependentName(sdk.getHomePath()));
    // Some JDK layouts nest a second jre directory inside jre
    if (new File(sdkDir, "jre/jre").exists()) {
      return new File(sdkDir, "jre");
    }
    return sdkDir;
  }

  public boolean needsRebelBootstrap() {
    return isIBM() || !isJava5OrLater();
  }

  public long lastModified() {
    return 0;
  }

  public String getJavaVersion() {
    return sdk.getVersionString();
  }

  public boolean isJava5OrLater() {
    String ver = getJavaVersion();
    // A missing version string counts as Java 5 or later; "1.4.2" gives false and "1.5.0" gives
    // true.
    return ver == null || !ver.startsWith("1.4");
  }

  public boolean isJava6OrLater() {
    String ver = getJavaVersion();
    // "1.5.0_22" gives false, "1.8.0" gives true, and a null version gives true.
    return ver == null || !(ver.startsWith("1.4") || ver.startsWith("1.5"));
  }

  public String getDetailedVersion() {
    return DetectJVM.getJavaExeJVM(pathToJavaExe()).getDetailedVersion();
  }

  public Map<String, String> getVersionProperties() {
    // The lookup is cached only once a JavaVM2 is found; otherwise each call repeats it and
    // returns an empty map.
    if (vm2FromPath == null) {
      JavaVM localJvm = jvmCache.getJavaExeJVM(pathToJavaExe());
      if (localJvm instanceof JavaVM2) {
        vm2FromPath = (JavaVM2) localJvm;
      }
    }
    if (vm2FromPath != null) {
      return vm2FromPath.getVersionProperties();
    } else {
      return Collections.emptyMap();
    }
  }
}
