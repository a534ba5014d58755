/*
 * Singleton HashTracker that decides whether classes may be reloaded under remoting. registerPath
 * records class-file paths reported by IDE transactions, storing them under their top-level class
 * name. checkClass allows a class from inside the remoting cache directory only if that name was
 * registered, and allows classes from outside the directory. Until some path has been registered,
 * any class whose URL resolves to a file is refused. The name set is synchronized, but
 * ideTransactionSeen and settings are plain fields.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RemotingLicensingManager implements HashTracker {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-Remote");
  /**
   * Created eagerly, so the cache root is read from RemotingManagerFactory when the class
   * initializes.
   */
  private static final RemotingLicensingManager INSTANCE = new RemotingLicensingManager();
  private static final String CLASS_SUFFIX = ".class";

  private ReloadPolicy settings;
  private File cacheRootDirectory;
  /**
   * Set by the first non-null registerPath call, even when the path is not a class file. It is
   * never reset afterwards.
   */
  private boolean ideTransactionSeen = false;
  /**
   * Holds top-level names. For example "a/B$Inner.class" is stored as "a.B".
   */
  private Set<String> registeredClassNames = Collections.synchronizedSet(new HashSet<String>());

  private RemotingLicensingManager() {
    settings = new ReloadPolicy();
    cacheRootDirectory = RemotingManagerFactory.getInstance().getCacheRootDirectory();
    LOG.info("Created RemotingLicensingManager (cacheRootDirectory = " + cacheRootDirectory.getAbsolutePath() + ")");
  }

  @Override
  public boolean isReloadingAllowed(String className, URL reloadedFromUrl) {
    LOG.debug("RemotingLicensing: is reloading allowed? className = {}, reloadedFromUrl = {} ", className, reloadedFromUrl);
    // A null class name or URL is allowed here. Inside a set, however, checkClass refuses a null
    // URL.
    if (className == null || reloadedFromUrl == null) {
      LOG.debug("Allowing reloading of class '{}' - className or reloadedFromUrl is null", className);
      return true;
    }
    return checkClass(ClassReloadInfo.create(className, reloadedFromUrl));
  }

  @Override
  public boolean areReloadingAllowed(Set<ClassReloadInfo> changedClasses) {
    // One refused class refuses the whole set.
    if (changedClasses == null || changedClasses.isEmpty()) {
      return true;
    }
    for (ClassReloadInfo changedClass : changedClasses) {
      if (!checkClass(changedClass)) {
        LOG.info("Denying reloading a set of classes due to probable manual tampering (caused by class '{}', reloaded from URL '{}')", changedClass.className, changedClass.reloadedFromUrl);
        return false;
      }
    }
    return true;
  }

  @Override
  public void registerPath(String path) {
    if (path == null) {
      return;
    }
    ideTransactionSeen = true;
    // A path that is not a class file still marks an IDE transaction as seen, but registers no
    // name.
    if (!path.endsWith(CLASS_SUFFIX)) {
      return;
    }
    // For example "com/x/Foo$1.class" becomes "com.x.Foo$1", and "com.x.Foo" is registered.
    String className = toClassName(path);
    LOG.debug("Remoting-licensing : registering path '{}' => class name '{}'", path, className);
    registeredClassNames.add(stripInnerClass(className));
  }

  @Override
  public ReloadPolicy getSettings() {
    return this.settings;
  }

  @Override
  public void setSettings(ReloadPolicy settings) {
    this.settings = settings;
  }

  @Override
  public void start() {
    // reset runs before flush, and both run only while PluginConfig is active.
    if (PluginConfig.isActive()) {
      ErrorReporter2.getInstance().reset();
      ErrorReporter2.getInstance().flush();
    }
  }

  private boolean checkClass(ClassReloadInfo changedClass) {
    URL reloadedFromUrl = changedClass.reloadedFromUrl;
    if (reloadedFromUrl == null) {
      return false;
    }
    File file = null;
    try {
      // A URL that does not resolve to a file, or that throws while resolving, is allowed before
      // the transaction check is reached.
      file = ResourceUtils.getFile(changedClass.reloadedFromUrl);
      if (file == null) {
        return true;
      }
    }
    catch (Exception e) {
      return true;
    }
    String className = changedClass.className;
    if (!ideTransactionSeen) {
      LOG.info("Forbidding reloading of class '{}' - haven't seen a single authenticated IDE transaction!", className);
      return false;
    }
    // Class names are only compared for files inside cacheRootDirectory.
    if (!isUnderDirectory(cacheRootDirectory, file)) {
      // Files outside the remoting cache are not checked
      return true;
    }
    else {
      if (registeredClassNames.contains(stripInnerClass(className))) {
        LOG.debug("Ok to reload class '{}' from '{}'", className, reloadedFromUrl);
        return true;
      }
      else {
        LOG.info("Forbidding reloading of class '{}'", className);
        return false;
      }
    }
  }

  public static HashTracker getInstance() {
    return INSTANCE;
  }

  public static String toClassName(String path) {
    // For example "com/x/Foo.class" becomes "com.x.Foo". Only '/' is replaced.
    return stripClassSuffix(path).replace("/", ".");
  }

  private static String stripClassSuffix(String className) {
    if (className.endsWith(CLASS_SUFFIX)) {
      return className.substring(0, className.length() - CLASS_SUFFIX.length());
    }
    else {
      return className;
    }
  }

  /**
   * Cuts at the first '$', so "a.B$C$D" becomes "a.B". A top-level name that contains '$' is cut
   * the same way.
   */
  private static String stripInnerClass(String className) {
    if (className.indexOf('$') != -1) {
      return className.substring(0, className.indexOf('$'));
    }
    else {
      return className;
    }
  }

  // Walks up at most 50 parent directories of the file
  public static boolean isUnderDirectory(File directory, File file) {
    // The walk starts from the parent, so the directory itself never counts as under itself.
    // File.equals compares the paths as given, without making them canonical.
    File fileParent = file.getParentFile();
    int levelsUp = 0;
    while (fileParent != null && levelsUp < 50) {
      if (fileParent.equals(directory)) {
        return true;
      }
      fileParent = fileParent.getParentFile();
      levelsUp++;
    }
    return false;
  }
}
