/*
 * A singleton that decides whether a batch of class reloads is permitted. registerClassPath
 * records top-level class names and notes that at least one path was registered. isReloadAllowed
 * applies its checks in order: a null URL is denied, a URL that does not resolve to a file is
 * allowed, anything before the first registration is denied, a file outside the cache root is
 * allowed, and inside it only registered top-level names are allowed. The name set is
 * synchronized, but the boolean flag is not.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RemotingLicensingManager implements LicensingManager2 {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-Remote");

  /**
   * Eagerly created, so the cache root is read from RemotingIntegrationFactory when this class is
   * initialized.
   */
  private static final RemotingLicensingManager INSTANCE = new RemotingLicensingManager();

  private static final String CLASS_SUFFIX = ".class";

  private File cacheRootDirectory;

  private LicenseRecord state = new LicenseRecord();

  /**
   * Set by any non-null path, even one that does not end in .class.
   */
  private boolean ideTransactionSeen = false;

  // registered using pathToClassName; do NOT put inner classes here, only top
  // classes!!
  private Set<String> registeredClassNames = Collections.synchronizedSet(new HashSet<String>());
  
  private RemotingLicensingManager() {
    cacheRootDirectory = RemotingIntegrationFactory.getInstance().getCacheRootDirectory();
    logger.info("Created RemotingLicensingManager (cacheRootDirectory = " + cacheRootDirectory.getAbsolutePath() + ")");
  }

  @Override
  public boolean allowReload(Set<ClassReloadDto> reloads) {
    // A null or empty set is allowed. Otherwise one denied class denies the whole batch.
    if (reloads == null || reloads.isEmpty()) {
      return true;
    } else {
      for (ClassReloadDto reload : reloads) {
        if (!isReloadAllowed(reload)) {
          logger.info("Denying reloading a set of classes due to probable manual tampering (caused by class '{}', reloaded from URL '{}')", reload.className, reload.reloadedFromUrl);
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public void registerClassPath(String classPath) {
    if (classPath == null) return;
    
    ideTransactionSeen = true;
    
    if (!classPath.endsWith(CLASS_SUFFIX)) return;
    
    String className = pathToClassName(classPath);
    logger.debug("Remoting-licensing : registering path '{}' => class name '{}'", classPath, className);
    // Example: "com/a/B$C.class" becomes "com.a.B$C" and is stored as "com.a.B", so any inner
    // class of a registered top class also matches.
    registeredClassNames.add(stripInnerClassName(className));
  }

  @Override
  public LicenseRecord getState() {
    return state;
  }

  @Override
  public void setState(LicenseRecord state) {
    this.state = state;
  }

  @Override
  public void notifyStarted() {

    // Licensing initialization is run and awaited only when stats are enabled. The IDE
    // notification below is always sent.
    if (PluginConfig.isStats()) {
      LicensingManager.initSynchronouslyInternal();
      LicensingManager.initSynchronously();
      LicensingManager.awaitInit();
    }

    IDENotificationsFactory.getInstance().notify(null, null, IDENotificationLevel.OFF, IDENotificationType.STARTED_CALLBACK);
  }

  private boolean isReloadAllowed(ClassReloadDto reload) {
    URL url = reload.reloadedFromUrl;
    if (url == null) return false;

    File file = null;
    try {
      file = ResourceUtils.getFile(reload.reloadedFromUrl);
      // A URL that cannot be turned into a file, including one that throws, is allowed.
      if (file == null) return true; 
    } catch (Exception ex) {
      return true;
    }
    
    String className = reload.className;
    
    // This check comes before the cache-root test, so until a path is registered even files
    // outside the cache are denied.
    if (!ideTransactionSeen) {
      logger.info("Forbidding reloading of class '{}' - haven't seen a single authenticated IDE transaction!", className);
      return false;
    }
    
    // Only files below the cache root need a registered class name.
    if (!isUnder(cacheRootDirectory, file)) return true;
    
    if (registeredClassNames.contains(stripInnerClassName(className))) {
      logger.debug("Ok to reload class '{}' from '{}'", className, url);
      return true;
    } else {
      logger.info("Forbidding reloading of class '{}'", className);
      return false;
    }
  }

  public static LicensingManager2 getInstance() {
    return INSTANCE;
  }

  public static String pathToClassName(String path) {
    // Only "/" separators become dots; backslashes are left untouched.
    return stripClassSuffix(path).replace("/", ".");
  }
  
  private static String stripClassSuffix(String s) {
    if (s.endsWith(CLASS_SUFFIX)) {
      return s.substring(0, s.length() - CLASS_SUFFIX.length());
    } else {
      return s;
    }
  }
  
  private static String stripInnerClassName(String className) {
    // Cuts at the first '$', so "a.B$C$D" becomes "a.B".
    int ix = className.indexOf('$');
    if (ix != -1) return className.substring(0, ix);
    else return className;
  }
  
  /**
   * Walks up at most 50 parent levels and compares them with File.equals, which compares abstract
   * paths without resolving them. The file itself is never compared. Example: with ancestor /c and
   * file /c/a/B.class, the parents are /c/a and then /c, which gives true.
   */
  public static boolean isUnder(File ancestor, File file1) {
    File parent = file1.getParentFile();
    int i = 0;
    while (parent != null && i < 50) {
      if (parent.equals(ancestor)) return true;

      parent = parent.getParentFile();
      i++;
    }

    return false;
  }

}
