/*
 * Keeps container information for the SDK: the main JAR, class and arguments captured by the
 * static init are shared by every instance, while the container name, version and temp directories
 * belong to each instance. The fields are volatile and the temp set is guarded by its own lock, so
 * values set on one thread can be read from others.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ContainerIntegration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Container integration SDK implementation.
 * 
 * This class captures and contains container-specific information.
 */
public class SDKContainerIntegrationImpl implements ContainerIntegration {
  private final Logger log = LoggerFactory.getLogger("Core-SDK");

  /**
   * Public and writable from outside; nothing in this class sets it, and isMainCalled only reports
   * it.
   */
  public static volatile boolean mainCalled = false;
  
  private static volatile String mainJar = null;
  private static volatile String mainClass = null;
  private static volatile String[] mainMethodArgs = null;

  private volatile String name = null;
  private volatile String version = null;
  
  private final Set<File> containerTempDirs = new HashSet<File>();

  public static void init(Class<?> mainClazz, String[] mainMethodArguments) {
    // first the main jar
    File mainJarFile = null;
    try {
      // Any failure locating the JAR, errors included, leaves mainJar null instead of failing
      // init.
      mainJarFile = ClassPathUtil.getJarFileForClass(mainClazz);
    } catch (Throwable t) {
      // ignored
    }
    mainJar = (mainJarFile == null ? null :
               mainJarFile.getAbsolutePath());

    // get the name
    mainClass = mainClazz.getName();
    
    // main method args
    mainMethodArgs = mainMethodArguments;
    
    Logger2 log = Logger2.getLogger("Core");
    log.info("Main JAR: " + mainJar);
    log.info("Main class: " + mainClass);
    // A null argument array is logged as null rather than passed to Arrays.asList, which would
    // throw.
    log.info("Arguments: " + (mainMethodArgs != null ? Arrays.asList(mainMethodArgs).toString() : null));
  }
  
  @Override
  public boolean isMainCalled() {
    return mainCalled;
  }

  @Override
  public String getMainJar() {
    return mainJar;
  }

  @Override
  public String getMainClass() {
    return mainClass;
  }
  
  @Override
  public String[] getMainMethodArgs() {
    // Returns the stored array itself, the same one passed to init, so changes made to it are seen
    // by later callers.
    return mainMethodArgs;
  }

  @Override
  public void setContainerInfo(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public Set<File> getContainerTempDirs() {
    synchronized (containerTempDirs) {
      // The copy is made under the lock, so callers may iterate it while other threads add
      // directories.
      return new HashSet<File>(containerTempDirs);
    }
  }

  @Override
  public boolean addContainerTempDir(File dir) {
    if (dir == null) {
      // The new Exception only records the caller's stack trace in the log.
      log.error("dir that is 'null' will not be added as a temp dir", new Exception());
      return false;
    }

    synchronized (containerTempDirs) {
      // Adding a directory already present returns false and logs nothing.
      boolean changed = containerTempDirs.add(dir);
      if (changed) {
        log.info("Adding temp directory to container integration: '{}'", dir);
      }
      return changed;
    }
  }
}
