/*
 * Adapts an IntelliJ SDK to the JavaVM abstraction: it finds the java executable through the SDK
 * type or the SDK home directory, then reads version properties from a JVM detected lazily for
 * that path and kept per instance.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.AbstractJavaVM;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;

public class SdkAdapter extends AbstractJavaVM {

  private final Sdk sdk;
  private JavaVM vmFromPath;

  public SdkAdapter(Sdk sdk) {
    this.sdk = sdk;
  }

  @NotNull
  public String pathToJavaExe() {
    SdkTypeId sdkType = sdk.getSdkType();
    if (sdkType instanceof JavaSdkType) {
      JavaSdkType javaSdk = (JavaSdkType)sdkType;
      return javaSdk.getVMExecutablePath(sdk);
    }
    else {
      // SDK types that are not JavaSdkType fall back to searching the SDK home path for the
      // executable.
      File file = JVMUtil.findJavaExecutable(new File(sdk.getHomePath()));
      return file.getAbsolutePath();
    }
  }

  public long lastModified() {
    return 0L;
  }

  @NotNull
  public Map<String, String> getVersionProperties() {
    return getJavaExeJvm().getVersionProperties();
  }

   /**
    * Synchronized so concurrent callers detect once and share one JavaVM; the cached result is
    * never refreshed afterwards.
    */
   private synchronized JavaVM getJavaExeJvm() {
    if (vmFromPath == null) {
      vmFromPath = DetectJVM.getJavaExeJVM(pathToJavaExe());
    }

    return vmFromPath;
  }

  /**
   * Triggers JVM detection first if no earlier call has done so.
   */
  public void cacheJvmProperties() {
    getJavaExeJvm().cacheJvmProperties();
  }

}
