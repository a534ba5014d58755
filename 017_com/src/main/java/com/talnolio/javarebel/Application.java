/*
 * Represents one deployable application: its id, its type (JAR, WAR or EAR), its stored info
 * properties, a work directory and a store of uploaded versions. The constructors load the info
 * from a given file or from the id's config file, creating and saving a fresh one when none
 * exists. Deploying runs through deploy, which checks the default deployer, calls installVersion
 * to empty the work directory and fill it from the chosen version's source, records that version
 * as active and then hands the version directory to the deployer. The deployed state lives in the
 * volatile liveApp and reloadPending fields, while version changes, deploy and delete synchronize
 * on the instance.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.ServerDeployer;

public class Application {

	private final String id;
	private final String type;

	private final File configFile;
	private final ApplicationInfo info;
	private final File workDir;

	private final VersionStore versions;
	/**
	 * Version currently unpacked in the work directory; read from the work directory's config at
	 * construction and replaced by installVersion and setWorkingVersion.
	 */
	private volatile String activeVersion;

	/**
	 * Non-null exactly while the application counts as deployed; set by startLive and cleared by
	 * stop.
	 */
	private volatile Activation liveApp;
	/**
	 * Set when startLive hit a DeploymentException; cleared by a successful start or by stop.
	 */
	private volatile boolean reloadPending;

	public Application(String id, String type) {
		this(id, type, null);
	}

	/**
	 * If the file yields no properties, the info is empty, its id is null and the main constructor
	 * throws IllegalArgumentException.
	 */
	public Application(File info) {
		this(new ApplicationInfo(BooleanParams.load(info)));
	}

	private Application(ApplicationInfo info) {
		this(info.getId(), info.getType(), info);
	}

	/**
	 * Type must be exactly "JAR", "WAR" or "EAR"; null or any other string, such as "jar", is
	 * rejected.
	 */
	private Application(String id, String type, ApplicationInfo info) {
		if (id == null) throw new IllegalArgumentException("Application Id is required");

		if (!"JAR".equals(type) &&
			!"WAR".equals(type) &&
			!"EAR".equals(type)) {
			throw new IllegalArgumentException("Unknown type '" + type + "'");
		}

		this.id = id;
		this.type = type;

		this.configFile = AppDirectories.getApplicationInfoFile(id);

		if (info != null) {
			this.info = info;
		}
		else {
			// With no stored properties a new info is built from id and type, and the parent
			// directory is created first so saveInfo has somewhere to write; configFile must
			// already be assigned because saveInfo writes to it.
			Properties infoProps = BooleanParams.load(this.configFile);
			if (infoProps == null) {
				this.info = new ApplicationInfo();
				this.info.setId(id);
				this.info.setType(type);
				RebelFileUtil.ensureDirectory(this.configFile.getParentFile());
				saveInfo();
			}
			else {
				this.info = new ApplicationInfo(infoProps);
			}
		}

		workDir = AppDirectories.getWorkDirectory(id);

		versions = new VersionStore(id, type);

		// Must run after workDir is assigned, since readActiveVersion reads that directory.
		activeVersion = readActiveVersion();
	}

	/**
	 * Returns the version named in the work directory's config, or null when the directory is
	 * missing or ConfigReader finds nothing.
	 */
	private String readActiveVersion() {
		final String v;
		
		if (workDir.exists()) {
			ParsedApplication app = ConfigReader.read(workDir);
			v = app != null ? app.getVersion() : null;
		}
		else {
			v = null;
		}
		
		return v;
	}

	/**
	 * The config goes under WEB-INF/classes for a WAR and at the work directory root otherwise;
	 * the active version changes only if the write succeeded, an IOException becoming an unchecked
	 * exception.
	 */
	void setWorkingVersion(String version) {
		try {
			ParsedApplication app = new ParsedApplication(id, version);
			final File liverebelFile;
			if (isWar()) {
				liverebelFile = new File(new File(new File(workDir, "WEB-INF"), "classes"), "liverebel.xml");
			}
			else {
				liverebelFile = new File(workDir, "liverebel.xml");
			}
			FileCleaner.writeFile(liverebelFile, app.toText());
		}
		catch (IOException e) {
			throw new RuntimeException("Could not set working dir version:", e);
		}
		setActiveVersion(version);
	}

	/**
	 * liveApp is cleared before stop() is called, so isDeployed reports false even if stopping
	 * throws; when nothing is live, only a pending reload is cancelled.
	 */
	public void stop() {
		if (liveApp != null) {
			Activation a = liveApp;
			liveApp = null;
			a.stop();
		}
		else if (reloadPending) {
			setReloadPending(false);
		}
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public boolean isWar() {
		return "WAR".equals(type);
	}

	public boolean isEar() {
		return "EAR".equals(type);
	}

	public File getWorkDir() {
		return workDir;
	}

	public boolean isDeployed() {
		return liveApp != null;
	}

	public boolean isReloadPending() {
		return reloadPending;
	}

	/**
	 * Each change through this setter publishes an application update event.
	 */
	private void setReloadPending(boolean reloadPending) {
		this.reloadPending = reloadPending;
		CommandCenterEvents.sendApplicationUpdate(this);
	}

	public Activation getLiveApp() {
		if (liveApp != null) {
			return liveApp;
		}
		throw new IllegalStateException("Application '" + id + "' is not deployed.");
	}

	/**
	 * Returns true only when a new activation was created. A DeploymentException marks a reload as
	 * pending; any other exception, including the already-set check above, is logged and false is
	 * returned.
	 */
	public boolean startLive(ParsedApplication cfg, Source source) {
		try {
			if (liveApp != null) {
				throw new IllegalStateException("LiveApplication is already set.");
			}
			liveApp = new Activation(this, cfg, source);
			reloadPending = false;
			return true;
		}
		catch (final DeploymentException p) {
			setReloadPending(true);
		}
		catch (Exception e) {
			LoggerFactory.getInstance().echoPrefix("Could not start " + id + ":");
			LoggerFactory.getInstance().errorEcho(e);
		}
		return false;
	}

	public ApplicationInfo getInfo() {
		return info;
	}
	
	void markUpdated() {
		setUpdated(new Long(System.currentTimeMillis()));
	}

	private void setUpdated(Long updated) {
		info.setUpdated(updated);
		saveInfo();
	}

	/**
	 * The version must be non-null; an unchanged value skips rewriting the config file.
	 */
	void setDeployedVersion(String version) {
		if (version.equals(info.getDeployedVersion())) return;
		info.setDeployedVersion(version);
		saveInfo();
	}

	public boolean isEditable() {
		return Boolean.TRUE.equals(info.getEditable());
	}

	void setEditable(boolean editable) {
		if (editable == isEditable()) return;
		info.setEditable(new Boolean(editable));
		saveInfo();
	}

	/**
	 * Writes the whole info as properties to the per-id config file, replacing its previous
	 * contents.
	 */
	private void saveInfo() {
		BooleanParams.store(info.toProperties(), configFile);
	}

	void setActiveVersion(String version) {
		this.activeVersion = version;
	}

	public String getActiveVersion() {
		return activeVersion;
	}

	public File getVersionDir(String version) {
		return versions.getDir(version);
	}

	public ApplicationVersion[] getVersions() {
		return versions.getVersions();
	}

	public ApplicationVersion getVersion(String version) {
		return versions.getVersion(version);
	}

	public boolean hasVersion(String version) {
		return versions.hasVersion(version);
	}

	public synchronized void addVersion(String version, Source packSrc, VersionInfo info) {
		versions.addVersion(version, packSrc, info);
	}

	/**
	 * Refuses the active version and any version the live activation is still preparing; the
	 * version must be non-null.
	 */
	public synchronized void removeVersion(String version) {
		if (version.equals(activeVersion)) {
			throw new IllegalArgumentException("Cannot remove an active version '" + version + "'.");
		}
		if (liveApp != null && liveApp.isPreparing(version)) {
			throw new IllegalArgumentException("Cannot remove a locked version '" + version + "'.");
		}
		versions.removeVersion(version);
	}

	/**
	 * Checks run in order: a default deployer exists, it supports deploying, nothing is deployed
	 * yet, and the version is known. Without a deployment name the id is used, so deploy("1.0",
	 * null) for id "shop" deploys under "shop".
	 */
	public synchronized void deploy(String version, String deploymentName) throws Throwable {
		ServerDeployer deployer = HostRegistry.getDefaultDeployer();
		if (deployer == null) {
			throw new IllegalStateException("Default deployer could not be found.");
		}
		if (!deployer.isDeploySupported()) {
			throw new IllegalStateException("Deploying is not supported");
		}
		if (isDeployed()) {
			throw new IllegalStateException("Application '" + id + "' is already deployed.");
		}
		if (!hasVersion(version)) {
			throw new IllegalArgumentException("Unknown application '" + id + "' version '" + version + "'.");
		}
		
		if (deploymentName == null) {
			deploymentName = id;
		}
		LoggerFactory.getInstance().log("Deploying " + id + " " + version + " under '" + deploymentName + "'...");
		File versionDir = getVersionDir(version);
		installVersion(version);
		deployer.deploy(deploymentName, versionDir, type);
		LoggerFactory.getInstance().log("Deployed " + id + " " + version);
	}
	
	/**
	 * A RuntimeException while deleting the old work directory is only logged, so the new content
	 * is still written over whatever remains; the active version changes only after packFrom
	 * returns.
	 */
	void installVersion(String version) {
		long camp1 = System.currentTimeMillis();
		try {
			FileOps.deleteDirectory(workDir);
		}
		catch (RuntimeException e) {
			LoggerFactory.getInstance().log("Failed to clean up '" + workDir + "':");
			LoggerFactory.getInstance().error(e);
		}
		long camp2 = System.currentTimeMillis();
		LoggerFactory.getInstance().log("Cleaned up in " + (camp2 - camp1) + " ms");
		Source bs = SourceUtils.createSource(getVersionDir(version), getType());
		bs.packFrom(workDir);
		long camp3 = System.currentTimeMillis();
		LoggerFactory.getInstance().log("Unzipped in " + (camp3 - camp2) + " ms");
		setActiveVersion(version);
	}

	/**
	 * Only an undeployed application can be deleted; its whole directory is removed before it is
	 * unregistered.
	 */
	public synchronized void delete() throws Exception {
		if (isDeployed()) {
			throw new IllegalStateException("Application '" + id + "' is deployed.");
		}
		FileOps.deleteDirectory(AppDirectories.getAppDirectory(id));
		ApplicationRegistry.unregister(id);
	}
}
