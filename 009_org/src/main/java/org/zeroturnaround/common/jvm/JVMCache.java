package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one JVM object per java executable or Java home, so that their system properties are read
 * once. An entry is read again once its executable has changed.
 */
public class JVMCache {

  private static final Map<File, JVMCache> instances = new HashMap<File, JVMCache>();

  private final File tmpDir;
  private final Map<String, JavaVM> exeJVMs = new HashMap<String, JavaVM>();
  private final Map<String, JavaVM> homeJVMs = new HashMap<String, JavaVM>();

  private JVMCache(File tmpDir) {
    this.tmpDir = tmpDir;
  }

  /**
   * @return the cache whose JVMs use the given directory for their temporary files.
   */
  public static synchronized JVMCache getInstance(File tmpDir) {
    JVMCache cache = instances.get(tmpDir);
    if (cache == null) {
      cache = new JVMCache(tmpDir);
      instances.put(tmpDir, cache);
    }
    return cache;
  }

  public synchronized JavaVM getJavaExeJVM(String pathToJava) {
    JavaVM vm = exeJVMs.get(pathToJava);
    if (vm == null || isStale(vm)) {
      vm = new JavaExeJVM(pathToJava, tmpDir);
      exeJVMs.put(pathToJava, vm);
    }
    return vm;
  }

  public synchronized JavaVM getJavaHomeJVM(String javaHome) {
    JavaVM vm = homeJVMs.get(javaHome);
    if (vm == null || isStale(vm)) {
      vm = new JavaHomeJVM(javaHome, tmpDir);
      homeJVMs.put(javaHome, vm);
    }
    return vm;
  }

  private static boolean isStale(JavaVM vm) {
    String path = vm.pathToJavaExe();
    return !"java".equals(path) && new File(path).lastModified() != vm.lastModified();
  }
}
