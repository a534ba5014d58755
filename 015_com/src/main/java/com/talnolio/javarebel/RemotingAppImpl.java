/*
 * Keeps the local copy of one remoting application. The constructor unpacks the app's source under
 * a per-id cache directory, or reuses an earlier copy. It then picks the WAR, BOOT-INF or plain
 * layout, which fixes where classes and web resources live, and builds the resource configuration
 * over those directories. Two marker files in the cache directory hold the deployment id and the
 * hash of the unpacked source; hashChanged compares that stored hash with a fresh one to decide
 * whether to extract again. At most one Transaction is open at a time. Servlet contexts and class
 * loaders register against the app, and canDestroy reports when both sets are empty.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegration;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.Transaction;

/**
 * Represents one installation of Remoting application.
 */
public class RemotingAppImpl implements RemotingApp {

  private static final Logger LOG = LoggerFactory.getLogger("Remoting");

  /**
   * Formats the timestamp in new deployment ids, which have the form remoting id, a space, then
   * date and time to the millisecond.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private final RemoteConfig remotingSpec;
  /**
   * Hex SHA-1 of the remoting id's bytes in the platform default charset, fixed for the app's
   * lifetime.
   */
  private final String remotingHash;
  /**
   * Remoting id followed by the creation timestamp.
   */
  private final String deploymentId;
  /**
   * Canonical directory under the global remoting cache, named after the remoting id. It holds the
   * .deployment and .unpackedHash marker files and the deployment subdirectory.
   */
  private final File cacheDir;
  private final File deploymentDir;
  private final String classesPath;
  private final String resourcesPath;
  private final File classesDir;
  private final File webResourcesDir;
  private final boolean isWebApp;
  private final Resources resourceConf;
  /**
   * Path-to-hash maps for classesDir and webResourcesDir. generateHashes fills them, and getHashes
   * and getWebHashes hand out these same map instances.
   */
  private final Map<String, String> hashes = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, String> webHashes = Collections.synchronizedMap(new HashMap<String, String>());
  private final List<RemotingContext> remotingContexts = new ArrayList<>();
  /**
   * Volatile so that getTransaction can read it without the lock. beginTransaction replaces it and
   * clearTransaction empties it.
   */
  private volatile Transaction transaction;  // we support max one active transaction
  /**
   * Transaction id passed to the previous beginTransaction. A different id marks the next
   * transaction's client state as incomplete.
   */
  private String lastTransactionKey;
  /**
   * Set only after both hash maps are filled. An IOException leaves it false, so a later getHashes
   * call tries again.
   */
  private boolean hashesGenerated = false;
  // first registered context to be used for locks
  private WeakReference<RebelServletContext> servletContextRef;
  // all contexts, to decide when to destroy this app
  private final Set<RebelServletContext> servletContexts = WeakUtil.createWeakHashSet();
  // all class loaders, to decide when to destroy this app
  private final Set<ClassLoader> classLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());
  // keys of the class loaders registered by the manager for this app
  private final Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<String>());


  /**
   * Creates RemotingApp.
   *
   * @param context remoting application context.
   * @throws IOException Object creation.
   */
  public RemotingAppImpl(RemotingContext context) throws IOException {
    // Each getRemotingSpec call parses the config from the context's URL again, so the result is
    // kept here.
    this.remotingSpec = context.getRemotingSpec();
    // The creating context is the first entry, so availableSource tries its source first.
    this.remotingContexts.add(context);
    this.remotingHash = HexDigestUtil.sha1Hex(getRemotingId().getBytes());
    // The canonical form matters because unpackTo compares this path as a string prefix against
    // the source path.
    this.cacheDir = new File(RemotingHelper.getCacheDir(), getRemotingId()).getCanonicalFile();
    this.deploymentDir = new File(cacheDir, "deployment");

    LOG.info("Creating new RemotingApp '{}' under '{}' folder.", getRemotingId(), deploymentDir);

    // This must run before the layout checks below, because isWebApp (for bundleresource URLs) and
    // hasBootInf inspect the unpacked deployment directory.
    this.deploymentId = deployRebelSource(context.getSource());
    this.isWebApp = isWebApp(context, deploymentDir);
    // Web app detection comes first, so a WAR that also contains BOOT-INF still gets the WAR
    // layout. Example: a jar with a BOOT-INF folder gets classesPath BOOT-INF/classes and no web
    // resources directory. A plain jar uses the deployment root for classes and META-INF/resources
    // for web content, and only if that folder exists.
    if (isWebApp) {
      this.classesPath = "WEB-INF" + File.separator + "classes";
      this.resourcesPath = "";
      this.classesDir = new File(deploymentDir, classesPath);
      // web resources are always looked up from the WAR root
      this.webResourcesDir = deploymentDir;
    } else if (hasBootInf()) {
      this.classesPath = "BOOT-INF" + File.separator + "classes";
      this.resourcesPath = "";
      this.classesDir = new File(deploymentDir, classesPath);
      this.webResourcesDir = null;
    } else {
      this.classesPath = "";
      this.resourcesPath = "META-INF" + File.separator + "resources";
      this.classesDir = this.deploymentDir;
      File wrd = new File(deploymentDir, resourcesPath);
      this.webResourcesDir = wrd.exists() ? wrd : null;
    }
    // Without eager hashing, the maps are filled on the first getHashes or getWebHashes call.
    if (RebelSettings.isRemotingEagerHashing()) generateHashes();
    // This depends on isWebApp, classesDir and webResourcesDir, so it must follow the layout
    // selection.
    resourceConf = createResourceConf();
    resourceConf.setConfigFileName("rebel-remote.xml");

    if (RebelSettings.isRemotingVfsEvents()) {
      FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyRegisterPath(deploymentDir);
    }

    LOG.info("Successfully initialized RemotingApp '{}' under '{}' folder.", getRemotingId(), deploymentDir);
    LOG.debug("encrypted={}; hash={};", hasPublicKey(), remotingHash);
  }

  private boolean hasBootInf() {
    return new File(deploymentDir, "BOOT-INF").exists();
  }

  /**
   * A servlet context always means a web app. Otherwise the config URL decides. A bundleresource
   * URL can't be read as a path, so the unpacked tree is probed for WEB-INF/classes. Any other URL
   * counts as web when it points inside WEB-INF/classes or _wl_cls_gen.jar; for example,
   * file:/srv/app/WEB-INF/classes/rebel-remote.xml gives true.
   */
  private static boolean isWebApp(RemotingContext c, File deploymentDir) {
    if (c.getServletContext() != null) {
      return true;
    }

    String url = c.getUrl().toString();
    if (url.startsWith("bundleresource")) {
      return new File(deploymentDir, "WEB-INF/classes").exists();
    } else {
      return url.indexOf("WEB-INF/classes") != -1 || url.indexOf("_wl_cls_gen.jar") != -1;
    }
  }

  /**
   * Calculates hashes of the deployed classes and web resources, once.
   */
  private void generateHashes() {
    StopWatch p = PerfTimer.start("remotingApp#generateHashes");
    try {
      // After the first success, later calls only log and return. With eager hashing on, every
      // call from a getter lands here.
      if (!hashesGenerated) {
        LOG.info("Generating hash codes for {}", getDeploymentId());
        // The classes tree is hashed with the flag false and the web resources tree with the flag
        // true.
        hashes.putAll(RemotingHelper.getHashCodes(classesDir, false));
        if (webResourcesDir != null) {
          LOG.info("Generating hashes of web resources  for {}", getDeploymentId());
          webHashes.putAll(RemotingHelper.getHashCodes(webResourcesDir, true));
        }
        hashesGenerated = true;
      } else {
        LOG.debug("skipping hash generation");
      }
    } catch (IOException e) {
      LOG.error(e);
    } finally {
      p.stop();
    }
  }

  /**
   * Creates the resource configuration of this app.
   */
  private Resources createResourceConf() {
    LOG.log("Creating resourceConf");
    if (isWebApp) {
      LOG.log("Using WAR conf");
      String paramName = RebelSettings.getRemotingServletContextFallback();
      // If a setting names a system property, that property decides through Boolean.getBoolean, so
      // an unset property means false. Without such a setting, fallback is on only when the
      // liferay.home system property is set.
      boolean servletContextFallback = (paramName != null) ? Boolean.getBoolean(paramName) : System.getProperty("liferay.home") != null;
      // The WAR configuration roots everything at webResourcesDir, which for web apps is the
      // deployment root.
      Resources resourceConf = new Resources(this.webResourcesDir, null, Resources.FALLBACK_DEFAULT, null, servletContextFallback, true);
      LOG.log(resourceConf.toString());
      return resourceConf;
    } else {
      LOG.log("Using DIR conf");
      // Non-web apps serve classes from classesDir. A "/" web link to webResourcesDir is added
      // only when that directory was found.
      ResourceLink[] webResources = null;

      if (webResourcesDir != null) {
        webResources = new ResourceLink[]{
            new ResourceLink("/", createSources(webResourcesDir.getPath()))
        };
      }

      Resources resourceConf = new Resources(null, createSources(this.classesDir.getPath()), Resources.FALLBACK_DEFAULT, webResources, remotingSpec.isFromUrlResource());
      LOG.log(resourceConf.toString());
      return resourceConf;
    }
  }

  private AbstractFileSet[] createSources(String path) {
    return new AbstractFileSet[]{
        new DirectorySource(path, null, null)
    };
  }

  /**
   * Unpacks zip, uses hash file to check if unpack is needed.
   */
  private String deployRebelSource(AppSource source) throws IOException {
    StopWatch p = PerfTimer.start("remotingApp#deployRebelSource");
    try {
      final File deploymentIdFile = new File(cacheDir, ".deployment");
      final File deploymentHashFile = new File(cacheDir, ".unpackedHash");

      String depId = null;
      // An earlier deployment is reused only in persistent mode; otherwise every construction
      // extracts afresh.
      if (RebelSettings.isRemotingPersistent()) {
        if (deploymentIdFile.isFile()) {
          depId = new String(Files.readAllBytes(deploymentIdFile.toPath())).trim();
          // An empty id file falls through to a new extraction.
          if (depId.length() == 0) {
            LOG.log("Deployment file seems to be empty, discarding it and creating new deployment");
            depId = null;
          }

          // A changed source hash deletes the whole cache directory. The deployment directory
          // check below then fails, which forces extraction.
          if (hashChanged(source)) {
            RemotingHelper.deleteDir(cacheDir);
          }

          // user may have deleted deployment dir, we need fix that
          if (!this.deploymentDir.isDirectory()) {
            LOG.log("Deployment directory is missing!");
            depId = null;
          }
        } else {
          LOG.log("deploymentId not found, creating a new deployment");
        }
      }

      if (depId != null) {
        LOG.log("Using existing deployment. DeploymentId=" + depId);
      } else {
        // Reached in non-persistent mode, or when the id file is missing or empty, the hash
        // changed, or the deployment directory is gone.
        depId = extractResources(source, deploymentIdFile, deploymentHashFile);
      }

      return depId;
    } finally {
      p.stop();
    }
  }

  private String extractResources(AppSource source, File deploymentIdFile, File deploymentHashFile) throws IOException {
    StopWatch p = PerfTimer.start("remotingApp#extractResources");
    try {
      LOG.log("Creating new deployment");
      if (!cacheDir.exists()) {
        // A failed mkdirs is only logged; the Files.write below then fails with an IOException.
        if (!cacheDir.mkdirs()) {
          LOG.warn("Creating root {} failed", cacheDir);
        }
      }
      String depId = newDeploymentId();
      Files.write(deploymentIdFile.toPath(), depId.getBytes());
      LOG.log("DeploymentId:" + depId);

      unpackTo(source, deploymentDir);
      // The hash is taken after unpacking and stored, so the next hashChanged call can compare
      // against it.
      String hash = source.computeHash();
      LOG.log("Writing hash for deployment " + depId + ", hash is " + hash);
      Files.write(deploymentHashFile.toPath(), hash.getBytes());
      // Only on non-Windows hosts with an executable cache directory configured. The chmod process
      // is started and not waited for.
      if (!EnvironmentUtil.isWindows() && RebelSettings.getRemotingExecutableCacheDir() != null) {
        LOG.log("Setting permissions for " + cacheDir);
        new ProcessBuilder("chmod", "-R", "a+Xrw", cacheDir.getPath()).start();
      }

      return depId;
    } finally {
      p.stop();
    }
  }

  private void unpackTo(AppSource source, File sourceDir) throws IOException {
    // The target always starts empty: an existing directory is deleted first.
    if (sourceDir.exists()) {
      RemotingHelper.deleteDir(sourceDir);
    }
    StopWatch p = PerfTimer.start("appSource#unpackTo");
    try {
      // Unpacking is refused when the cache path starts with the source path as a string. Example:
      // source /srv/app and cache /srv/app/cache/id match.
      if (source.getPath2() != null &&
          cacheDir.getPath().startsWith(source.getPath2())) {

        LOG.warnEcho("Skipped unpacking '{}' module bacause JRebel cache directory " +
                "is inside application source. Application source: '{}' " +
                "cache directory: '{}'. Resolve this problem " +
                "by relocating one of them.",
            getRemotingId(), source.getPath2(), cacheDir.getParentFile().getPath());
        throw new IllegalArgumentException("Skipped unpacking bacause " +
            "JRebel cache directory is inside application source");
      }
      source.extract(sourceDir);
    } catch (Exception impossible) {
      LOG.warn("Failed to copy all application resources. " + impossible.toString(), impossible);
      if (!sourceDir.isDirectory() && !sourceDir.mkdir()) {
        LOG.warn("Re-creating dir {} failed", sourceDir);
      }
    } finally {
      p.stop();
    }

    // This runs whether or not extraction succeeded.
    AppSourceUtil.extractWlClsGen(sourceDir);
  }

  private String newDeploymentId() {
    return getRemotingId() + " " + dateFormat.format(new Date());
  }

  public Resources getResourceConf() {
    return resourceConf;
  }

  /**
   * Creates new remote transaction. This transaction is used for sending changes
   * to deployment root dir. Only one transaction is active at a time, a previous
   * one is rolled back.
   *
   * @param transactionId    to match client state
   * @param currentDeployId  which deployment transaction is for
   * @return wrapper to perform sequence of updates
   */
  @Override
  public synchronized Transaction beginTransaction(String transactionId, String currentDeployId) {
    if (transaction != null) {
      transaction.rollback();
    }

    // The new transaction is flagged incomplete when its id differs from the previous one, or when
    // the client's deployment id is null or differs from this app's. Example: "t1" sent twice with
    // a matching deployment id gives false the second time. A client still holding an older
    // deployment id gets true.
    boolean isStateIncomplete = false;
    // a new transaction id means the client state may be incomplete
    if (!transactionId.equals(lastTransactionKey)) {
      lastTransactionKey = transactionId;
      isStateIncomplete = true;
    }

    // so does a transaction for another deployment
    if (currentDeployId == null || !currentDeployId.equals(deploymentId)) {
      isStateIncomplete = true;
    }
    transaction = new RemotingTransaction(this, isStateIncomplete);
    return transaction;
  }

  @Override
  public Transaction getTransaction(String transactionKey) {
    // The volatile field is read once into a local, so the check and the return see the same
    // transaction.
    Transaction t = transaction;
    if (t != null && t.getId().equals(transactionKey)) {
      return t;
    } else {
      return null;
    }
  }

  @Override
  public final String getRemotingId() {
    return this.remotingSpec.getId();
  }

  @Override
  public String getRemotingHash() {
    return remotingHash;
  }

  @Override
  public String getDeploymentId() {
    return this.deploymentId;
  }

  /**
   * Returns the servlet context used for locking.
   */
  @Override
  public synchronized RebelServletContext getServletContextForBlocking() {
    // Null until a first context registers.
    if (servletContextRef == null) {
      return null;
    }
    RebelServletContext servletContext = servletContextRef.get();
    // If the first context has been collected, another registered context becomes the lock
    // context.
    if (servletContext == null && !servletContexts.isEmpty()) {
      servletContextRef = new WeakReference<>(servletContexts.iterator().next());
      servletContext = servletContextRef.get();
    }

    // Having more than one context is logged as an error with a stack trace, but the first one is
    // still returned.
    if (servletContexts.size() > 1) {
      LOG.error(new Exception("Remoting app " + this + " has more than one RebelServletContext! " +
          "Using first for locking :" + servletContext));
      LOG.error("All RebelServletContext: {}", servletContexts);
    }

    return servletContext;
  }

  private boolean hasPublicKey() {
    return this.remotingSpec.getPublicKey() != null;
  }

  @Override
  public byte[] getPublicKey() {
    // Returns a fresh copy, or null for a missing or empty key. hasPublicKey, used only for the
    // debug log, counts an empty array as present.
    return this.remotingSpec.getPublicKey() != null && this.remotingSpec.getPublicKey().length > 0 ?
        copy(this.remotingSpec.getPublicKey())
        : null;
  }

  private static byte[] copy(byte[] a) {
    byte[] result = new byte[a.length];
    System.arraycopy(a, 0, result, 0, result.length);
    return result;
  }


  //--------------------------------------------------------
  // package-visible methods
  //--------------------------------------------------------

  void clearTransaction() {
    this.transaction = null;
  }

  Map<String, String> getHashes() {
    // Hashing starts here on first use. The returned map is the shared synchronized instance, not
    // a copy.
    generateHashes();
    return hashes;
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

  String getClassesPath() {
    return classesPath;
  }

  String getResourcesPath() {
    return resourcesPath;
  }

  synchronized boolean hasServletContexts() {
    return !servletContexts.isEmpty();
  }

  synchronized void unregisterServletContext(RebelServletContext sc) {
    // Removing a context also drops every RemotingContext whose servlet context is that same
    // instance. After that, getWarDeployments and availableSource no longer see it.
    boolean deleted = servletContexts.remove(sc);
    if (deleted) {
      LOG.info("Un-registering servlet context for {}", getRemotingId());
      for (Iterator<RemotingContext> iterator = remotingContexts.iterator(); iterator.hasNext(); ) {
        if (iterator.next().getServletContext() == sc) {
          iterator.remove();
        }
      }
    }
  }

  Set<ClassLoader> getClassLoaders() {
    return classLoaders;
  }

  Set<String> getPendingKeys() {
    return pendingKeys;
  }

  synchronized boolean canDestroy() {
    // The app can be destroyed only when no servlet context and no class loader remain registered.
    return servletContexts.isEmpty() && classLoaders.isEmpty();
  }

  void destroy() {
    LOG.infoEcho("Destroying Remoting App {}", getRemotingId());
    try {
      // Persistent mode keeps the cache for reuse by the next construction. Errors are only
      // logged.
      if (!RebelSettings.isRemotingPersistent()) {
        RemotingHelper.deleteDir(deploymentDir);
        RemotingHelper.deleteDir(cacheDir);
      }
    } catch (Exception e) {
      LOG.log("Failed to clean up temp folder. " +
          "This might cause problems when the app is redeployed without container restart");
    }
  }

  @Override
  public String toString() {
    return "RemotingApplication(id="+getRemotingId()+", deploymendId="+getDeploymentId()+", isWebApp="+ isWebApp +")";
  }

  private boolean hashChanged(AppSource source) {
    // A FileNotFoundException is reported as unchanged, while any other read error forces a
    // redeploy.
    File deploymentHashFile = new File(cacheDir, ".unpackedHash");
    String lastUnpackedApplicationHash;
    try {
      lastUnpackedApplicationHash = new String(Files.readAllBytes(deploymentHashFile.toPath())).trim();
    } catch (FileNotFoundException e) {
      return false;
    } catch (IOException e2) {
      LOG.error("Failed to find remoting app hash, redeploying app ", e2);
      return true;
    }

    String currentApplicationHash = source.computeHash();

    // A null current hash also counts as changed. Example: stored "abc" against current "abc"
    // gives false; against null it gives true.
    boolean hashChanged = (currentApplicationHash == null || !lastUnpackedApplicationHash.equals(currentApplicationHash));
    if (hashChanged) {
      LOG.info("Deployed application has changed, rebuild needed from new source");
    }
    LOG.debug("currentApplicationHash =" + currentApplicationHash);
    LOG.debug("lastUnpackedApplicationHash =" + lastUnpackedApplicationHash);
    return hashChanged;
  }

  /**
   * First updates deployment dir based on changes that have happened since last changes,
   * after that register servlet context.
   */
  public void registerServletContext(RebelServletContext sc) {
    // Only second and later registrations trigger this resync; the first relies on the deployment
    // the constructor made.
    if (servletContextRef != null) {
      // there already is a RebelServletContext,
      // the deployment dir is synchronized with the latest sources
      AppSource source = availableSource();
      if (hashChanged(source)) {
        // collect the files of the previous deployment before deleting it
        SortedSet<File> deletedClasses = new TreeSet<File>(Collections.reverseOrder());
        collectTree(deletedClasses, this.deploymentDir);

        RemotingHelper.deleteDir(this.deploymentDir);
        File deploymentIdFile = new File(cacheDir, ".deployment");
        File deploymentHashFile = new File(cacheDir, ".unpackedHash");

        // extract new classes from changed source
        try {
          // This writes new id and hash files into the cache directory, which survives deleting
          // only the deployment subdirectory.
          extractResources(source, deploymentIdFile, deploymentHashFile);

          // files of both the old and the new deployment are marked dirty
          collectTree(deletedClasses, this.deploymentDir);
          notifyDirty(deletedClasses);
        } catch (IOException e) {
          // An I/O failure escapes as an unchecked exception, and the context is then not
          // registered.
          throw new RuntimeException(e);
        }
      }
    }
    // The resync above runs outside the lock; only the bookkeeping below is synchronized.
    synchronized (this) {
      if (servletContextRef == null) {
        // first registered servlet context for this RemotingApp
        this.servletContextRef = new WeakReference<>(sc);
      }

      servletContexts.add(sc);
    }
  }

  private void notifyDirty(Collection<File> files) {
    FileSystemMonitorIntegration fileSystemMonitor = FileSystemMonitorIntegrationFactory.getInstance();
    for (File f : files) {
      fileSystemMonitor.virtualFSNotifyFireDirty(f);
    }
  }

  /**
   * Depth first: every descendant is added, then the directory itself. listFiles returns null for
   * plain files, which ends the recursion.
   */
  private void collectTree(SortedSet<File> files, File dir) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        collectTree(files, child);
      }
    }
    files.add(dir);
  }

  private AppSource availableSource() {
    // Sources are tried in registration order. When none is ready, the IllegalStateException
    // propagates out of registerServletContext.
    for (RemotingContext ctx : remotingContexts) {
      AppSource rs2 = ctx.getSource();
      if (rs2.isReady()) {
        return rs2;
      }
    }
    throw new IllegalStateException("No sources available for remoting app");
  }

  public synchronized void addContext(RemotingContext ctx) {
    // Contexts whose config file lies inside the remoting cache are never added.
    if (ctx.isInCache()) {
      return;
    }
    // RemotingContext.equals decides what counts as a duplicate: the same servlet context instance
    // or the same URL.
    if (!remotingContexts.contains(ctx)) {
      remotingContexts.add(ctx);
      checkDuplicateIds();
    }
  }

  private void checkDuplicateIds() {
    List<URL> warDeployments = getWarDeployments();
    // Two or more contexts with servlet contexts under one remoting id point to clashing module
    // ids. This is only logged.
    if (warDeployments.size() > 1) {
      LOG.errorEcho("Deployments have identical remote module ID '{}'. " +
          "Top-level module IDs should not match! " +
          "Set module IDs to unique values by editing rebel-remote.xml " +
          "in the IDE, then redeploy the modules: {}", getRemotingId(), warDeployments);
    }
  }

  @Override
  public synchronized List<URL> getWarDeployments() {
    // A new list each call, holding the config URLs of contexts that came from a servlet context.
    List<URL> warDeployments = new ArrayList<>(1);
    for (RemotingContext remotingContext : remotingContexts) {
      if (remotingContext.getServletContext() != null) {
        warDeployments.add(remotingContext.getUrl());
      }
    }
    return warDeployments;
  }
}
