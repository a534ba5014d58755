/*
 * Represents one remotely updated application kept in a local cache directory named after its
 * remoting id. Construction resolves or creates a deployment by copying the application source
 * into a deployment subdirectory, picks class and web-resource locations by whether the app is a
 * web app, hashes their files, and builds the resource configuration. Only one transaction is open
 * at a time: beginning one rolls back the previous, and it is later reached by id. Hash maps and
 * pending path and URL sets are synchronized collections handed to package code; destroy evicts
 * the app and, unless persistence is on, deletes its cache.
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
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class RemotingAppImpl
  implements RemotingApp
{
  private final String remotingId;
  private final String remotingHash;
  private final byte[] publicKey;
  private final String deploymentId;
  private final File cacheDir;
  private final File deploymentDir;
  private final String classesPrefix;
  private final String resourcesPath;
  private final File classesDir;
  private final File webResourcesDir;
  private final boolean isWar;
  private final RebelConfigData resourceConf;
  /**
   * Results of hashDirectory wrapped as synchronized maps; webHashes is null when there is no
   * web-resources directory.
   */
  private final Map classHashes;
  private final Map webHashes;
  /**
   * Current transaction, replaced under the object lock in beginTransaction.
   */
  private Transaction transaction;
  /**
   * Request id of the latest beginTransaction call, used to decide whether an update is
   * incremental.
   */
  private String lastRequestId;
  private long lastAccessTime = 0L;

  private final Set pendingPaths = Collections.synchronizedSet(new HashSet());
  private final Set pendingUrls = Collections.synchronizedSet(new HashSet());
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Remoting");

  public RemotingAppImpl(RemotingContext ctx) throws IOException
  {
    LOG.log("Creating new RemotingApp");
    this.remotingId = ctx.getSettings().getRemotingId();
    this.remotingHash = HashUtil.hashOf(this.remotingId);
    this.publicKey = ctx.getSettings().getPublicKey();

    this.cacheDir = new File(RemotingCacheUtil.getCacheDir(), this.remotingId);
    this.deploymentDir = new File(this.cacheDir, "deployment");
    // Needs cacheDir and deploymentDir set first, and may copy the whole application source into
    // deploymentDir.
    this.deploymentId = resolveDeploymentId(ctx.getAppSource());

    File wrDir = null;
    // Web app: classes live under WEB-INF/classes and web resources at the deployment root;
    // otherwise classes sit at the root and web resources under META-INF/resources.
    if (ctx.isWebApp()) {
      this.classesPrefix = new StringBuffer().append("WEB-INF").append(File.separator).append("classes").toString();
      this.resourcesPath = "";
      this.classesDir = new File(this.deploymentDir, this.classesPrefix);
      wrDir = this.deploymentDir;
    } else {
      this.classesPrefix = "";
      this.resourcesPath = new StringBuffer().append("META-INF").append(File.separator).append("resources").toString();
      this.classesDir = this.deploymentDir;
      wrDir = new File(this.deploymentDir, this.resourcesPath);
    }
    // A missing web-resources directory becomes null, which later turns off web hashing and the
    // web path mapping.
    this.webResourcesDir = (wrDir.exists() ? wrDir : null);
    this.isWar = ctx.isWebApp();

    LOG.log("Generating hash codes");
    this.classHashes = 
      Collections.synchronizedMap(RemotingCacheUtil.hashDirectory(this.classesDir, false));
    if (this.webResourcesDir != null) {
      LOG.log("Generating hashes for web resources");
      this.webHashes = 
        Collections.synchronizedMap(RemotingCacheUtil.hashDirectory(this.webResourcesDir, true));
    } else {
      this.webHashes = null;
    }

    // Built last, as createResourceConf reads isWar, webResourcesDir and classesDir.
    this.resourceConf = createResourceConf();
    this.resourceConf.addResource("rebel-remote.xml");

    LOG.echo(new StringBuffer().append("Successfully initialized RemotingApp '").append(this.remotingId).append("' under '").append(this.cacheDir).append("' folder.").toString());
    LOG.debug("encrypted={}; hash={};", Boolean.valueOf(isEncrypted()), this.remotingHash);
  }

  private RebelConfigData createResourceConf() { LOG.log("Creating resourceConf");
    // For a web app the configuration is rooted at webResourcesDir, which is the deployment
    // directory when it exists, else null.
    if (this.isWar) {
      LOG.log("Using WAR conf");
	  RebelConfigData result = new RebelConfigData(this.webResourcesDir, null, BoxedNumbers.valueOf(1), null);
      LOG.log(result.toString());
      return result;
    }

    LOG.log("Using DIR conf");
    // Non-web app: a single directory root for classes, plus a '/' mapping to web resources only
    // when that directory exists.
    ResourceRoot rr = new DirResourceRoot(this.classesDir.getPath(), null, null);
    ResourceRoot[] rbs = { rr };

    PathMapping[] webMapping = null;
    if (this.webResourcesDir != null) {
      PathMapping mapping = new PathMapping("/", 
        createRoots(this.webResourcesDir.getPath()));
      webMapping = new PathMapping[] { mapping };
    }
	RebelConfigData result = new RebelConfigData(null, rbs, BoxedNumbers.valueOf(1), webMapping);
    LOG.log(result.toString());
    return result;
  }

  private ResourceRoot[] createRoots(String basePath)
  {
    DirResourceRoot rr = new DirResourceRoot(basePath, null, null);
    return new ResourceRoot[] { rr };
  }

  private String resolveDeploymentId(AppSource appSource) throws IOException
  {
    File deploymentIdFile = new File(this.cacheDir, ".deployment");

    String deploymentId = null;
    // An existing id is reused only when persistence is enabled, the .deployment file holds
    // non-blank text and the deployment directory is present; anything else makes a fresh
    // deployment.
    if (PropertyReader.getBooleanProperty("rebel.remoting.persistent", false)) {
      if (deploymentIdFile.isFile()) {
        deploymentId = FileUtil2.readString(deploymentIdFile).trim();
        if (deploymentId.length() == 0) {
          LOG.log("Deployment file seems to be empty, discarding it and creating new deployment");
          deploymentId = null;
        }
        if (!this.deploymentDir.isDirectory()) {
          LOG.log("Deployment directory is missing!");
          deploymentId = null;
        }
      } else {
        LOG.log("deploymentId not found, creating a new deployment");
      }
    }
    if (deploymentId != null) {
      LOG.log(new StringBuffer().append("Using existing deployment. DeploymentId=").append(deploymentId).toString());
      return deploymentId;
    }
    return createDeployment(appSource, deploymentIdFile);
  }

  private String createDeployment(AppSource appSource, File deploymentIdFile) throws IOException
  {
    LOG.log("Creating new deployment");
    if (!this.cacheDir.exists()) {
      this.cacheDir.mkdirs();
    }

    // An old deployment directory is removed so the copy starts from empty.
    if (this.deploymentDir.exists()) {
      RemotingCacheUtil.deleteDeploymentDir(this.deploymentDir);
    }
    // The id is the remoting id plus a local timestamp to the millisecond, written out before
    // copying so later persistent runs can read it.
    String deploymentId = generateDeploymentId();
    FileUtil2.writeString(deploymentIdFile, deploymentId);
    LOG.log(new StringBuffer().append("DeploymentId:").append(deploymentId).toString());

    PerfTimer watch = 
      PerfTimer.createStopWatch("appSource#unpackTo");
    try {
      // Refuses to copy when the cache path starts with the source path, as the warning explains;
      // sources reporting no path, such as servlet contexts, skip this check.
      if ((appSource.getPath2() != null) && 
        (this.cacheDir.getPath().startsWith(appSource.getPath2()))) {
        LOG.warnEcho("Skipped unpacking '{}' module bacause JRebel cache directory is inside application source. Application source: '{}' cache directory: '{}'. Resolve this problem by relocating one of them.", new Object[] { this.remotingId, appSource.getPath2(), this.cacheDir.getParentFile().getPath() });
        throw new IllegalArgumentException("Skipped unpacking bacause JRebel cache directory is inside application source");
      }

      appSource.copyTo(this.deploymentDir);
    } finally {
      // The timer may be null; it is stopped whether or not the copy succeeds.
      if (watch != null) {
        watch.stop();
      }
    }

    // Runs after the copy so a bundled _wl_cls_gen.jar is unpacked into WEB-INF/classes.
    ResourceFactory.extractWlClsGen(this.deploymentDir);

    // On POSIX shells with rebel.remoting.executableCacheDir set, the whole cache is made readable
    // and writable by all with directories traversable; the chmod process is started without
    // waiting for it.
    if ((LineSeparators.posixShell) && 
      (PropertyReader.getPropertyOrDefault("rebel.remoting.executableCacheDir", null) != null))
    {
      LOG.log(new StringBuffer().append("Setting permissions for ").append(this.cacheDir).toString());
      new ProcessBuilder(new String[] { "chmod", "-R", "a+Xrw", this.cacheDir.getPath() }).start();
    }

    return deploymentId;
  }

  private String generateDeploymentId() { SimpleDateFormat df = 
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    return new StringBuffer().append(this.remotingId).append(" ").append(df.format(new Date())).toString(); }

  public RebelConfigData getResourceConf()
  {
    return this.resourceConf;
  }

  /**
   * Rolls back any open transaction first. The update is incremental when the request id differs
   * from the last one or the caller's deployment id is null or stale; e.g. a first call with
   * request r1 gives true, and a repeat r1 with the current deployment id gives false. requestId
   * must not be null.
   */
  public synchronized Transaction beginTransaction(String requestId, String deploymentId)
  {
    if (this.transaction != null) {
      this.transaction.rollback();
    }
    boolean incrementalUpdate = false;

    if (!requestId.equals(this.lastRequestId)) {
      this.lastRequestId = requestId;
      incrementalUpdate = true;
    }

    if ((deploymentId == null) || (!deploymentId.equals(this.deploymentId))) {
      incrementalUpdate = true;
    }

    this.transaction = new RemotingTransaction(this, incrementalUpdate);
    return this.transaction;
  }

  public Transaction getTransaction(String transactionId)
  {
    // Only the current transaction is reachable; a stale or unknown id gives null.
    if ((this.transaction != null) && (this.transaction.getId().equals(transactionId))) {
      return this.transaction;
    }
    return null;
  }

  public String getRemotingId()
  {
    return this.remotingId;
  }

  public String getRemotingHash()
  {
    return this.remotingHash;
  }

  public String getDeploymentId()
  {
    return this.deploymentId;
  }

  private boolean isEncrypted()
  {
    return this.publicKey != null;
  }

  /**
   * Returns a fresh copy, and null for an absent or empty key.
   */
  public byte[] getPublicKey()
  {
    if ((this.publicKey != null) && (this.publicKey.length > 0)) {
      byte[] copy = new byte[this.publicKey.length];
      System.arraycopy(this.publicKey, 0, copy, 0, copy.length);
      return copy;
    }
    return null;
  }

  void clearTransaction()
  {
    this.transaction = null;
  }

  void updateLastAccess(Transaction transaction)
  {
    this.lastAccessTime = System.currentTimeMillis();
  }

  Map getClassHashes()
  {
    return this.classHashes;
  }

  Map getWebHashes() {
    return this.webHashes;
  }

  File getCacheDir() {
    return this.cacheDir;
  }

  File getDeploymentDir() {
    return this.deploymentDir;
  }

  File getWebResourcesDir() {
    return this.webResourcesDir;
  }

  String getClassesPath() {
    return this.classesPrefix;
  }

  String getResourcesPath() {
    return this.resourcesPath;
  }

  Set getPendingPaths() {
    return this.pendingPaths;
  }

  Set getPendingUrls() {
    return this.pendingUrls;
  }

  /**
   * Evicts the app first, then deletes the deployment and cache directories unless persistence is
   * on; deletion errors are only logged.
   */
  void destroy() {
    LOG.echo(new StringBuffer().append("Destroying Remoting App ").append(this.remotingId).toString());
    RemotingContext.evict(this.remotingId);
    try
    {
      if (!PropertyReader.getBooleanProperty("rebel.remoting.persistent", false)) {
        RemotingCacheUtil.deleteDeploymentDir(this.deploymentDir);
        RemotingCacheUtil.deleteDeploymentDir(this.cacheDir);
      }
    } catch (Exception e) {
      LOG.log("Failed to clean up temp folder. This might cause problems when the app is redeployed without container restart");
    }
  }
}
