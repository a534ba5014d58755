/*
 * Holds one remoting application's on-disk deployment and the state the remoting layer shares
 * about it. The constructor resolves a cache directory and reuses or recreates the deployment
 * under it. It then hashes classes and web resources and builds the ResourceConf saying where each
 * kind of file lives. Afterwards the object serves its ids, key, directories and hashes, keeps at
 * most one open transaction, and tracks attached servlet contexts and sessions. destroy drops the
 * cached context and, unless persistence is on, deletes the files.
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

public class RemotingAppImpl implements RemotingApp {
    private final String      remotingId;
    private final String      remotingHash;
    private final byte[]      publicKey;
    private final String      deploymentId;

    private final File        appDir;
    private final File        deploymentDir;
    private final String      classesPath; // relative to deploymentDir
    private final String      resourcesPath; // relative to deploymentDir
    private final File        classesDir;
    private final File        webResourcesDir;
    private final boolean     war;
    private final ResourceConf resourceConf;

    /**
     * Path-to-digest maps from DeploymentFiles.buildHashes, wrapped as synchronized maps;
     * webHashes stays null when there is no web resources directory.
     */
    private final Map         classHashes;
    private final Map         webHashes;

    /**
     * The single open transaction, replaced on each beginTransaction, and the last name one was
     * begun with, used to decide whether deltas are needed.
     */
    private Transaction       transaction;
    private String            transactionName;

    /**
     * Live synchronized sets handed out by their getters; callers add and remove entries directly,
     * and isIdle is true only when both are empty.
     */
    private final Set         servletContexts = Collections.synchronizedSet(new HashSet());
    private final Set         sessions        = Collections.synchronizedSet(new HashSet());

    private static final Logger  log2 = LoggerFactory.getInstance().productPrefix("Remoting");
    private static final String defaultCacheDir = RebelEnvironment.getUserConfigDir().getAbsolutePath();

    public RemotingAppImpl(RemotingContext ctx) throws IOException {
        RemotingAppImpl.log2.log("Creating new RemotingApp");
        this.remotingId = ctx.getRemotingInfo().getId();
        this.remotingHash = HashUtils.computeHash(this.remotingId);
        this.publicKey = ctx.getRemotingInfo().getPublicKey();
        this.appDir = new File(resolveCacheDir(), this.remotingId);
        this.deploymentDir = new File(this.appDir, "deployment");
        // The deployment must exist before the steps below, because the class and web hashes are
        // read from files that loadDeploymentId may have just prepared.
        this.deploymentId = loadDeploymentId(ctx.getAppSource());

        File tmpWebResourcesDir = null;
        // Web apps keep classes under WEB-INF/classes and serve the deployment root as web files;
        // other apps use the root as the class directory and META-INF/resources for web files.
        if (ctx.isWeb()) {
            this.classesPath = "WEB-INF" + File.separator + "classes";
            this.resourcesPath = "";
            this.classesDir = new File(this.deploymentDir, this.classesPath);
            tmpWebResourcesDir = this.deploymentDir;
        } else {
            this.classesPath = "";
            this.resourcesPath = "META-INF" + File.separator + "resources";
            this.classesDir = this.deploymentDir;
            tmpWebResourcesDir = new File(this.deploymentDir, this.resourcesPath);
        }
        // A missing web directory is stored as null, which also skips web hashing here and the web
        // mapping in createResourceConf.
        if (tmpWebResourcesDir.exists()) {
            this.webResourcesDir = tmpWebResourcesDir;
        } else {
            this.webResourcesDir = null;
        }

        this.war = ctx.isWeb();
        RemotingAppImpl.log2.log("Generating hash codes");
        this.classHashes = Collections.synchronizedMap(DeploymentFiles.buildHashes(this.classesDir, false));
        if (this.webResourcesDir != null) {
            RemotingAppImpl.log2.log("Generating hashes for web resources");
            // The WarFileFilter matters for web apps, where this directory is the deployment root:
            // WEB-INF/classes and WEB-INF/lib are kept out of the web hashes.
            this.webHashes = Collections.synchronizedMap(DeploymentFiles.buildHashes(this.webResourcesDir, true));
        } else {
            this.webHashes = null;
        }
        this.resourceConf = createResourceConf();
        RemotingAppImpl.log2.log("Successfully initialized RemotingApp " + this.remotingId);
        RemotingAppImpl.log2.debug("encrypted={}; hash={};", isEncrypted(), this.remotingHash);
    }

    private ResourceConf createResourceConf() {
        RemotingAppImpl.log2.log("Creating resourceConf");
        // A WAR conf points at the web resources directory alone; the other form lists classesDir
        // as the single class source and, when web files exist, maps them at "/".
        if (this.war) {
            RemotingAppImpl.log2.log("Using WAR conf");
            final ResourceConf c = new ResourceConf(this.webResourcesDir, null, new Integer(1), null);
            RemotingAppImpl.log2.log(c.toString());
            return c;
        }
        RemotingAppImpl.log2.log("Using DIR conf");
        final ResourceSource2[] cpath = {new DirResourceSource(this.classesDir.getPath(), null, null)};
        WebMapping[] webMappings = null;
        if (this.webResourcesDir != null) {
            webMappings = new WebMapping[] {new WebMapping("/", createSources(this.webResourcesDir.getPath()))};
        }
        final ResourceConf c = new ResourceConf(null, cpath, new Integer(1), webMappings);
        RemotingAppImpl.log2.log(c.toString());
        return c;
    }

    private ResourceSource2[] createSources(final String path) {
        return new ResourceSource2[] {new DirResourceSource(path, null, null)};
    }

    private String loadDeploymentId(final AppSource appSource) throws IOException {
        final File idFile = new File(this.appDir, ".deployment");
        String deploymentId = null;
        // An existing deployment is reused only when persistence is enabled (default false), the
        // .deployment file holds a non-blank id and the deployment directory is still present; any
        // other case builds a new one.
        final boolean persistent = RebelProperties.getBooleanProperty("rebel.remoting.persistent", false);
        if (persistent) {
            if (idFile.isFile()) {
                deploymentId = FileUtils2.readFileText(idFile).trim();
                if (deploymentId.length() == 0) {
                    RemotingAppImpl.log2.log("Deployment file seems to be empty, discarding it and creating new deployment");
                    deploymentId = null;
                }
                if (!this.deploymentDir.isDirectory()) {
                    RemotingAppImpl.log2.log("Deployment directory is missing!");
                    deploymentId = null;
                }
            }
            else {
                RemotingAppImpl.log2.log("deploymentId not found, creating a new deployment");
            }
        }
        if (deploymentId != null) {
            RemotingAppImpl.log2.log("Using existing deployment. DeploymentId=" + deploymentId);
            return deploymentId;
        }
        return createDeployment(appSource, idFile);
    }

    private String createDeployment(final AppSource appSource, final File idFile) throws IOException {
        RemotingAppImpl.log2.log("Creating new deployment");
        if (!this.appDir.exists()) {
            this.appDir.mkdirs();
        }
        // Leftover files from an earlier run are removed first; deleteDeploymentDir may instead
        // rename them away, or throw if neither works, which aborts construction.
        if (this.deploymentDir.exists()) {
            DeploymentFiles.deleteDeploymentDir(this.deploymentDir);
        }
        final String deploymentId = newDeploymentId();
        FileUtils2.writeFileText(idFile, deploymentId);
        RemotingAppImpl.log2.log("DeploymentId:" + deploymentId);
        // prepare fills deploymentDir with the application's files, and AppSourceFactory.cleanup
        // runs on the result before the constructor hashes it.
        appSource.prepare(this.deploymentDir);
        AppSourceFactory.cleanup(this.deploymentDir);
        // Permissions are widened only on POSIX systems with an executable cache dir set: a+Xrw
        // grants everyone read and write, plus execute on directories and on files already
        // executable.
        if (Delimiters.posixPermissions && RebelProperties.getStringProperty("rebel.remoting.executableCacheDir", null) != null) {
            RemotingAppImpl.log2.log("Setting permissions for " + this.appDir);
            new ProcessBuilder(new String[] {"chmod", "-R", "a+Xrw", this.appDir.getPath()}).start();
        }
        return deploymentId;
    }

    private String newDeploymentId() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The remoting id, a space, then a timestamp in yyyy-MM-dd HH:mm:ss.SSS form, so
        // deployments created in different milliseconds get different ids.
        return this.remotingId + " " + format.format(new Date());
    }

    private static File resolveCacheDir() {
        // Lookup order is rebel.remoting.executableCacheDir, then rebel.remoting.cacheDir, then
        // the user config dir plus "cache". An empty property value counts as unset, and if all
        // three fail a RuntimeException is thrown.
        final String dir = RebelProperties.getStringProperty("rebel.remoting.executableCacheDir", null);
        if (dir != null && dir.length() > 0) {
            RemotingAppImpl.log2.log("Using rebel.remoting.executableCacheDir: " + dir);
            return new File(dir).getAbsoluteFile();
        }
        final String dir2 = RebelProperties.getStringProperty("rebel.remoting.cacheDir", null);
        if (dir2 != null && dir2.length() > 0) {
            RemotingAppImpl.log2.log("Using rebel.remoting.cacheDir: " + dir2);
            return new File(dir2).getAbsoluteFile();
        }
        if (RemotingAppImpl.defaultCacheDir != null && RemotingAppImpl.defaultCacheDir.length() != 0) {
            final File cache = new File(RemotingAppImpl.defaultCacheDir, "cache");
            RemotingAppImpl.log2.log("Using default cacheDir: " + cache);
            return cache;
        }
        throw new RuntimeException("Failed to detect ${user.home}");
    }

    public ResourceConf getResourceConf() {
        return this.resourceConf;
    }

    /**
     * Any open transaction is rolled back before a new one replaces it. Deltas are requested when
     * the name (which must not be null) differs from the previous call's, or when the caller's
     * deployment id is null or not this one. The first call, with no previous name, gets true;
     * repeating name t with the matching id gets false.
     */
    public synchronized Transaction beginTransaction(final String name, final String isDe) {
        if (this.transaction != null) {
            this.transaction.rollback();
        }
        boolean deltas = false;
        if (!name.equals(this.transactionName)) {
            this.transactionName = name;
            deltas = true;
        }
        if (isDe == null || !isDe.equals(this.deploymentId)) {
            deltas = true;
        }
        return this.transaction = new FileTransaction(this, deltas);
    }

    public Transaction getTransaction(final String id) {
        if (this.transaction != null && this.transaction.getId().equals(id)) {
            return this.transaction;
        }
        return null;
    }

    public String getRemotingId() {
        return this.remotingId;
    }

    public String getRemotingHash() {
        return this.remotingHash;
    }

    public String getDeploymentId() {
        return this.deploymentId;
    }

    private boolean isEncrypted() {
        return this.publicKey != null;
    }

    public byte[] getPublicKey() {
        // Returns a copy so callers cannot alter the stored key; a null or zero-length key yields
        // null.
        if (this.publicKey != null && this.publicKey.length > 0) {
            final byte[] bytes = new byte[this.publicKey.length];
            System.arraycopy(this.publicKey, 0, bytes, 0, bytes.length);
            return bytes;
        }
        return null;
    }

    void clearTransaction() {
        this.transaction = null;
    }

    Map<String, String> getClassHashes() {
        return this.classHashes;
    }

    Map<String, String> getWebHashes() {
        return this.webHashes;
    }

    File getAppDir() {
        return this.appDir;
    }

    File getDeploymentDir() {
        return this.deploymentDir;
    }

    File getClassesDir() {
        return this.classesDir;
    }

    File getWebResourcesDir() {
        return this.webResourcesDir;
    }

    String getClassesPath() {
        return this.classesPath;
    }

    String getResourcesPath() {
        return this.resourcesPath;
    }

    Set getServletContexts() {
        return this.servletContexts;
    }

    Set getSessions() {
        return this.sessions;
    }

    boolean isIdle() {
        return this.servletContexts.isEmpty() && this.sessions.isEmpty();
    }

    void destroy() {
        RemotingAppImpl.log2.echo("Destroying Remoting App " + this.remotingId);
        // The cached RemotingContext is dropped first, so a later lookup by this id builds a fresh
        // context.
        RemotingContext.removeContext(this.remotingId);
        try {
            // With persistence on, the files are kept so loadDeploymentId can reuse them. Any
            // failure, including the RuntimeException deleteDeploymentDir throws when the rename
            // also fails, is logged and not rethrown.
            if (!RebelProperties.getBooleanProperty("rebel.remoting.persistent", false)) {
                DeploymentFiles.deleteDeploymentDir(this.deploymentDir);
                DeploymentFiles.deleteDeploymentDir(this.appDir);
            }
        }
        catch (final Exception e) {
            RemotingAppImpl.log2.log("Failed to clean up temp folder. This might cause problems when the app is redeployed without container restart");
        }
    }
}
