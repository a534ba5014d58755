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

/**
 * Used to control remote class reloading.
 */
public class RemotingLicensingManager {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  /**
   * Eager singleton. The constructor runs at class initialisation and reads the remoting cache
   * root.
   */
  private static final RemotingLicensingManager INSTANCE = new RemotingLicensingManager();
  private static final String CLASS_SUFFIX = ".class";

  private File cacheRootDirectory;
  private LicenseInfo2 licenseCache = new LicenseInfo2();

  // Has this JVM seen any IDE transactions?
  private boolean ideTransactionSeen = false;

  // Class names that are currently 'allowed'. Only these classes are
  // allowed to be remotely-reloaded at any given point of time.
  private Set<String> allowedClassNames = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Requires a non-null cache root directory, because it is dereferenced right away for the log
   * line.
   */
  public RemotingLicensingManager() {
    cacheRootDirectory = RemotingManagerFactory.getInstance().getCacheRootDirectory();
    LOG.info("Created RemotingLicensingManager (cacheRootDirectory = " + cacheRootDirectory.getAbsolutePath() + ")");
  }

  public boolean isReloadAllowed(String className, URL reloadedFromUrl) {
    LOG.info("RemotingLicensing: is reloading allowed? className = {}, reloadedFromUrl = {} ", className, reloadedFromUrl);
    // When either argument is null, the check is skipped and the reload is allowed.
    if (className == null || reloadedFromUrl == null) {
      LOG.info("Allowing reloading of class '{}' - className or reloadedFromUrl is null", className);
      return true;
    }

    return canReloadClass(ClassReloadInfo.create(className, reloadedFromUrl));
  }

  public boolean areAllClassesReloadable(Set<ClassReloadInfo> classes) {
    // An empty or null set passes. A single failing class rejects the whole set.
    if (classes == null || classes.isEmpty()) {
      // Nothing to check :-)
      return true;
    }

    for (ClassReloadInfo classInfo : classes) {
      if (!canReloadClass(classInfo)) {
        LOG.info("Denying reloading a set of classes due to probable manual tampering (caused by class '{}', reloaded from URL '{}')",
                  classInfo.className, classInfo.reloadedFromUrl);
        return false;
      }
    }
    return true;
  }

  /**
   * Records a path of an IDE transaction; class files among them become reloadable.
   */
  public void registerPath(String path) {
    if (path == null) {
      return;
    }
    // Set for any non-null path, including non-class files. This lifts the "no IDE transaction"
    // denial in canReloadClass.
    ideTransactionSeen = true;
    if (!path.endsWith(CLASS_SUFFIX)) {
      return;
    }
    String className = toClassName(path);
    LOG.info("Remoting-licensing : registering path '{}' => class name '{}'", path, className);
    // Stored under the outer class name, so registering a/B$C.class allows a.B and all of its
    // inner classes.
    allowedClassNames.add(stripInnerClassName(className));
    return;
  }

  public LicenseInfo2 getLicenseCache() {
    return licenseCache;
  }
  
  public void setLicenseCache(LicenseInfo2 newCache) {
    this.licenseCache = newCache;
  }

  public void clearCaches() {
    Messaging.reset();
    Messaging.clear();
  }

  /**
   * A null URL is denied. A URL that maps to no file, or whose lookup throws, is allowed without
   * checks.
   */
  private boolean canReloadClass(ClassReloadInfo classInfo) {
    URL reloadedFromUrl = classInfo.reloadedFromUrl;
    if (reloadedFromUrl == null) {
      return false;
    }

    File fileOfClassToReload = null;

    try {
      fileOfClassToReload = ResourceUtils.getFile(classInfo.reloadedFromUrl);
      if (fileOfClassToReload == null) {
        // Happens sometimes, in which case we don't do any license checks.
        return true;
      }
    } catch (Exception e) {
      // Without a file no license checks are done.
      return true;
    }

    // Only class files under the cache root are checked. Everything else is allowed.
    if (!isAncestorDirectory(cacheRootDirectory, fileOfClassToReload)) {
      return true;
    }

    String targetClassName = classInfo.className;

    // Until any path is registered, every class under the cache root is denied.
    if (!ideTransactionSeen) {
      LOG.info("Forbidding reloading of class '{}' - haven't seen a single authenticated IDE transaction!", targetClassName);
      // We don't have active IDE connection. Probably manual tampering.
      return false;
    }

    // Compared by outer class name, matching how registerPath stores names.
    if (allowedClassNames.contains(stripInnerClassName(targetClassName))) {
      LOG.info("Ok to reload class '{}' from '{}'", targetClassName, reloadedFromUrl);
      return true;
    }

    LOG.info("Forbidding reloading of class '{}'", targetClassName);
    return false;
  }

  public static RemotingLicensingManager getInstance() {
    return INSTANCE;
  }

  /**
   * Converts a path such as 'java/lang/String.class' into class name => 'java.lang.String'
   */
  public static String toClassName(String path) {
    // For example, "a/b/C$D.class" becomes "a.b.C$D". Only '/' is converted, and a missing suffix
    // is tolerated.
    return stripClassSuffix(path).replace("/", ".");
  }

  private static String stripClassSuffix(String className) {
    if (className.endsWith(CLASS_SUFFIX)) {
      return className.substring(0, className.length() - CLASS_SUFFIX.length());
    } else {
      return className;
    }
  }

  private static String stripInnerClassName(String className) {
    // Cuts at the first '$'. For example, "a.B$C$D" becomes "a.B".
    if (className.indexOf('$') != -1) {
      return className.substring(0, className.indexOf('$'));
    } else {
      return className;
    }
  }

  /**
   * @return true if 'ancestorDirectory' is an ancestor directory of 'file'.
   * Note that this does not touch the disk, i.e. works only with normalized Files.
   */
  public static boolean isAncestorDirectory(File ancestorDirectory, File file) {
    // Walks up at most 50 parents. Comparison uses File.equals, so both paths must be in the same
    // form (for example, both absolute) to match.
    File parent = file.getParentFile();
    int level = 0;
    while (parent != null && level < 50) {
      if (parent.equals(ancestorDirectory)) {
        return true;
      }
      parent = parent.getParentFile();
      level++;
    }
    return false;
  }
}
