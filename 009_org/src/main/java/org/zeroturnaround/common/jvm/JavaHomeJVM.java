package org.zeroturnaround.common.jvm;

import java.io.File;

/**
 * A JVM given by its Java home directory.
 */
public class JavaHomeJVM extends JavaExeJVM {

  private final File javaHome;

  public JavaHomeJVM(String javaHome, File tmpDir) {
    this(new File(javaHome), tmpDir);
  }

  public JavaHomeJVM(File javaHome, File tmpDir) {
    super(pathToJava(javaHome), tmpDir);
    this.javaHome = javaHome;
  }

  /**
   * @return the java executable in the home, or "java" (the one on the PATH) if there is none.
   */
  private static String pathToJava(File javaHome) {
    File javaExe = JVMUtil.findJavaExecutable(javaHome);
    return javaExe != null ? javaExe.getPath() : "java";
  }

  public File getJavaHome() {
    return javaHome;
  }

  /**
   * @return whether the home holds a java executable.
   */
  public boolean isValid() {
    return isValid(javaHome.getPath());
  }

  public static boolean isValid(String javaHome) {
    return javaHome != null && javaHome.length() > 0 && JVMUtil.findJavaExecutable(new File(javaHome)) != null;
  }
}
