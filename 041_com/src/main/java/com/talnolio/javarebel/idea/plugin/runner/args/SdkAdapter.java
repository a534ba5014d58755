/*
 * Adapts an IDE SDK to the JavaVM and JavaVM2 interfaces by reading the version string from the
 * SDK and locating the java executable under its home path. Detailed version data and version
 * properties come from probing that executable through the JVM helpers. A single JVMCache rooted
 * in the system temp directory is shared by every instance.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.impl.SdkVersionUtil;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.jvm.JavaVM2;

public class SdkAdapter implements JavaVM, JavaVM2 {

    private final Sdk          sdk;
    private JavaVM2            vm2FromPath;
    /**
     * Created once in the static initializer, so every adapter reuses the same cache.
     */
    private final static JVMCache jvmCache;

    static {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        jvmCache = JVMCache.getInstance(tmpDir);
    }

    public SdkAdapter(Sdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public String pathToJavaExe() {
        return JVMUtil.findJavaExecutable(new File(FileUtil.toSystemDependentName(sdk.getHomePath())))
                .getAbsolutePath();
    }

    /**
     * Treats the SDK as IBM whenever the helper returns a non-null line for the "IBM" search over
     * "java -version" output.
     */
    public boolean isIBM() {
        // TODO: see if we can get vendor information also from intelijs sdks
        String line = SdkVersionUtil
                .readVersionFromProcessOutput(sdk.getHomePath(), new String[] {pathToJavaExe(),
                        "-version"}, "IBM");
        return line != null;
    }

    /**
     * A bootstrap is needed for IBM VMs or for versions that start with "1.4".
     */
    public boolean needsRebelBootstrap() {
        return isIBM() || !isJava5OrLater();
    }

    public long lastModified() {
        return 0;
    }

    @Override
    public String getJavaVersion() {
        return sdk.getVersionString();
    }

    /**
     * A missing version counts as Java 5 or later; only "1.4" prefixes are excluded, so "1.5.0_22"
     * gives true.
     */
    public boolean isJava5OrLater() {
        String ver = getJavaVersion();
        return ver == null || !ver.startsWith("1.4");
    }

    public boolean isJava6OrLater() {
        String ver = getJavaVersion();
        return ver == null || (!ver.startsWith("1.4") && !ver.startsWith("1.5"));
    }

    @Override
    public String getDetailedVersion() {
        return DetectJVM.getJavaExeJVM(pathToJavaExe()).getDetailedVersion();
    }

    @Override
    public Map<String, String> getVersionProperties() {
        // The probed VM is kept only when it implements JavaVM2; otherwise the cache is consulted
        // again on the next call and an empty map is returned.
        if (vm2FromPath == null) {
            JavaVM javaExeJVM = jvmCache.getJavaExeJVM(pathToJavaExe());
            if (javaExeJVM instanceof JavaVM2) {
                vm2FromPath = (JavaVM2) javaExeJVM;
            }
        }

        if (vm2FromPath != null) {
            return vm2FromPath.getVersionProperties();
        }
        return Collections.emptyMap();
    }
}
