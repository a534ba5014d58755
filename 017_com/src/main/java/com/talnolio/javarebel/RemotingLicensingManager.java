package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RemotingLicensingManager {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private static final RemotingLicensingManager INSTANCE = new RemotingLicensingManager();

  private File cacheRootDirectory;

  private LicenseInfo settings = new LicenseInfo();

  private boolean ideTransactionSeen = false;

  private Set /* String className (with dots) */registeredClassNames = Collections.synchronizedSet(new HashSet());

  public RemotingLicensingManager() {
    cacheRootDirectory = RemotingManagerFactory.getInstance().getCacheRootDirectory();

    logger.info("Created RemotingLicensingManager (cacheRootDirectory = " + cacheRootDirectory.getAbsolutePath() + ")");
  }

  public boolean isReloadAllowed(String className, URL reloadedFromUrl) {
    logger.info("RemotingLicensing: is reloading allowed? className = {}, reloadedFromUrl = {} ", className, reloadedFromUrl);
    if (className == null || reloadedFromUrl == null) {
      logger.info("Allowing reloading of class '{}' - className or reloadedFromUrl is null", className);
      return true;
    }
    
    ClassReloadDto dto = ClassReloadDto.create(className, reloadedFromUrl);
    return checkReloadPermission(dto);
  }

  public void registerPath(String path) {
    if (path == null) return;

    ideTransactionSeen = true;
    if (!path.endsWith(".class")) return;

    String className = toClassName(path);

    logger.info("Remoting-licensing : registering path '{}' => class name '{}'", path, className);
    registeredClassNames.add(outerClassName(className));
  }

  public LicenseInfo getSettings() {
    return settings;
  }

  public void setSettings(LicenseInfo settings) {
    this.settings = settings;
  }

  public void initRemoting() {
    RebelMessaging.sendStatsIfDue();
    RebelMessaging.sendStartup();
  }

  private boolean checkReloadPermission(ClassReloadDto dto) {
    URL reloadedFromUrl = dto.reloadedFromUrl;
    if (reloadedFromUrl == null) {
      return false;
    }
    File f = null;
    try {
      f = ResourceUtils.getFile(dto.reloadedFromUrl);
      if (f == null) {
        return true; // not a file -> can't decide -> allow reloading.
      }
    } catch (Exception e) {
      return true; // any errors -> can't decide -> allow reloading.
    }

    boolean isChildOfCacheDirectory = isAncestorDirectory(cacheRootDirectory, f);
    if (!isChildOfCacheDirectory) {
      // the class is not stored within the cacheDirectory
      // -> must have been located somewhere in the local fs
      return true;

    }

    // So, we have to verify IDE permission to reload this class

    String slashClassName = dto.slashClassName;

    if (!ideTransactionSeen) {
      logger.info("Forbidding reloading of class '{}' - haven't seen a single authenticated IDE transaction!", slashClassName);
      return false; // we have to assume they don't have code in this project open in their IDE
    }

    if (!registeredClassNames.contains(outerClassName(slashClassName))) {
      // not in registered classes
      logger.info("Forbidding reloading of class '{}'", slashClassName);
      return false;
    }

    // we have seen this class
    logger.info("Ok to reload class '{}' from '{}'", slashClassName, reloadedFromUrl);

    return true;
  }

  public static RemotingLicensingManager getInstance() {
    return INSTANCE;
  }

  public static String toClassName(String path) {
    return StringReplacer.replace(stripClassSuffix(path), "/", ".");
  }

  private static String stripClassSuffix(String name) {
    if (name.endsWith(".class")) {
      return name.substring(0, name.length() - ".class".length());
    }
    return name;
  }

  private static String outerClassName(String className) {
    if (className.indexOf('$') != -1) {
      // return everything up to the dollar sign.
      return className.substring(0, className.indexOf('$'));
    } else {
      return className;
    }
  }

  /**
   * Determines if the given <code>file</code> parameter is a (grand)child within <code>directory</code>. Limits the walk up the parent chain to 50 levels to limit impact of invalid parental hierarchies (such as infinite loops).
   */
  public static boolean isAncestorDirectory(File directory, File file) {
    int i = 0;
    File parentFile = file.getParentFile();
    while (parentFile != null && i < 50) {
      if (parentFile.equals(directory)) {
        return true;
      }

      i++;
      parentFile = parentFile.getParentFile();
    }
    return false;
  }

}
