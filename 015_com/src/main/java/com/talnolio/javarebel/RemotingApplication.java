/*
 * Sets up one remoting app for a remoting id. The constructor reuses or unpacks the app source
 * into a cache folder for that id, picks a web or plain layout, and builds an AppGuid resource
 * configuration from it. generateHashes fills the maps of class and web-resource hashes, either
 * eagerly by setting or lazily from the getters, and registerServletContext clears them when it
 * detects a changed source and re-extracts. beginTransaction replaces the single current
 * transaction and rolls back the previous one. Registered servlet contexts, deployments and
 * pending keys decide idleness and duplicate-id warnings, and destroy schedules the cache for
 * removal unless remoting is persistent.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.Transaction;

/**
 * One entry to a remoting host.
 * <p/>
 * Main purpose of this class is to provide hash codes on resources and
 * extract rebel source archive if present.
 */
public class RemotingApplication implements RemotingApp {

  /**
   * Used only by createDeploymentId, which appends this millisecond timestamp to the remoting id
   * after a space.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private final String remotingId;
  private final String remotingHash;
  /**
   * A non-null key makes isEncrypted true; getPublicKey hands out copies and turns an empty key
   * into null.
   */
  private final byte[] publicKey;
  /**
   * Not final: registerServletContext replaces it after re-extracting a changed source, and
   * beginTransaction compares incoming ids against it.
   */
  private String deploymentId;
  private final File cacheDir; // cache root for this remotingId
  private final File deploymentDir; // concrete deployment under cache root
  private final String classesPath;
  private final String resourcesPath;
  private final File classesDir;
  /**
   * Fixed at construction, so a later re-extraction does not change whether web hashes or a "/"
   * resource mapping exist.
   */
  private final File webResourcesDir; // nullable
  private final boolean isWebApp;
  private final AppGuid resourceConf;
  /**
   * Both maps go from a path relative to the hashed root to the file's MD5 hex; the getters return
   * these live synchronized maps, not copies.
   */
  private final Map<String, String> fileHashes = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, String> webHashes = Collections.synchronizedMap(new HashMap<String, String>());
  private final List<RemotingContext> deployments = new ArrayList<RemotingContext>();
  private final AppSource appSource;
  /**
   * Volatile so that getTransaction can read it without the lock that beginTransaction holds while
   * writing it.
   */
  private volatile Transaction transaction;
  /**
   * A transaction id that differs from this one makes beginTransaction create a reset transaction.
   */
  private String lastTransactionId;
  /**
   * The first registerServletContext skips the change check because the constructor has just
   * deployed or verified the source.
   */
  private boolean firstUse = true;
  private boolean hashesGenerated = false;

  // Servlet contexts registered for this app.
  private final Set<RebelServletContext> servletContexts = Collections.synchronizedSet(new LinkedHashSet<RebelServletContext>());

  /**
   * Keys that are still pending for this app.
   */
  private final Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<String>());

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Order matters: deployRebelSource must populate deploymentDir before the existence check on
   * classesParent, and createResourceConf needs webResourcesDir. RemotingHelper.getCacheDir throws
   * a RuntimeException when the cache root cannot be written.
   */
  public RemotingApplication(RemotingContext deployment) throws IOException {
    RemoteConfig config = deployment.getConfig();
    // The first deployment is recorded here; later ones arrive through registerDeployment.
    this.deployments.add(deployment);
    this.appSource = deployment.getAppSource();

    this.remotingId = config.getId();
    this.publicKey = config.getPublicKey();
    this.remotingHash = HashUtil.hashString(remotingId);
    this.cacheDir = new File(RemotingHelper.getCacheDir(), remotingId);
    this.deploymentDir = new File(cacheDir, "deployment");
    logger.log("Creating new RemotingApp '" + remotingId +
            "' under '" + deploymentDir + "' folder.");
    // Runs before the layout decision so that classesParent.exists() below tests the freshly
    // reused or unpacked tree.
    this.deploymentId = deployRebelSource(deployment.getAppSource());
    this.isWebApp = isWebApp(deployment);
    File classesParent;
    // Web layout: classes live in deploymentDir/WEB-INF/classes and deploymentDir itself is the
    // web-resource root. Plain layout: classes sit at deploymentDir and web resources in
    // deploymentDir/META-INF/resources.
    if (isWebApp) {
      this.classesPath = "WEB-INF" + File.separator + "classes";
      this.resourcesPath = "";
      this.classesDir = new File(deploymentDir, classesPath);
      classesParent = deploymentDir;
    } else {
      this.classesPath = "";
      this.resourcesPath = "META-INF" + File.separator + "resources";
      this.classesDir = deploymentDir;
      classesParent = new File(deploymentDir, resourcesPath);
    }
    if (classesParent.exists()) {
      this.webResourcesDir = classesParent;
    } else {
      this.webResourcesDir = null;
    }
    // Without eager hashing, the first call to getFileHashes or getWebHashes does the work.
    if (PluginConfig.isRemotingEagerHashing()) {
      generateHashes();
    }
    this.resourceConf = createResourceConf();
    this.resourceConf.excludeResource("rebel-remote.xml");
    logger.info("Successfully initialized RemotingApp '" + remotingId +
            "' under '" + deploymentDir + "' folder.");
    logger.debug("encrypted={}; hash={};",
            isEncrypted(), remotingHash);
  }

  private boolean isWebApp(RemotingContext deployment) {
    // A servlet context alone marks a web app; otherwise a URL containing WEB-INF/classes or
    // _wl_cls_gen.jar does, while a plain jar URL does not.
    if (deployment.getServletContext() != null) {
      return true;
    } else {
      String url = deployment.getUrl().toString();
      // Without a servlet context the web application indicators are looked up from the url.
      return url.indexOf("WEB-INF/classes") != -1 ||
              url.indexOf("_wl_cls_gen.jar") != -1;
    }
  }

  /**
   * This runs to success once per extracted deployment. The flag is set only after both maps are filled, so an
   * IOException leaves it false and the next getter retries; putAll then overwrites keys already
   * added.
   */
  private void generateHashes() {
    StopWatch sw = PerfTimer.start("remotingApp#generateHashes");
    try {
      if (!hashesGenerated) {
        logger.log("Generating hash codes for " + deploymentId);
        // Class files are hashed unfiltered, while web resources exclude WEB-INF/classes and
        // WEB-INF/lib paths. In the web layout classesDir lies inside webResourcesDir, so without
        // that filter the class files would land in both maps.
        fileHashes.putAll(RemotingHelper.getHashCodes(classesDir, false));
        if (webResourcesDir != null) {
          logger.log("Generating hashes of web resources  for " + deploymentId);
          webHashes.putAll(RemotingHelper.getHashCodes(webResourcesDir, true));
        }
        hashesGenerated = true;
      } else {
        logger.debug("skipping hash generation");
      }
    } catch (IOException e) {
      // A RuntimeException, such as RemotingHelper's error for a root that is not a directory, is
      // not caught here and reaches the caller, or the constructor when eager hashing is on.
      logger.error(e);
    } finally {
      sw.stop();
    }
  }

  private AppGuid createResourceConf() {
    logger.log("Creating resourceConf");
    if (isWebApp) {
      logger.log("Using WAR conf");
      // DeploymentDir is a root for WAR conf.
      AppGuid guid = new AppGuid(webResourcesDir, null, 1, null);
      logger.log(guid.toString());
      return guid;
    }
    logger.log("Using DIR conf");
    ResourceRoot[] resourceRoots = new ResourceRoot[]{
            new DirectoryRoot(classesDir.getPath(), null, null)
    };
    // Stays null when there is no META-INF/resources folder, so only the classes root is
    // configured.
    ResourceMapping[] resourceMappings = null;
    if (webResourcesDir != null) {
      resourceMappings = new ResourceMapping[]{
              new ResourceMapping("/", createRoots(webResourcesDir.getPath()))
      };
    }
    AppGuid guid = new AppGuid(null, resourceRoots, 1, resourceMappings);
    logger.log(guid.toString());
    return guid;
  }

  private ResourceRoot[] createRoots(String rootDir) {
    return new ResourceRoot[]{
            new DirectoryRoot(rootDir, null, null)
    };
  }

  /**
   * Reuses the existing deployment folder or creates a new one from the app source.
   */
  private String deployRebelSource(AppSource appSource) throws IOException {
    StopWatch sw = PerfTimer.start("remotingApp#deployRebelSource");
    try {
      File deploymentFile = new File(cacheDir, ".deployment");
      File unpackedHashFile = new File(cacheDir, ".unpackedHash");
      String deploymentId = null;
      // Outside persistent mode the .deployment file is ignored and a new deployment is always
      // extracted.
      if (PluginConfig.isRemotingPersistent()) {
        // Try to read deployment ID from the file .deployment
        if (deploymentFile.isFile()) {
          deploymentId = FileUtil2.readString(deploymentFile).trim();
          // A whitespace-only file trims to an empty id and is treated as absent.
          if (deploymentId.length() == 0) {
            logger.log("Deployment file seems to be empty, discarding it and creating new deployment");
            deploymentId = null;
          }
          // Renaming the whole cache folder also moves deploymentDir away, so the directory check
          // below fails, the id is dropped and extraction runs again.
          if (isAppChanged(appSource)) {
            RemotingHelper.renameForDeletion(cacheDir);
          }
          // If no dir implies no deployment id, discard the id.
          if (!deploymentDir.isDirectory()) {
            logger.log("Deployment directory is missing!");
            deploymentId = null;
          }
        } else {
          logger.log("deploymentId not found, creating a new deployment");
        }
      }
      if (deploymentId != null) {
        logger.log("Using existing deployment. DeploymentId=" + deploymentId);
      } else {
        deploymentId = extractResources(appSource, deploymentFile, unpackedHashFile);
      }
      return deploymentId;
    } finally {
      sw.stop();
    }
  }

  // Extracts resources from zipped app and keeps .deployment flat file current
  // for identifying deployment during next startup.
  private String extractResources(AppSource appSource, File deploymentFile, File unpackedHashFile) throws IOException {
    StopWatch sw = PerfTimer.start("remotingApp#extractResources");
    try {
      logger.log("Creating new deployment");
      // A failed mkdirs is only logged; the following write of the .deployment file would then
      // fail with an IOException.
      if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        logger.warn("Creating root {} failed", cacheDir);
      }
      String deploymentId = createDeploymentId();
      // The new id is written before unpacking and the source hash after it; unpackTo logs copy
      // failures instead of throwing, so the hash file is written even after a partial copy.
      FileUtil2.writeString(deploymentFile, deploymentId);
      logger.log("DeploymentId:" + deploymentId);
      unpackTo(appSource, deploymentDir);
      String currentAppHash = appSource.computeHash();
      logger.log("Writing hash for deployment " + deploymentId + ", hash is " + currentAppHash);
      FileUtil2.writeString(unpackedHashFile, currentAppHash);
      // Runs only on Unix with an executable cache dir set; the chmod process is started and not
      // waited for, granting everyone read and write, plus execute on directories.
      if (Platform.isUnix && PluginConfig.getRemotingExecutableCacheDir() != null) {
        logger.log("Setting permissions for " + cacheDir);
        new ProcessBuilder("chmod", "-R", "a+Xrw", cacheDir.getPath()).start();
      }
      return deploymentId;
    } finally {
      sw.stop();
    }
  }

  private void unpackTo(AppSource appSource, File destDir) {
    // An existing folder is renamed away and queued for background deletion, so the copy always
    // goes into a fresh directory.
    if (destDir.exists()) {
      RemotingHelper.renameForDeletion(destDir);
    }
    StopWatch sw = PerfTimer.start("appSource#unpackTo");
    try {
      // A plain string-prefix test: a source root of /app with the cache under /app/cache would
      // make the copy write into its own source, so it is refused.
      if (appSource.getRootPath() != null && cacheDir.getPath().startsWith(appSource.getRootPath())) {
        logger.warnEcho("Skipped unpacking '{}' module bacause JRebel cache directory is inside application source. Application source: '{}' cache directory: '{}'. Resolve this problem by relocating one of them.", remotingId, appSource.getRootPath(), cacheDir.getParentFile().getPath());

        throw new IllegalArgumentException("Skipped unpacking bacause JRebel cache directory is inside application source");
      }
      appSource.copyTo(destDir);
    } catch (Exception e) {
      logger.warn("Failed to copy all application resources. " + e.toString(), e);
      if (!destDir.isDirectory() && !destDir.mkdir()) {
        logger.warn("Re-creating dir {} failed", destDir);
      }
    } finally {
      sw.stop();
    }
    // Runs even when copying failed.
    AppSourceUtil.extractWlClsGen(destDir);
  }

  private String createDeploymentId() {
    return this.remotingId + " " + dateFormat.format(new Date());
  }

  public AppGuid getResourceConf() {
    return resourceConf;
  }

  @Override
  public synchronized Transaction beginTransaction(String id, String deploymentId) {
    if (transaction != null) {
      transaction.rollback();
    }
    boolean resetTransaction = false;
    if (!id.equals(this.lastTransactionId)) {
      this.lastTransactionId = id;
      resetTransaction = true;
    }
    // A missing or different deploymentId resets the transaction.
    if (deploymentId == null || !deploymentId.equals(this.deploymentId)) {
      resetTransaction = true;
    }
    this.transaction = new RemotingTransaction(this, resetTransaction);
    return this.transaction;
  }

  @Override
  public Transaction getTransaction(String id) {
    // Read once into a local so that the null check and the id comparison see the same object.
    Transaction trans = this.transaction;
    if (trans != null && trans.getId().equals(id)) {
      return trans;
    }
    return null;
  }

  @Override
  public String getRemotingId() {
    return remotingId;
  }

  @Override
  public String getRemotingHash() {
    return remotingHash;
  }

  @Override
  public String getDeploymentId() {
    return deploymentId;
  }

  @Override
  public RebelServletContext getServletContextForBlocking() {
    // With several contexts the first in registration order is used, because the set is a
    // LinkedHashSet, and the extra ones are logged as an error with a stack trace.
    if (servletContexts.isEmpty()) {
      return null;
    }

    Iterator<RebelServletContext> it = servletContexts.iterator();
    RebelServletContext context = it.next();

    if (it.hasNext()) {
      logger.error(new Exception("Remoting app " + this + " has more than one RebelServletContext! Using first for locking :" + context));
      logger.error("All RebelServletContext: " + servletContexts);
    }

    return context;
  }

  private boolean isEncrypted() {
    return publicKey != null;
  }

  @Override
  public byte[] getPublicKey() {
    // Returns a copy so callers cannot change the stored key; null and empty keys both give null.
    if (publicKey != null && publicKey.length > 0) {
      byte[] publicKeyCopy = new byte[publicKey.length];
      System.arraycopy(publicKey, 0, publicKeyCopy, 0, publicKeyCopy.length);
      return publicKeyCopy;
    } else {
      return null;
    }
  }

  /**
   * Drops the reference without rollback, so the next beginTransaction has nothing to roll back.
   */
  void resetTransaction() {
    this.transaction = null;
  }

  /**
   * Each getter first ensures the hashes exist, which is a no-op once generation has succeeded.
   */
  Map<String, String> getFileHashes() {
    generateHashes();
    return fileHashes;
  }

  Map<String, String> getWebHashes() {
    generateHashes();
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

  /**
   * Built with File.separator, so on Windows the web value is WEB-INF\classes.
   */
  String getClassesPath() {
    // Reports "" or "WEB-INF/classes" depending on webness
    return classesPath;
  }

  String getResourcesPath() {
    // Reports "" or "META-INF/resources" depending on webness
    return resourcesPath;
  }

  boolean hasServletContexts() {
    return !servletContexts.isEmpty();
  }

  synchronized void unregisterServletContext(RebelServletContext servletContext) {
    // Deployments are pruned only when the context was actually registered, matching their servlet
    // context by identity.
    if (servletContexts.remove(servletContext)) {
      logger.log("Un-registering servlet context for " + remotingId);
      for (Iterator it = deployments.iterator(); it.hasNext(); ) {
        RemotingContext deployment = (RemotingContext) it.next();
        if (deployment.getServletContext() == servletContext) {
          it.remove();
        }
      }
    }
  }

  /**
   * Returns the live set; callers add and remove keys directly, and isIdle reads it.
   */
  Set<String> getPendingKeys() {
    return pendingKeys;
  }

  boolean isIdle() {
    return servletContexts.isEmpty() && pendingKeys.isEmpty();
  }

  void destroy() {
    logger.echo("Destroying Remoting App " + remotingId);
    // Deployments are only removed when they are not kept between runs.
    try {
      // Persistent mode keeps the folders so that deployRebelSource can reuse them through
      // .deployment on the next start; deploymentDir is renamed first, then the cache root that
      // contains it.
      if (!PluginConfig.isRemotingPersistent()) {
        RemotingHelper.renameForDeletion(deploymentDir);
        RemotingHelper.renameForDeletion(cacheDir);
      }
    } catch (Exception e) {
      logger.log("Failed to clean up temp folder. This might cause problems when the app is redeployed without container restart");
    }
  }

  @Override
  public String toString() {
    return "RemotingApplication(id=" + remotingId +
            ", deploymendId=" + deploymentId + ", isWebApp=" + isWebApp + ')';
  }

  private boolean isAppChanged(AppSource appSource) {
    File unpackedHashFile = new File(cacheDir, ".unpackedHash");

    String lastUnpackedApplicationHash;
    try {
      lastUnpackedApplicationHash = FileUtil2.readString(unpackedHashFile).trim();
    } catch (FileNotFoundException e) {
      return false;
    } catch (IOException e) {
      logger.error("Failed to find remoting app hash, redeploying app ", e);
      return true;
    }
    String currentApplicationHash = appSource.computeHash();
    // A null current hash, which UrlSource returns when hashing fails, also counts as changed.
    boolean appChanged = currentApplicationHash == null || !lastUnpackedApplicationHash.equals(currentApplicationHash);
    if (appChanged) {
      logger.info("Deployed application has changed, rebuild needed from new source");
    }
    logger.debug("currentApplicationHash =" + currentApplicationHash);
    logger.debug("lastUnpackedApplicationHash =" + lastUnpackedApplicationHash);
    return appChanged;
  }

  /**
   * This method is called to register servlet context.
   */
  public void registerServletContext(RebelServletContext servletContext) {
    // Later registrations re-extract a changed source under a new deploymentId and clear both hash
    // maps with the flag, so the next getter regenerates them; an IOException is rethrown
    // unchecked.
    if (!firstUse) {
      if (isAppChanged(appSource)) {
        RemotingHelper.renameForDeletion(deploymentDir);
        File deploymentFile = new File(cacheDir, ".deployment");
        File unpackedHashFile = new File(cacheDir, ".unpackedHash");
        try {
          this.deploymentId = extractResources(appSource, deploymentFile, unpackedHashFile);
          fileHashes.clear();
          webHashes.clear();
          hashesGenerated = false;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    } else {
      firstUse = false;
    }
    servletContexts.add(servletContext);
  }

  /**
   * Register deployment from RemotingContext if it's not been registered yet
   */
  public synchronized void registerDeployment(RemotingContext deployment) {
    // Deployments from the cache directory are ignored; others are added once, judged by contains,
    // which uses equals.
    if (deployment.isInCache()) {
      // Deployments located in the cache directory are not registered.
    } else if (!deployments.contains(deployment)) {
      deployments.add(deployment);
      warnDuplicateIds();
    }
  }

  private void warnDuplicateIds() {
    final List<URL> warDeployments = getWarDeployments();
    // Two or more deployments with servlet contexts under one remoting id produce an error that
    // lists their URLs.
    if (warDeployments.size() > 1) {
      final String errorMessage = "Deployments have identical remote module ID \"" + remotingId + "\". " +
              "Top-level module IDs should not match! " +
              "Set module IDs to unique values by editing rebel-remote.xml in the IDE, " +
              "then redeploy the modules: " + warDeployments;
      logger.errorEcho(errorMessage);
    }
  }

  @Override
  public synchronized List<URL> getWarDeployments() {
    // Builds a new list each call, holding the URLs of deployments that have a servlet context.
    final List<URL> deploymentUrls = new ArrayList<URL>(1);
    for (final RemotingContext context : deployments) {
      if (context.getServletContext() != null) {
        deploymentUrls.add(context.getUrl());
      }
    }
    return deploymentUrls;
  }

}
