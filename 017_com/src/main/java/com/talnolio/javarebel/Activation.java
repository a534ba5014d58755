/*
 * Represents a live application and drives its version changes. The constructor reconciles the
 * version in liverebel.xml with the stored application record. It may switch to a different
 * deployed version, refuse to start when the content changed under the same version, or pack and
 * register a new version. It then builds a VersionChangeRegistry pipeline, loads modules and
 * attaches to the deployer registry. A version change goes through prepare, then activate, then
 * commit or undo. The volatile preparingVersion marks a change in progress, and the check methods
 * enforce that order. Edit mode is a separate path: startEditMode lets the working files change,
 * and activateEditedVersion records them as a new version.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ApplicationDeployer;

/**
 * A live application.
 * 
 * @see ApplicationDeployer
 */
public class Activation implements ApplicationListener {

	private final Application application;
	/**
	 * A LiveWebModule for a WAR, otherwise a plain LiveModule named by the application id; stop()
	 * unregisters it.
	 */
	private final LiveModule rootModule;
	
	/**
	 * Keyed by virtual path, always stored with a trailing "/"; the LinkedHashMap keeps the order
	 * in which addModule was called.
	 */
	private final Map modulesByPath = new LinkedHashMap();
	/**
	 * Keyed by module id; a second addModule with the same id replaces the entry here, but both
	 * paths stay in modulesByPath.
	 */
	private final Map modulesByName = new LinkedHashMap();
	
	/**
	 * Non-null from a successful prepare until commit or undo, or until a failed prepare or
	 * activate clears it. It is volatile so the unsynchronized isPreparing sees the latest value.
	 */
	private volatile String preparingVersion;
	private final VersionChangeRegistry pipeline;
	/**
	 * Starts as the no-op deployer, and onDeployerSet(null) restores it, so canUndeploy and
	 * undeploy never call through a null reference.
	 */
	private ApplicationDeployer deployer = NoOpApplicationDeployer.INSTANCE;
	/**
	 * True only while deployer.undeploy() runs, so a stop() during that call skips sending the
	 * application update event.
	 */
	private volatile boolean undeploying = false;

	/**
	 * Throws DeploymentException when the deployed content's checksum differs from the one
	 * registered for the same version; in that case no pipeline is built and no listener is
	 * attached.
	 */
	public Activation(Application application, ParsedApplication config, Source source) throws DeploymentException {
		if (application == null) {
			throw new IllegalArgumentException("Application is required");
		}
		
		if (config == null) {
			throw new IllegalArgumentException("liverebel.xml is required");
		}
		
		this.application = application;
		
		// Fetch the ID and version the application should be working with
		String applicationId = config.getId();
		String requiredVersion = config.getVersion();
		
		// Get last deployed version of the application
		String lastDeployed = application.getInfo().getDeployedVersion();
		
		// Save the version as the latest deployed
		application.setDeployedVersion(requiredVersion);
		
		// Stays null only when the required version is unknown to the application; that sends
		// execution to the new-version branch further down.
		String workingVersion = null;
		if (application.hasVersion(requiredVersion)) {
			// Example: the last deployed version was 1.0, liverebel.xml now says 1.1, and 1.1 is
			// already known, so 1.1 is installed. lastDeployed was read before setDeployedVersion
			// overwrote it.
			if (lastDeployed != null && !requiredVersion.equals(lastDeployed)) {
				// This is the case when somebody changed the application deployment
				LoggerFactory.getInstance().log("Deployed version was changed from " + getName() + " " + lastDeployed + " to " + requiredVersion);
				application.installVersion(requiredVersion);
			}
			
			workingVersion = application.getActiveVersion();
			
			// The active version may be unknown even though the required one is known. That case
			// is only logged, and startup continues with that version as the working one.
			if (application.hasVersion(workingVersion)) {
				if (application.isEditable()) {
					LoggerFactory.getInstance().log("Starting " + applicationId + " in edit mode, last active version " + workingVersion + "...");
				} else {
					// The deployed source's checksum is compared with the checksum stored for the
					// required version, not for the working version.
					String deployedChecksum = source.computeChecksum();
					String registeredChecksum = application.getVersion(requiredVersion).getChecksum();

					if (deployedChecksum.equals(registeredChecksum)) {
						LoggerFactory.getInstance().log("Starting " + applicationId + " last active version " + workingVersion + "...");
					} else {
						// When a reload is pending, the warning and the comparison are skipped,
						// but startup still fails below.
						if (!application.isReloadPending()) {
							// Application is changed but the version is the same.
							
							String loc = source.getPath();
							// Turns the path into "" or " (path)" so it can be appended directly
							// to the messages.
							loc = (loc == null) ? "" : " (" + loc + ")";
							
							LoggerFactory.getInstance().echo();
							LoggerFactory.getInstance().echoPrefix(
								"Could not manage versions of " + applicationId + loc + ": \n" +
								"  Deployed application is changed without updating the version (" + requiredVersion + "). \n" +
								"  Please update the version in deployed " +
								"liverebel.xml" + " and redeploy the application."
							);
							
							// Only logs the differences; it changes nothing on disk except its own
							// temporary file.
							compareWithDeployment(source, loc);
						}

						throw new DeploymentException();
					}
				}
			} else {
				LoggerFactory.getInstance().log("Unknown application '" + applicationId + "' working version '" + workingVersion + "'.");
			}
		}
		
		// The pipeline is keyed by application id. ChangePreparer gets the same ChangeSetHolder
		// that is registered as a handler, so both work on one shared change set.
		this.pipeline = new VersionChangeRegistry(applicationId);

		File workingDirectory = application.getWorkDir();
		
		File preparingDirectory = AppDirectories.getPrepareDirectory(applicationId);
		File backupDirectory = AppDirectories.getBackupDirectory(applicationId);
		
		// Install hooks

		pipeline.addPlugin(new ReloadDelay());
		
		ChangeSetHolder changeSetHolder = new ChangeSetHolder(workingDirectory, preparingDirectory, backupDirectory);
		pipeline.addHandler(changeSetHolder);
		
		pipeline.addPlugin(new ChangePreparer(changeSetHolder));
		pipeline.addPlugin(new ForceCheckPlugin());
		
		// New version: the source is packed into the prepared working directory, the checksum is
		// taken from that directory, and the version is recorded as coming from this JVM.
		if (workingVersion == null) {
			LoggerFactory.getInstance().log("Starting " + applicationId + " new version " + requiredVersion + "...");
			
			FileOps.prepareDirectory(workingDirectory);
			source.packFrom(workingDirectory);
			
			VersionInfo versionInfo = new VersionInfo();
			versionInfo.setChecksum(Checksum.checksum(workingDirectory));
			versionInfo.setAdded(new Long(System.currentTimeMillis()));
			versionInfo.setServerDeployed(JvmId.jvmId);
			
			application.addVersion(requiredVersion, source, versionInfo);
			
			workingVersion = requiredVersion;
		}

		application.setActiveVersion(workingVersion);
		
		// Module loading runs before the check below, which reads getModules() to decide whether
		// requests must be blocked during changes.
		ModuleLoader.addModule(this, application.getWorkDir(), preparingDirectory);

		if (application.isWar() || !getModules().isEmpty())
			pipeline.addPlugin(new RequestBlockingPlugin());

		// Register the root module object
		rootModule = application.isWar() ? new LiveWebModule(this, applicationId) : new LiveModule(applicationId);

		// Attach to deployers
		attachListener();
		
		LoggerFactory.getInstance().echoPrefix("Started " + applicationId + " " + workingVersion);
	}

	/**
	 * Packs the source into a unique temp file and diffs it against the working directory with a
	 * FileChangeSet. It logs the change count, the elapsed milliseconds and every change. Any
	 * Throwable is logged instead of thrown, and the temp file is deleted in every case.
	 */
	private void compareWithDeployment(Source source, String loc) {
		// All output of the comparison goes to the log, so the packing work is skipped when
		// logging is disabled.
		if (!LoggerFactory.getInstance().isEnabled())
			return; // shortcut
		
		LoggerFactory.getInstance().log("Comparing the working directory with deployment" + loc + "...");
		
		File temp = TempFiles.uniqueTempFile("dumpChanges");
		try {
			long before = System.currentTimeMillis();
			source.packFrom(temp);
			FileChangeSet changeSet = new FileChangeSet(temp, application.getWorkDir(), null);
			changeSet.prepare();
			long now = System.currentTimeMillis();
			long takenTime = now - before;
			LoggerFactory.getInstance().log(changeSet.getChangeCount() + " changes found in " + takenTime + " ms");
			changeSet.logAll();
		} catch(Throwable t) {
			LoggerFactory.getInstance().error(t);
		} finally {
			FileCleaner.deleteQuietly(temp);
		}
	}

	/**
	 * Refreshes the root module for a WAR only; for other types the call does nothing.
	 */
	public void update() {
		if (application.isWar())
			rootModule.refresh();
	}
	
	/**
	 * Takes a deployer that ApplicationRegistry2 already holds for this name, if any, then
	 * registers for later onDeployerSet calls.
	 */
	private void attachListener() {	    
		ApplicationDeployer deployer = ApplicationRegistry2.getDeployer(getName());
		if (deployer != null) {
			this.deployer = deployer;
		}
		ApplicationRegistry2.addListener(getName(), this);
    }

	/**
	 * A non-null deployer replaces the current one and triggers an application update event; null
	 * reverts to the no-op deployer without sending an event.
	 */
	public void onDeployerSet(ApplicationDeployer deployer) {
	    if (deployer != null) {
	    	this.deployer = deployer;
	    	LoggerFactory.getInstance().log("Application deployer '" + deployer + "' set for " + getName());
	    	CommandCenterEvents.sendApplicationUpdate(application);
	    } else {
	    	this.deployer = NoOpApplicationDeployer.INSTANCE;
	    	LoggerFactory.getInstance().log("Application deployer unset for " + getName());
	    }
	}
	
	/**
	 * Stops listening to application events.
	 */
	public void stop() {
		if (rootModule != null) {
			rootModule.unregister();
		}
		
		// Unregisters every module, but leaves them in both maps.
		Iterator iter = getModules().iterator();
		while (iter.hasNext()) {
			LiveModule module = (LiveModule) iter.next();
			module.unregister();
		}
		
		ApplicationRegistry2.removeListener(getName(), this);
		LoggerFactory.getInstance().log("Stopped " + getName() + " " + application.getActiveVersion());
		
		if (!undeploying) {
			CommandCenterEvents.sendApplicationUpdate(application);
		}
	}

	public Application getApplication() {
		return application;
	}
	
	public String getName() {
		return application.getId();
	}

	public ApplicationDeployer getDeployer() {
		return deployer;
	}

	/**
	 * For a WAR this is the root web module's token; for other types it is null.
	 */
	public String getChecksum() {
		return application.isWar() ? rootModule.asWebModule().getToken() : null;
	}

	/**
	 * Returns the current class path by absolute paths.
	 * 
	 * @return collection of String with absolute paths to classpath elements.
	 */
	public Collection getClassPath() {
		// For a WAR the root module's library list is returned as is. Otherwise the libraries of
		// all web modules are concatenated into a new list in module order, and null lists are
		// skipped.
		if (application.isWar()) {
			return rootModule.asWebModule().getLibraries();
		} else {
			List paths = new ArrayList();
			Iterator iter = getModules().iterator();
			while (iter.hasNext()) {
				LiveModule module = (LiveModule) iter.next();
				LiveWebModule webModule = module.asWebModule();
				if (webModule != null) {
					List libraries = webModule.getLibraries();
					if (libraries != null) {
						paths.addAll(libraries);
					}
				}
			}
			return paths;
		}
	}

	/**
	 * Returns the servlet contexts of the application's web modules.
	 */
	public Collection getServletContexts() {
		List dirs = new ArrayList();
		if (application.isWar()) {
			dirs.add(rootModule.asWebModule().getServletContext());
		} else {
			Iterator iter = getModules().iterator();
			while (iter.hasNext()) {
				LiveModule module = (LiveModule) iter.next();
				LiveWebModule webModule = module.asWebModule();
				if (webModule != null) {
					dirs.add(webModule.getServletContext());
				}
			}
		}
		return dirs;
	}

	public void addModule(String virtualPath, String id, boolean isWeb) {
		// Example: "/shop" becomes "/shop/", while "/shop/" is kept unchanged.
		if (!virtualPath.endsWith("/")) {
			virtualPath = virtualPath + "/";
		}

		LiveModule module;
		if (isWeb) {
			module = new LiveWebModule(this, id);
		} else {
			module = new LiveModule(id);
		}

		modulesByPath.put(virtualPath, module);
		modulesByName.put(id, module);
	}

	public void addListener(ExtendedPlugin listener) {
		pipeline.addHandler(listener);
	}

	public void removeListener(ExtendedPlugin listener) {
		pipeline.removeHandler(listener);
	}

	public void addHook(Plugin2 hook) {
		pipeline.addPlugin(hook);
	}
	
	public LiveModule getModule(String id) {
		return (LiveModule) modulesByName.get(id);
	}

	public Collection getModules() {
		return modulesByName.values();
	}
	
	/**
	 * Returns the internal map itself, so changes made by callers affect this activation.
	 */
	public Map getModulesByPath() {
		return modulesByPath;
	}

	//
	// Application Deployments
	//

	boolean isPreparing(String newVersionId) {
		// False for a null id and when no change is in progress.
		return newVersionId != null && newVersionId.equals(preparingVersion);
	}

	/**
	 * Prepares a new version for activation.
	 * 
	 * @param newVersionId
	 *            The version to prepare.
	 * @param result
	 *            Result which is updated during preparation.
	 * @param attributes
	 *            Miscellaneous attributes which provide meta-data about
	 *            preparation contents.
	 */
	public synchronized boolean prepare(String newVersionId, ResultMap result, Map attributes) {
		// Requires that no change is in progress and that edit mode is off; an unknown version
		// raises IllegalArgumentException before any state changes.
		checkNotPreparing();
		checkNotEditMode();

		if (!application.hasVersion(newVersionId)) {
			throw new IllegalArgumentException("Unknown application '" + getName() + "' version '" + newVersionId + "'.");
		}

		LoggerFactory.getInstance().log("Preparing " + getName() + " " + newVersionId + "...");

		// Set before the pipeline runs, so isPreparing already reports true while the plugins
		// prepare and activate.
		preparingVersion = newVersionId;

		// The context carries the current active version as the source and the new version as the
		// target of the change.
		PluginContextImpl pluginContext = new PluginContextImpl(this, application.getActiveVersion(), newVersionId, attributes);

		try {
			pipeline.prepareAll(pluginContext);
			pipeline.activateAll();
		} catch (Throwable t) {
			LoggerFactory.getInstance().log("Preparing " + getName() + " " + newVersionId + " failed:");
			LoggerFactory.getInstance().error(t);

			result.critical.add(t);

			LoggerFactory.getInstance().log("Undoing activation...");

			result.errors = pipeline.collectWarnings();

			preparingVersion = null;
		}

		return result.hasNoErrors();
	}

	/**
	 * Must follow a successful prepare. It runs commitAll, finishAll and cleanupAll in that order.
	 * A failure clears preparingVersion, so commit or undo afterwards throws
	 * IllegalStateException.
	 */
	public synchronized boolean activate(ResultMap result) {
		checkPreparing();

		LoggerFactory.getInstance().log("Activating " + getName() + " " + preparingVersion + "...");

		try {
			pipeline.commitAll();
			pipeline.finishAll();
			pipeline.cleanupAll();
		} catch (Throwable t) {
			LoggerFactory.getInstance().log("Activating " + getName() + " " + preparingVersion + " failed:");
			LoggerFactory.getInstance().error(t);

			result.critical.add(t);

			LoggerFactory.getInstance().log("Undoing activation...");

			result.errors = pipeline.collectWarnings();

			preparingVersion = null;
		}

		return result.hasNoErrors();
	}

	/**
	 * Makes the prepared version the active one, marks the application updated, appends the
	 * pipeline errors to result.errors and ends the change.
	 */
	public synchronized void commit(ResultMap result) {
		checkPreparing();

		application.setActiveVersion(preparingVersion);
		application.markUpdated();
		
		LoggerFactory.getInstance().echoPrefix("Activated " + getName() + " " + preparingVersion);

		result.errors.addAll(pipeline.collectErrors());

		preparingVersion = null;
	}

	/**
	 * Ends the change without touching the active version; only the pipeline warnings are appended
	 * to result.errors.
	 */
	public synchronized void undo(ResultMap result) {
		checkPreparing();

		LoggerFactory.getInstance().log("Undoing " + getName() + " " + preparingVersion + "...");

		result.errors.addAll(pipeline.collectWarnings());

		preparingVersion = null;
	}
	
	public boolean canUndeploy() {
		return deployer.isUndeploySupported();
	}

	/**
	 * Refuses while a change is in progress or when the deployer cannot undeploy. Edit mode is
	 * switched off before the deployer is called.
	 */
	public synchronized void undeploy() throws Throwable {
		checkNotPreparing();
		
		if (!deployer.isUndeploySupported()) {
			throw new IllegalStateException("Undeploying is not supported");
		}
		
		application.setEditable(false);
		LoggerFactory.getInstance().log("Undeploying " + getName() + "...");
		runUndeploy();
		LoggerFactory.getInstance().log("Undeployed " + getName());
	}

	private void runUndeploy() throws Throwable {
		undeploying = true;
		try {
			deployer.undeploy();
		} finally {
			// Reset in finally, so a failing undeploy does not leave stop() suppressing its
			// events.
			undeploying = false;
		}
	}

	//
	// Edit Mode
	//

	public synchronized void startEditMode() {
		// Allowed only when no change is in progress and edit mode is off.
		checkNotPreparing();
		checkNotEditMode();

		this.application.setEditable(true);

		// The reloader checks the working files for changes from now on.
		ReloaderFactory.getInstance().forceCheck();
		LoggerFactory.getInstance().echoPrefix("Started edit mode for " + getName() + ".");
		LoggerFactory.getInstance().echoPrefix("You may now change the files in working directory: " + application.getWorkDir());
	}

	public synchronized void activateEditedVersion(String versionId) {
		checkEditMode();

		// The reloader checks the working files before the edited state is recorded as a version.
		ReloaderFactory.getInstance().forceCheck();

		application.setWorkingVersion(versionId);
		
		VersionInfo versionInfo = new VersionInfo();
		// The new version's checksum comes from the working directory as edited, and its source is
		// built from that directory.
		versionInfo.setChecksum(Checksum.checksum(application.getWorkDir()));
		versionInfo.setAdded(new Long(System.currentTimeMillis()));
		versionInfo.setServerDeployed(JvmId.jvmId);
		
		application.addVersion(versionId, SourceUtils.createSource(application.getWorkDir(), application.getType()), versionInfo);
		application.setEditable(false);
		application.markUpdated();
		
		LoggerFactory.getInstance().echoPrefix("Activated " + getName() + " " + versionId);
		LoggerFactory.getInstance().echoPrefix("Do not change the files in working directory any more!");
	}

	//
	// Internals
	//

	private void checkNotPreparing() {
		// Guards prepare, undeploy and startEditMode against overlapping a change that is already
		// in progress.
		if (preparingVersion != null) {
			throw new IllegalStateException("Already changing an application version to '" + preparingVersion + "'.");
		}
	}
	
	/**
	 * Guards activate, commit and undo, which all need a version set by prepare.
	 */
	private void checkPreparing() {
		if (preparingVersion == null) {
			throw new IllegalStateException("Not changing an application version.");
		}
	}

	private void checkNotEditMode() {
		if (application.isEditable()) {
			throw new IllegalStateException("Already in edit mode.");
		}
	}

	private void checkEditMode() {
		if (!application.isEditable()) {
			throw new IllegalStateException("Not in edit mode.");
		}
	}

}
