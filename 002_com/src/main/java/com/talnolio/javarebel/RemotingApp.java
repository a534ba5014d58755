/*
 * Keeps a local, unpacked copy of one remotely deployed application under a cache folder named
 * after its id. The constructor fixes the order: resolve the cache folder, reuse or create the
 * deployment, detect the layout (web app, Spring Boot BOOT-INF, or plain classes with
 * META-INF/resources), optionally hash it, then build the RebelXmlResources over the chosen
 * folders. Servlet contexts and class loaders are tracked in weak sets. Registering a later
 * context re-checks the source hash and, on a change, redeploys and fires dirty events. Only one
 * Transaction is open at a time, created through openSession.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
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
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Represents application that uses remoting. Starts a new session and keeps track of it.
 */
public class RemotingApp {

  private static final Logger LOG = LoggerFactory.getLogger("Remoting");

  /**
   * Formats the millisecond timestamp that newDeploymentId appends to the id.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private final RemotingConfig identity;
  private final String appHash;
  /**
   * Volatile because registerContext replaces it after a redeploy, while getDeploymentId and
   * toString read it without the lock.
   */
  private volatile String deploymentId;
  private final File cacheDir;
  private final File deploymentDir;
  private final String classesPath;
  private final String resourcesPath;
  private final File classesDir;
  private final File resourcesDir;
  private final boolean webApp;
  private final RebelXmlResources resourceConf;
  /**
   * Filled by generateHashes after a successful run, and again after a redeploy; wrapped because callers may
   * read them from other threads.
   */
  private final Map<String, String> classHashes = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, String> resourceHashes = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Entries that supplied this app, in insertion order. The constructor's entry comes first,
   * addSource appends, and unregisterContext removes the entries tied to a context.
   */
  private final List<RemoteXmlEntry> sources = new ArrayList<RemoteXmlEntry>();
  /**
   * The single open transaction. openSession rolls it back and replaces it, and clearSession drops
   * it.
   */
  private volatile Transaction session;
  /**
   * Session key from the last openSession call. It is null until then, so the first call always
   * counts as a key change.
   */
  private String lastSessionKey;
  /**
   * Set only after both hash maps are filled for the current deployment. registerContext resets it
   * after a redeploy.
   */
  private boolean hashesGenerated = false;
  /**
   * Weak reference to the context used for locking. It stays null until the first registerContext,
   * which is also how registerContext knows to skip the hash check.
   */
  private WeakReference<RebelServletContext> firstContext;

  /**
   * Identity-based weak set, so contexts that are garbage collected drop out and isUnused can
   * become true.
   */
  private final Set<RebelServletContext> contexts = WeakUtil.createWeakIdentityHashSet();
  /**
   * Returned as-is by getClassLoaders. Inside this class only isUnused reads it.
   */
  private final Set<ClassLoader> classLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader> createWeakHashSet());


  /**
   * Order matters here. identity must be set before getId builds the cache path, and the
   * deployment must exist before isWebAppSource and hasBootInf inspect deploymentDir and before
   * hashing or resource configuration read the chosen folders.
   */
  public RemotingApp(RemoteXmlEntry firstXmlEntry, RemotingConfig identity)
      throws IOException {
    this.identity = identity;
    this.sources.add(firstXmlEntry);

    // Hex SHA-1 of the id's bytes in the platform charset, so the same id always yields the same
    // app hash.
    appHash = HexDigestUtil.sha1Hex(getId().getBytes());
    // The canonical form removes relative segments and links, so the prefix check in unpackTo
    // compares real paths.
    cacheDir = new File(RemotingHelper.getCacheDir(), getId()).getCanonicalFile();
    deploymentDir = new File(cacheDir, "deployment");

    LOG.info("Creating new RemotingApp '{}' under '{}' folder.", getId(), deploymentDir);
    deploymentId = ensureDeployment(firstXmlEntry.getSource());

    // A context, or a URL such as .../WEB-INF/classes/rebel-remote.xml, selects the web layout.
    // The BOOT-INF check runs only otherwise, so a web app that also has a BOOT-INF folder keeps
    // the WEB-INF layout.
    webApp = isWebAppSource(firstXmlEntry, deploymentDir);
    if (webApp) {
      // Web layout: classes live under WEB-INF/classes and the whole deployment folder is the
      // resource root, so resourcesPath stays empty.
      classesPath = "WEB-INF" + File.separator + "classes";
      resourcesPath = "";
      classesDir = new File(deploymentDir, classesPath);
      resourcesDir = deploymentDir;
    } else if (hasBootInf()) {
      // Spring Boot fat Jar contains all classes, jars and resources in a specific directory.
      // There is no separate _META-INF/resources_ folder.
      classesPath = "BOOT-INF" + File.separator + "classes";
      resourcesPath = "";
      classesDir = new File(deploymentDir, classesPath);
      resourcesDir = null;
    } else {
      // Plain layout: classes sit at the deployment root. resourcesDir is null when
      // META-INF/resources is absent, which turns off resource hashing and the resource link.
      classesPath = "";
      resourcesPath = "META-INF" + File.separator + "resources";
      classesDir = deploymentDir;
      File res = new File(deploymentDir, resourcesPath);
      if (res.exists()) {
        resourcesDir = res;
      } else {
        resourcesDir = null;
      }
    }

    // With eager hashing off, hashes are computed on first use through getClassHashes or
    // getResourceHashes.
    if (PluginConfig.isRemotingEagerHashing()) {
      generateHashes();
    }
    resourceConf = createResourceConf();
    resourceConf.setConfigFileName("rebel-remote.xml");
    // Registers the deployment folder with the virtual file system monitor, whose dirty events
    // fireDirty later sends.
    if (PluginConfig.isRemotingVfsEvents()) {
      FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyRegisterPath(deploymentDir);
    }
    LOG.info("Successfully initialized RemotingApp '{}' with hash '{}' under '{}' folder",
        getId(), appHash, deploymentDir);

    DeploymentTimes.markAppDeployed();
    // Runs only once the deployment is in place, because it reads the rebel.xml unpacked into the
    // classes folder.
    checkRebelXml(new File(classesDir, "rebel.xml"));
  }

  /**
   * Returns quietly when there is no rebel.xml. Otherwise it marks the app as deployed locally if
   * any classpath entry in the file is a readable folder on this machine, stopping at the first
   * such entry. Parse and I/O failures are only logged, so the constructor never fails here.
   */
  private static void checkRebelXml(File rebelXml) {
    if (!rebelXml.exists() || !rebelXml.isFile()) {
      return;
    }

    LOG.trace("remote deployment contains rebel.xml");

    try {
      ParsedConfig config = ParsedConfig.fromBytes(HexDigestUtil.getBytesAndClose(new FileInputStream(rebelXml)));
      if (config == null) {
        LOG.trace("rebel.xml targets don't exist, skipping rebel.xml folder check");
        return;
      }

      for (AbstractFileSet cp : config.getRebelConfig().getClassPath()) {
        if (cp.getFile().isDirectory() && cp.getFile().canRead()) {
          LOG.info("rebel.xml classpath folder is readable");
          DeploymentTimes.markDeployedLocally();
          return;
        }
      }
    } catch (Exception e) {
      LOG.warn("failed to check for rebel.xml folders ", e);
    }

  }

  /**
   * A BOOT-INF folder at the deployment root is taken as the Spring Boot fat jar layout.
   */
  private boolean hasBootInf() {
    return new File(deploymentDir, "BOOT-INF").exists();
  }

  /**
   * Decides the web layout from the first entry. Any servlet context wins. bundleresource URLs are
   * judged by whether the unpacked copy has WEB-INF/classes. Other URLs are judged by their text,
   * so file:/app/WEB-INF/lib/_wl_cls_gen.jar!/rebel-remote.xml gives true.
   */
  private static boolean isWebAppSource(RemoteXmlEntry firstXmlEntry, File deploymentDir) {
    if (firstXmlEntry.getContext() != null) {
      return true;
    }

    String urlAsString = firstXmlEntry.getUrl().toString();
    if (urlAsString.startsWith("bundleresource")) {
      return (new File(deploymentDir, "WEB-INF/classes")).exists();
    }
    return urlAsString.indexOf("WEB-INF/classes") != -1
        || urlAsString.indexOf("_wl_cls_gen.jar") != -1;
  }

  /**
   * Fills both hash maps once per deployment and skips resources when resourcesDir is null. The
   * flag is set only after both maps are filled, so a failure is logged and the next getter call
   * tries again.
   */
  private void generateHashes() {
    StopWatch watch = PerfTimer.start("remotingApp#generateHashes");
    try {
      if (!hashesGenerated) {
        LOG.info("Generating hash codes for {}", getDeploymentId());
        classHashes.putAll(RemotingHelper.getHashCodes(classesDir, false));

        if (resourcesDir != null) {
          LOG.info("Generating hashes of web resources  for {}", getDeploymentId());
          resourceHashes.putAll(RemotingHelper.getHashCodes(resourcesDir, true));
        }
        hashesGenerated = true;
      } else {
        LOG.debug("skipping hash generation");
      }
    } catch (Exception e) {
      LOG.error(e);
    } finally {
      watch.stop();
    }

  }

  /**
   * Web apps get a WAR-style configuration rooted at resourcesDir. Other apps get a classpath of
   * classesDir and, when resourcesDir exists, a resource link that maps / to it.
   */
  private RebelXmlResources createResourceConf() {
    LOG.log("Creating resourceConf");
    if (webApp) {
      LOG.log("Using WAR conf");
      String contextFallback = PluginConfig.getRemotingServletContextFallback();
      boolean fallback;
      if (contextFallback != null) {
        // Boolean.getBoolean treats the configured value as the name of a system property. It is
        // true only if that property equals "true", ignoring case.
        fallback = Boolean.getBoolean(contextFallback);
      } else {
        // without an explicit setting, fall back only when running under Liferay
        fallback = null != /* liferay */System.getProperty("liferay.home");
      }
      RebelXmlResources conf = new RebelXmlResources(resourcesDir, null, Integer.valueOf(RebelXmlResources.FALLBACK_DEFAULT), null, fallback, true);
      LOG.log(conf.toString());
      return conf;
    } else {
      LOG.log("Using DIR conf");
      AbstractFileSet[] classpath = {new DirectorySource(classesDir.getPath(), null, null)};

      ResourceLink[] resources = null;
      if (resourcesDir != null) {
        resources = new ResourceLink[] {new ResourceLink("/", createClasspath(resourcesDir.getPath()))};
      }

      RebelXmlResources conf = new RebelXmlResources(null, classpath, Integer.valueOf(RebelXmlResources.FALLBACK_DEFAULT), resources, identity.isUrlBased());
      LOG.log(conf.toString());
      return conf;
    }
  }

  private AbstractFileSet[] createClasspath(String pathStr) {
    return new AbstractFileSet[] {new DirectorySource(pathStr, null, null)};
  }

  /**
   * A previous deployment is reused only with persistent remoting, and only when the stored id is
   * non-blank and the deployment folder still exists after the hash check. In every other case a
   * fresh deployment is unpacked.
   */
  private String ensureDeployment(AppSource appSource) throws IOException {

    StopWatch watch = PerfTimer.start("remotingApp#deployRebelSource");
    try {
      File deploymentId = new File(cacheDir, ".deployment");
      File unpackedHashFile = new File(cacheDir, ".unpackedHash");

      String id = null;

      if (PluginConfig.isRemotingPersistent()) {
        if (deploymentId.isFile()) {
          // Trimmed so a trailing newline is ignored. A file holding only whitespace becomes empty
          // and is discarded just below.
          id = new String(Files.readAllBytes(deploymentId.toPath())).trim();
          if (id.length() == 0) {
            LOG.log("Deployment file seems to be empty, discarding it and creating new deployment");
            id = null;
          }

          // On a changed hash the whole cache folder is set aside. The folder check that follows
          // then decides whether a new deployment is made.
          if (isHashChanged(appSource)) {
            RemotingHelper.renameForDeletion(cacheDir);
          }

          if (!deploymentDir.isDirectory()) {
            LOG.log("Deployment directory is missing!");
            id = null;
          }
        } else {
          LOG.log("deploymentId not found, creating a new deployment");
        }
      }
      if (id != null) {
        LOG.log("Using existing deployment. DeploymentId=" + id);
        return id;
      } else {
        return createDeployment(appSource, deploymentId, unpackedHashFile);
      }
    } finally {
      watch.stop();
    }
  }

  /**
   * The id file is written before unpacking so that unpackTo can delete it on failure. The hash
   * written afterwards is what isHashChanged compares against on later starts and registrations.
   */
  private String createDeployment(AppSource appSource, File deploymentIdFile, File unpackedHashFile) throws IOException {
    StopWatch watch = PerfTimer.start("remotingApp#extractResources");

    try {

      LOG.log("Creating new deployment");
      if (!cacheDir.exists()) {
        if (!cacheDir.mkdirs()) {
          LOG.warn("Creating root {} failed", cacheDir);
        }
      }

      String deploymentId = newDeploymentId();
      Files.write(deploymentIdFile.toPath(), deploymentId.getBytes());
      LOG.log("DeploymentId:" + deploymentId);

      unpackTo(appSource, deploymentDir);

      String unpackedHash = appSource.computeHash();
      LOG.log("Writing hash for deployment " + deploymentId + ", hash is " + unpackedHash);
      Files.write(unpackedHashFile.toPath(), unpackedHash.getBytes());

      if (!EnvironmentUtil.isWindows() && PluginConfig.getRemotingExecutableCacheDir() != null) {
        LOG.log("Setting permissions for " + cacheDir);
        // The capital X adds execute permission only for folders and already-executable files. The
        // process is started and not waited for.
        new ProcessBuilder("chmod", "-R", "a+Xrw", cacheDir.getPath()).start();
      }
      return deploymentId;
    } finally {
      watch.stop();
    }
  }

  /**
   * Any existing deployment folder is set aside first, so extraction starts into an empty
   * location.
   */
  private void unpackTo(AppSource appSource, File deploymentDir) throws IOException {
    if (deploymentDir.exists()) {
      RemotingHelper.renameForDeletion(deploymentDir);
    }

    StopWatch watch = PerfTimer.start("appSource#unpackTo");
    try {
      if (appSource.getPath2() != null) {
        String configPath = cacheDir.getPath();
        String appPath = appSource.getPath2();
        // Refuses to unpack when the cache lies inside the source, for example a source at
        // /srv/app with its cache at /srv/app/cache/id, since the copy would then contain the
        // cache itself. Sources with a null path skip this check.
        if (configPath.startsWith(appPath)) {
          LOG.warnEcho(
              "Skipped unpacking '{}' module bacause JRebel cache directory is inside application source. Application source: '{}' cache directory: '{}'. Resolve this problem by relocating one of them.",
              getId(), appSource.getPath2(), cacheDir.getParentFile().getPath());
          throw new IllegalArgumentException("Skipped unpacking bacause JRebel cache directory is inside application source");
        }
      }
      appSource.extract(deploymentDir);
    } catch (Exception e) {
      // Any failure, including the refusal above, leaves an empty deployment folder and carries on
      // instead of propagating.
      LOG.warn("Failed to copy all application resources. " + e.toString(), e);
      // recreate the deployment dir
      if (!deploymentDir.mkdir()) {
        LOG.warn("Re-creating dir {} failed", deploymentDir);
      }
      // without the id file the next start extracts again instead of reusing the empty dir
      new File(cacheDir, ".deployment").delete();
    } finally {
      watch.stop();
    }

    // Runs even after a failed extraction.
    AppSourceUtil.extractWlClsGen(deploymentDir);
  }

  /**
   * The id followed by a space and the local time to the millisecond, so redeploys of the same app
   * get distinct ids.
   */
  private String newDeploymentId() {
    return getId() + " " + dateFormat.format(new Date());
  }

  public RebelXmlResources getResourceConf() {
    return resourceConf;
  }

  /**
   * Always replaces the current session. The flag passed to Transaction is true when the key
   * differs from the previous call, or when the client's deployment id is missing or stale.
   * requestSessionKey must be non-null.
   */
  public synchronized Transaction openSession(String requestSessionKey, String requestDeploymentId) {
    if (session != null) {
      // override session always
      session.rollback();
    }

    boolean sessionKeysChanged = false;

    if (!requestSessionKey.equals(lastSessionKey)) {
      lastSessionKey = requestSessionKey;
      sessionKeysChanged = true;
    }

    // a missing or different client deployment ID also forces a full reload
    if (requestDeploymentId == null || !requestDeploymentId.equals(deploymentId)) {
      sessionKeysChanged = true;
    }

    session = new Transaction(this, sessionKeysChanged);
    return session;
  }

  /**
   * Matches only the current session's id, so a replaced session is never found.
   */
  public Transaction findSession(String sessionId) {
    if (session != null && session.getId().equals(sessionId)) {
      return session;
    }
    return null;
  }

  public final String getId() {
    return identity.getId();
  }

  public String getAppHash() {
    return appHash;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  /**
   * Returns null before any context is registered. If the first context was collected, another
   * live context is picked in the set's iteration order. More than one live context is logged as
   * an error with a stack trace, but one context is still returned.
   */
  public synchronized RebelServletContext getLockContext() {
    if (firstContext == null) {
      return null;
    }
    RebelServletContext lockContext = firstContext.get();

    if (lockContext == null && contexts.size() > 0) {
      firstContext = new WeakReference<RebelServletContext>(contexts.iterator().next());
      lockContext = firstContext.get();
    }

    if (contexts.size() > 1) {
      LOG.error(new Exception("Remoting app " + this
          + " has more than one RebelServletContext! Using first for locking :"
          + MiscUtil.identityToString(lockContext)));
      LOG.error("All RebelServletContext: {}", MiscUtil.dumpToString(contexts));
    }

    return lockContext;
  }

  /**
   * Drops the session reference without rolling it back.
   */
  void clearSession() {
    this.session = null;
  }

  /**
   * Triggers the lazy hashing if needed, then returns the live synchronized map, not a copy.
   */
  Map<String, String> getClassHashes() {
    generateHashes();
    return classHashes;
  }

  Map<String, String> getResourceHashes() {
    generateHashes();
    return resourceHashes;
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

  File getResourcesDir() {
    return resourcesDir;
  }

  String getClassesPath() {
    return classesPath;
  }

  String getResourcesPath() {
    return resourcesPath;
  }

  synchronized boolean hasContexts() {
    return !contexts.isEmpty();
  }

  /**
   * Does nothing for an unknown context. Otherwise it also drops every source entry created with
   * that same context instance.
   */
  synchronized void unregisterContext(RebelServletContext context) {
    if (contexts.remove(context)) {
      LOG.info("Un-registering servlet context for {}", getId());

      // we remove also all appSources, that have been created based on that context.
      for (Iterator it = sources.iterator(); it.hasNext();) {
        RemoteXmlEntry remote = (RemoteXmlEntry) it.next();
        if (remote.getContext() == context) {
          it.remove();
        }
      }
    }
  }

  Set<ClassLoader> getClassLoaders() {
    return classLoaders;
  }

  /**
   * True only when no context and no class loader remain registered and reachable.
   */
  synchronized boolean isUnused() {
    return contexts.isEmpty() && classLoaders.isEmpty();
  }

  /**
   * Only non-persistent deployments are removed. The deployment folder is set aside before the
   * cache folder that contains it, and errors are logged, not thrown.
   */
  void destroy() {
    LOG.infoEcho("Destroying Remoting App {}", getId());
    try {
      if (!PluginConfig.isRemotingPersistent()) {
        RemotingHelper.renameForDeletion(deploymentDir);
        RemotingHelper.renameForDeletion(cacheDir);
      }
    } catch (Exception e) {
      LOG.log("Failed to clean up temp folder. "
          + "This might cause problems when the app is redeployed without container restart");
    }
  }

  public String toString() {
    return "RemotingApplication(id=" + getId()
        + ", deploymendId=" + getDeploymentId()
        + ", isWebApp=" + webApp
        + ')';
  }

  /**
   * Compares the trimmed hash stored at the last unpack with the source's current hash. A null
   * current hash, or a read error other than FileNotFoundException, counts as a change.
   */
  private boolean isHashChanged(AppSource appSource) {
    String lastUnpackedApplicationHash;
    File unpackedHashFile = new File(cacheDir, ".unpackedHash");
    try {
      lastUnpackedApplicationHash = new String(
          Files.readAllBytes(unpackedHashFile.toPath())).trim();
    } catch (FileNotFoundException e) {
      // no previous deployment, no hash to compare
      return false;
    } catch (IOException e) {
      LOG.error("Failed to find remoting app hash, redeploying app ", e);
      return true;
    }

    String currentApplicationHash = appSource.computeHash();
    boolean hashChanged = currentApplicationHash == null
        || !lastUnpackedApplicationHash.equals(currentApplicationHash);
    if (hashChanged) {
      LOG.info("Deployed application has changed, rebuild needed from new source");
    }

    LOG.debug("currentApplicationHash =" + currentApplicationHash);
    LOG.debug("lastUnpackedApplicationHash =" + lastUnpackedApplicationHash);
    return hashChanged;
  }

  /**
   * The first call only records the context. Later calls hash the first ready source outside the
   * lock. On a change they snapshot the old files, unpack a new deployment, swap the id and clear
   * the hashes under the lock, then fire dirty events for old and new files together. IO failures
   * surface as RuntimeException.
   */
  public void registerContext(RebelServletContext context) {
    // only if this is not the first context we will do the hash check
    if (firstContext != null) {
      AppSource appSource = findAvailableSource();
      boolean hashChanged = isHashChanged(appSource);
      if (hashChanged) {
        // Reverse natural order lists children before their parents, for example /d/a/B.class,
        // then /d/a, then /d.
        TreeSet<File> existingFiles = new TreeSet(Collections.reverseOrder());
        collectFiles(existingFiles, deploymentDir);
        RemotingHelper.renameForDeletion(deploymentDir);

        File deploymentId = new File(cacheDir, ".deployment");
        File unpackedHashFile = new File(cacheDir, ".unpackedHash");
        try {
          String newDeploymentId = createDeployment(appSource, deploymentId, unpackedHashFile);
          synchronized (this) {
            this.deploymentId = newDeploymentId;
            classHashes.clear();
            resourceHashes.clear();
            hashesGenerated = false;
          }
          if (PluginConfig.isRemotingEagerHashing()) {
            generateHashes();
          }
          // The new files go into the same set, so a path present both before and after is fired
          // only once.
          collectFiles(existingFiles, deploymentDir);
          fireDirty(existingFiles);
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }
      }
    }
    synchronized (this) {
      if (firstContext == null) {
        firstContext = new WeakReference<RebelServletContext>(context);
      }
      contexts.add(context);
    }
  }

  private void fireDirty(Collection<File> existingFiles) {
    FileSystemMonitorIntegration fmi = FileSystemMonitorIntegrationFactory.getInstance();
    for (File file : existingFiles) {
      fmi.virtualFSNotifyFireDirty(file);
    }
  }

  /**
   * Depth-first, with children added before their folder. listFiles gives null for plain files and
   * unreadable folders, which ends the recursion.
   */
  private void collectFiles(SortedSet<File> existingFiles, File root) {
    File[] files = root.listFiles();
    if (files != null) {
      for (File file : files) {
        collectFiles(existingFiles, file);
      }
    }
    existingFiles.add(root);
  }

  /**
   * Returns the first entry whose source reports ready, in insertion order, and throws when none
   * is ready.
   */
  private AppSource findAvailableSource() {
    for (RemoteXmlEntry remoteXmlEntry : sources) {
      AppSource source = remoteXmlEntry.getSource();
      if (source.isReady()) {
        return source;
      }
    }
    throw new IllegalStateException("No sources available for remoting app");
  }

  /**
   * Entries whose rebel-remote.xml lies in the cache are this app's own unpacked copy and are
   * ignored. contains relies on RemoteXmlEntry.equals, so an entry with the same context or URL is
   * never added twice.
   */
  public synchronized void addSource(RemoteXmlEntry xmlEntry) {
    if (xmlEntry.isInCacheDir()) {
      return;
    }
    if (!sources.contains(xmlEntry)) {
      sources.add(xmlEntry);

      checkDuplicateIds();
    }
  }

  /**
   * More than one context-backed URL means separate deployments share this app id, which is logged
   * as an error.
   */
  private void checkDuplicateIds() {
    List<URL> sourceUrls = getSourceUrls();
    if (sourceUrls.size() > 1) {
      LOG.errorEcho(
          "Deployments have identical remote module ID '{}'. Top-level module IDs should not match! "
              + "Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the modules: {}",
          getId(), sourceUrls);
    }
  }

  /**
   * Builds a new list on each call and leaves out entries without a servlet context.
   */
  public synchronized List<URL> getSourceUrls() {
    List<URL> urls = new ArrayList<URL>(1);
    for (RemoteXmlEntry source : sources) {
      // only sources that belong to a servlet context are listed
      if (source.getContext() != null) {
        urls.add(source.getUrl());
      }
    }
    return urls;
  }

}
