package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * <p>
 * Provides access to the information of applications deployed on the server.
 * </p>
 */
public class ApplicationRegistry {

	/**
	 * Maps application ids to applications.
	 */
	private static final Map applications = new LinkedHashMap();

	/**
	 * Registers the applications found on disk.
	 */
	static {
		// Runs at class load. Scan failures are logged, not thrown, so class initialization still
		// succeeds.
		scanApplications();
	}

	//
	// Data access
	//

	/**
	 * Lists the names of the registered applications.
	 * 
	 * @return array of the application names or empty array if no
	 *         applications are registered.
	 * @see Application#getId()
	 */
	public static String[] getApplicationNames() {
		// Snapshot in registration order. The result is an empty array when nothing is registered.
		Set names = copyNames();
		return (String[]) names.toArray(new String[names.size()]);
	}

	private static LiveModule findModule(String id) {
		// Iterates a copy, so the lock is not held while modules are inspected. The first deployed
		// application owning the id wins.
		Collection applications = getAllApplications();
		for (Iterator iter = applications.iterator(); iter.hasNext();) {
			Application app = (Application) iter.next();
			if (app.isDeployed()) {
				Activation activation = app.getLiveApp();
				LiveModule module = activation.getModule(id);
				if (module != null) {
					return module;
				}
			}
		}
		return null;
	}

	//
	// Synchronization
	//

	private static synchronized Set copyNames() {
		return new LinkedHashSet(applications.keySet());
	}

	private static synchronized Collection getAllApplications() {
		// Returns a copy so callers can iterate without the lock while registrations change.
		return new ArrayList(applications.values());
	}

	//
	// Life Cycle
	//

	/**
	 * Registers a new application in the registry.
	 * 
	 * @param app
	 *            the application to be saved in the registry.
	 */
	public static synchronized void register(Application app) {
		String applicationId = app.getId();
		// A duplicate id throws, and the map and events stay unchanged.
		if (applications.containsKey(applicationId)) {
			throw new IllegalStateException("Application '" + applicationId + "' already registered.");
		}
		
		applications.put(applicationId, app);
		if (LoggerFactory.getInstance().isEnabled()) {
			LoggerFactory.getInstance().log("Registered application '" + applicationId + "'.");
		}

		CommandCenterEvents.sendApplicationStart(app);
	}

	/**
	 * Retrieves an application with the given name.
	 * 
	 * @param applicationId
	 *            the name of an application.
	 * @return application with the specified name or null if not found.
	 */
	public static synchronized Application get(String applicationId) {
		return (Application) applications.get(applicationId);
	}

	/**
	 * Removes the named application from the registry.
	 * 
	 * @param applicationId
	 *            the name of the application to remove.
	 */
	public static synchronized void unregister(String applicationId) {
		// An unknown id throws. No event is sent on removal.
		Application application = (Application) applications.remove(applicationId);
		if (application == null) {
			throw new IllegalStateException("Application '" + applicationId + "' not found.");
		}
		if (LoggerFactory.getInstance().isEnabled()) {
			LoggerFactory.getInstance().log("Unregistered application '" + applicationId + "'.");
		}
	}

	//
	// JavaRebel Configuration Listening
	//

	public static ParsedApplication registerFromDir(File directory, VersionInfo versionInfo) {
		LiveRebelSupport.requireEnabled();
		
		String type = ConfigReader.getType(directory);
		if (LoggerFactory.getInstance().isEnabled()) {
			LoggerFactory.getInstance().log("Trying to register " + type + " '" + directory + "'.");
		}
		
		ParsedApplication pa = ConfigReader.read(directory);
		// An unreadable config registers nothing and returns null.
		if (pa == null) {
			return null;
		}
		
		registerApplication(type, pa, SourceUtils.createSource(directory, type), versionInfo);
		
		return pa;
	}

	public static void registerWar(ParsedApplication pa, RebelServletContext ctx) {
		LiveRebelSupport.requireEnabled();
		// versionInfo is null, so a WAR always takes the live-start path.
		registerApplication("WAR", pa, SourceUtils.createSourceFromContext(ctx), null);
	}

	/**
	 * Registers a newly deployed application to the registry. If the
	 * application is already registered in the registry, then this method
	 * adds a new version of the application.
	 * <p>
	 * If you pass <code>null</code> as the versionInfo parameter, then the
	 * application is started live.
	 * </p>
	 * 
	 * @param type
	 *            the type of the application.
	 * @param pa
	 *            the parsed application configuration.
	 * @param source
	 *            the source of the application.
	 * @param versionInfo
	 *            meta-data of the version or <code>null</code>.
	 */
	public static synchronized void registerApplication(String type, ParsedApplication pa, Source source, VersionInfo versionInfo) {
		String applicationId = pa.getId();
		String applicationVersion = pa.getVersion();
		
		// A null versionInfo means a live deployment. Otherwise only a stored version is added.
		boolean truelyRegister = versionInfo == null;

		Application application = get(applicationId);
		if (application != null) {
			// A duplicate version is skipped. A new version arriving live for a non-editable
			// application is logged as an error, but it is still added.
			if (application.isDeployed() || !truelyRegister) {
				if (application.hasVersion(applicationVersion)) {
					LoggerFactory.getInstance().log("Skippping registration of application '" + applicationId + "' duplicate version '" + applicationVersion + "'.");
				} else {
					application.addVersion(applicationVersion, source, versionInfo);
					if (truelyRegister && !application.isEditable()) {
						LoggerFactory.getInstance().error(new IllegalStateException("Application '" + applicationId + "' has new deployed version '" + applicationVersion + "'."));
					}
					CommandCenterEvents.sendApplicationUpdate(application);
				}
				
				// A deployed application is refreshed even when the version was a duplicate.
				if (application.isDeployed()) {
					application.getLiveApp().update();
				}
			} else {
				// If the application directory is gone, the old entry is dropped. The fresh one is
				// registered only if its live start succeeds.
				File appDir = AppDirectories.getAppDirectory(applicationId);
				if (appDir.exists()) {
					boolean succeeded = application.startLive(pa, source);
					if (succeeded) {
						CommandCenterEvents.sendApplicationUpdate(application);
					}
				} else {
					LoggerFactory.getInstance().log("Application directory '" + appDir + "' has been deleted.");
					
					unregister(applicationId);
					
					application = new Application(applicationId, type);
					boolean succeeded = application.startLive(pa, source);
					if (succeeded) {
						register(application);
					}
				}
			}
		} else {
			// Unknown id: a module of a deployed application is refreshed, and a config without a
			// version is skipped.
			LiveModule module = findModule(applicationId);
			if (module != null) {
				LoggerFactory.getInstance().log("Application '" + applicationId + "' is a module of another application.");
				module.refresh();
			} else if (applicationVersion == null) {
				LoggerFactory.getInstance().log("Skippping registration of application '" + applicationId + "' with no version " + "(it's probably a module of another application).");
			} else {
				application = new Application(applicationId, type);

				if (truelyRegister) {
					boolean succeeded = application.startLive(pa, source);
					if (succeeded) {
						register(application);
					}
				} else {
					application.addVersion(applicationVersion, source, versionInfo);
					register(application);
				}
			}
		}
	}
	
	/**
	 * Stops the application described by the given configuration.
	 * 
	 * @param configFile
	 *            the configuration file of the application.
	 */
	public static void unregisterFile(File configFile) {
		if (LoggerFactory.getInstance().isEnabled()) {
			LoggerFactory.getInstance().log("Trying to unregister '" + configFile + "'.");
		}
		
		ParsedApplication pa = ConfigReader.read(configFile);
		if (pa == null) {
			return;
		}
		unregisterName(pa.getId());
	}

	public static void unregisterName(String applicationName) {
		if (LoggerFactory.getInstance().isEnabled()) {
			LoggerFactory.getInstance().log("Trying to unregister '" + applicationName + "'.");
		}
		
		Application application = get(applicationName);
		if (application != null) {
			// Only a registered application is stopped, but the deployer entry is always removed.
			application.stop();
		}

		ApplicationRegistry2.removeDeployer(applicationName);
	}

	//
	// Filesystem Auto-Scan
	//

	/**
	 * Perform a scan of the application directory. All the applications found
	 * from the appsDirectory will be registered in the registry.
	 */
	private static void scanApplications() {
		try {
			File appsDirectory = AppDirectories.getAppsDirectory();
			File listFiles[] = appsDirectory.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (listFiles != null) for (int i = 0; i < listFiles.length; i++) {
				scanDirectory(listFiles[i]);
			}
		} catch (Exception e) {
			LoggerFactory.getInstance().echoPrefix("Could not scan applications on disk:");
			LoggerFactory.getInstance().errorEcho(e);
		}
	}

	/**
	 * Process a directory inside apps directory.
	 * 
	 * @param directory
	 */
	private static void scanDirectory(File directory) {
		// Each directory is handled on its own, so one failure does not stop the scan. Directories
		// without application.info are ignored.
		try {
			File appInfoFile = new File(directory, "application.info");
			if (appInfoFile.exists()) {
				Application app = new Application(appInfoFile);
				register(app);
			}
		} catch (Exception e) {
			LoggerFactory.getInstance().echoPrefix("Could not scan application directory '" + directory + "':");
			LoggerFactory.getInstance().errorEcho(e);
		}
	}

}
