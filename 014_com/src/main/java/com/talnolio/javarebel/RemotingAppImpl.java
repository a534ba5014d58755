/*
 * Keeps one remoted application's local copy. The constructor derives a cache directory from the
 * app id, reuses or unpacks a deployment there, hashes its class and web resource files, and
 * builds a Resources configuration over them. Whether the context is a web app decides where
 * classes and web resources sit inside the deployment. Afterwards the app serves one transaction
 * at a time and tracks the servlet contexts and names using it. destroy evicts it and removes its
 * files unless deployments are persistent.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class RemotingAppImpl implements RemotingApp {
  private final String id;
  private final String hash;
  private final byte[] publicKey;
  private final String deploymentId;
  private final File cacheDir;
  private final File deploymentDir;
  private final String classPathPrefix;
  private final String resourcePathPrefix;
  private final File classesDir;
  private final File webResourcesDir;
  private final boolean isWar;
  private final Resources resourceConf;

  /**
   * Synchronized wrappers over the maps from hashFiles; webHashes is null whenever webResourcesDir
   * is.
   */
  private final Map<String, String> classHashes;
  private final Map<String, String> webHashes;
  /**
   * At most one transaction is live: beginTransaction rolls back the previous one, and
   * clearTransaction drops it.
   */
  private Transaction transaction;
  private String lastTransactionKey;
  private long lastAccessTime = 0;

  /**
   * Thread-safe sets; isIdle is true only when both are empty.
   */
  final private Set<RebelServletContext> servletContexts = Collections.synchronizedSet(new HashSet<RebelServletContext>());
  final private Set<String> names = Collections.synchronizedSet(new HashSet<String>());
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public RemotingAppImpl(RemotingContext remotingContext) throws IOException {
    log.log("Creating new RemotingApp");
    this.id = remotingContext.getAppConfig().getId();
    this.hash = HashUtils.hashString(id);
    this.publicKey = remotingContext.getAppConfig().getPublicKey();
    this.cacheDir = new File(RemotingHelper.getCacheDir(), id);
    this.deploymentDir = new File(cacheDir, "deployment");
    // Must run before the directories below are probed, since it may delete and recopy
    // deploymentDir, and resDir.exists depends on the result.
    this.deploymentId = ensureDeployment(remotingContext.getAppSource());

    File resDir;

    // A web app keeps classes under WEB-INF/classes with web resources at the deployment root.
    // Otherwise classes sit at the root and web resources under META-INF/resources.
    if (remotingContext.isWebApp()) {
      this.classPathPrefix = "WEB-INF" + File.separator + "classes";
      this.resourcePathPrefix = "";
      classesDir = new File(deploymentDir, classPathPrefix);
      resDir = deploymentDir;
    } else {
      this.classPathPrefix = "";
      this.resourcePathPrefix = "META-INF" + File.separator + "resources";
      classesDir = deploymentDir;
      resDir = new File(deploymentDir, resourcePathPrefix);
    }

    // A missing resource directory becomes null, which skips web hashing and resource links.
    this.webResourcesDir = resDir.exists() ? resDir : null;
    this.isWar = remotingContext.isWebApp();

    log.log("Generating hash codes");
    this.classHashes = Collections.synchronizedMap(RemotingHelper.hashFiles(classesDir, false));
    if (webResourcesDir != null) {
      log.log("Generating hashes for web resources");
      this.webHashes = Collections.synchronizedMap(RemotingHelper.hashFiles(webResourcesDir, true));
    } else {
      this.webHashes = null;
    }
    this.resourceConf = createResourceConf();
    resourceConf.setConfigResource("rebel-remote.xml");

    log.echo("Successfully initialized RemotingApp '" + id + "' under '" + cacheDir + "' folder.");
    log.debug("encrypted={}; hash={};", hasPublicKey(), hash);
  }

  private Resources createResourceConf() {
    log.log("Creating resourceConf");
    // The WAR branch gives Resources only the web resource directory. The other branch gives the
    // classes directory as a path source and, when web resources exist, links them at "/".
    if (isWar) {
      log.log("Using WAR conf");
      Resources rConf = new Resources(webResourcesDir, null, 1, null);
      log.log(rConf.toString());
      return rConf;
    } else {
      log.log("Using DIR conf");
      PathSource psrcClasses = new DirSource(classesDir.getPath(), null, null);
      ResourceLink[] rlinks = null;
      if (webResourcesDir != null) {
        rlinks = new ResourceLink[] { new ResourceLink("/", createUnits(webResourcesDir.getPath())) };
      }
      Resources rConf = new Resources(null, new PathSource[] { psrcClasses }, 1, rlinks);
      log.log(rConf.toString());
      return rConf;
    }
  }

  private PathSource[] createUnits(String path) {
    return new PathSource[] { new DirSource(path, null, null) };
  }

  /**
   * Reuses a deployment only when rebel.remoting.persistent is true, the .deployment file holds
   * non-blank text and the deployment directory still exists. Any other case creates a new one.
   */
  private String ensureDeployment(ReloadSource appSrc) throws IOException {
    File deploymentIdFile = new File(cacheDir, ".deployment");
    String deploymentId = null;

    if (PropertyReader.getBooleanPropertyOrDefault("rebel.remoting.persistent", false)) {
      if (deploymentIdFile.isFile()) {
        deploymentId = FileCleaner.readText(deploymentIdFile).trim();
        if (deploymentId.length() == 0) {
          log.log("Deployment file seems to be empty, discarding it and creating new deployment");
          deploymentId = null;
        }
        if (!deploymentDir.isDirectory()) {
          log.log("Deployment directory is missing!");
          deploymentId = null;
        }
      } else {
        log.log("deploymentId not found, creating a new deployment");
      }
    }

    if (deploymentId != null) {
      log.log("Using existing deployment. DeploymentId=" + deploymentId);
      return deploymentId;
    } else {
      return createDeployment(appSrc, deploymentIdFile);
    }
  }

  private String createDeployment(ReloadSource appSrc, File deploymentIdFile) throws IOException {
    log.log("Creating new deployment");
    // Any old deployment directory is removed so the copy starts into an empty directory.
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    if (deploymentDir.exists()) {
      RemotingHelper.deleteDeploymentDir(deploymentDir);
    }
    String id = generateDeploymentId();
    FileCleaner.writeText(deploymentIdFile, id);
    log.log("DeploymentId:" + id);

    PerfTimer timer = PerfTimer.createStopWatch("appSource#unpackTo");
    try {
      // Refuses to unpack when the cache path starts with the source path, since the copy would
      // land inside its own source. For example, source /app with cache /app/cache/id throws
      // IllegalArgumentException.
      if (appSrc.getPath2() != null && cacheDir.getPath().startsWith(appSrc.getPath2())) {
        log.warnEcho("Skipped unpacking '{}' module bacause JRebel cache directory is inside application source. Application source: '{}' cache directory: '{}'. Resolve this problem by relocating one of them.", this.id, appSrc.getPath2(), cacheDir.getParentFile().getPath());
        throw new IllegalArgumentException("Skipped unpacking bacause JRebel cache directory is inside application source");
      }
      appSrc.copyTo(deploymentDir);
    } finally {
      // The timer is stopped even when the copy throws.
      if (timer != null) {
        timer.stop();
      }
    }

    SourceFactory.extractWlClsGen(deploymentDir);

    // On Unix, when rebel.remoting.executableCacheDir is set, chmod -R a+Xrw is started on the
    // cache directory without waiting for it.
    if (Newlines.isUnix && PropertyReader.getPropertyOrDefault("rebel.remoting.executableCacheDir", null) != null)
    {
      log.log("Setting permissions for " + cacheDir);
      ProcessBuilder shellCommand = new ProcessBuilder("chmod", "-R", "a+Xrw", cacheDir.getPath()); 
      shellCommand.start();
    }

    return id;
  }

  /**
   * Gives the app id, a space, then a local yyyy-MM-dd HH:mm:ss.SSS stamp, so a new deployment
   * always gets a new id.
   */
  private String generateDeploymentId() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    return id + " " + sdf.format(new Date());
  }

  public Resources getResourceConf() {
    return resourceConf;
  }


  // -- start from RemotingApp

  public synchronized Transaction beginTransaction(String id, String deploymentId) {
    // The first call with id "a" is changed, because lastTransactionKey starts null. A second call
    // with "a" and the stored deploymentId is unchanged, while a null or different deploymentId
    // always marks it changed. The id parameter shadows the app id field.
    if (transaction != null) {
      transaction.rollback();
    }

    boolean changed = false;

    if (!id.equals(lastTransactionKey)) {
      lastTransactionKey = id;
      changed = true;
    }

    if (deploymentId == null || !deploymentId.equals(this.deploymentId)) {
      changed = true;
    }

    this.transaction = new RemotingTransaction(this, changed);
    return transaction;
  }

  /**
   * Returns null unless the current transaction has exactly this id.
   */
  public Transaction getTransaction(String id) {
    if (transaction != null && transaction.getId().equals(id)) {
      return transaction;
    }
    return null;
  }

  public String getRemotingId() {
    return id;
  }

  public String getRemotingHash() {
    return hash;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  private boolean hasPublicKey() {
    return publicKey != null;
  }

  public byte[] getPublicKey() {
    // Null and zero-length keys both report no key; otherwise callers get a copy and cannot alter
    // the stored array.
    if (publicKey == null || publicKey.length <= 0) {
      return null;
    }
    byte[] keyClone = new byte[publicKey.length];
    System.arraycopy(publicKey, 0, keyClone, 0, keyClone.length);
    return keyClone;
  }

  void clearTransaction() {
    this.transaction = null;
  }

  void touch(Transaction tx) {
    this.lastAccessTime = System.currentTimeMillis();
  }

  Map<String, String> getClassHashes() {
    return classHashes;
  }

  Map<String, String> getWebHashes() {
    return webHashes;
  }

  File getCacheDir() {
    return cacheDir;
  }

  File getDeploymentDir() {
    return deploymentDir;
  }

  File getClassesDir() {
    return classesDir;
  }

  File getWebResourcesDir() {
    return webResourcesDir;
  }

  String getClassPathPrefix() {
    return classPathPrefix;
  }

  String getResourcePathPrefix() {
    return resourcePathPrefix;
  }

  Set<RebelServletContext> getServletContexts() {
    return servletContexts;
  }

  Set<String> getNames() {
    return names;
  }

  boolean isIdle() {
    return servletContexts.isEmpty() && names.isEmpty();
  }

  /**
   * Evicts the id from RemotingContext first, then deletes the deployment and cache directories
   * unless persistent. Cleanup failures are logged, not rethrown.
   */
  void destroy() {
    log.echo("Destroying Remoting App " + id);
    RemotingContext.evict(id);
    try {
      if (!PropertyReader.getBooleanPropertyOrDefault("rebel.remoting.persistent", false)) {
        // Clean deployment and dir
        RemotingHelper.deleteDeploymentDir(deploymentDir);
        RemotingHelper.deleteDeploymentDir(cacheDir);
      }
    } catch (Exception e) {
      log.log("Failed to clean up temp folder. This might cause problems when the app is redeployed without container restart");
    }
  }
}
