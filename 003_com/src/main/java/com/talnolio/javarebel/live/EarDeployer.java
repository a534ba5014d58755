/*
 * Extracts an EAR into a temporary directory and registers it with Live Rebel, either as one EAR
 * application or module by module. The constructor does all the scanning: it checks
 * META-INF/application.xml, then rebel.xml in the EAR root, then implicit modules under META-INF,
 * then the modules declared in application.xml, which arrive through the ModuleVisitor callbacks.
 * processEar then reads the collected state to register the EAR application or return the module
 * ids. All of this runs under the ApplicationRegistry.class monitor.
 */
package com.talnolio.javarebel.live;

import com.talnolio.javarebel.Config;
import com.talnolio.javarebel.ConfigReader;
import com.talnolio.javarebel.DirectoryResource;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.TempFileFactory;
import com.talnolio.javarebel.TimestampUpdater;
import com.talnolio.javarebel.TypeVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts and deploys EAR files.
 */
public class EarDeployer implements ModuleVisitor {
  private final File earFile;
  private final File tempDir;
  /**
   * TypeVersion of each module whose rebel.xml gave an id, in discovery order.
   */
  private final List modules = new ArrayList();
  /**
   * Id from the EAR root's rebel.xml. When null, modules register as their own applications.
   */
  private TypeVersion application;
  /**
   * Set only when the EAR application is not yet registered. It holds a second extraction of
   * tempDir that the new LiveApplication will use.
   */
  private File workDir;

  public static TypeVersion[] deployEar(File earFile) {
    // Same monitor as addApplication and ApplicationRegistry's static synchronized methods, so
    // lookups and registrations during the scan cannot interleave with theirs.
    synchronized (ApplicationRegistry.class) {
      return processEar(earFile);
    }
  }

  private static TypeVersion[] processEar(File earFile) {
    // Create deployer and read in all contained modules
    EarDeployer earDeployer = new EarDeployer(earFile);

    // Extract and register EAR application
    TypeVersion[] result;
    if (earDeployer.hasApplication()) {
      TypeVersion id = earDeployer.application;
      result = TypeVersion.toArray(id);

      // workDir is null when the EAR id was already registered. In that case
      // tryRegisterApplication already added tempDir as a new source version, so only the id is
      // returned.
      if (earDeployer.hasWorkDir()) {
        // on first deployment of the application register the extracted source
        String verId = id.getType().toDeploymentKey();
        String type = "EAR";
        String version = id.getVersion();
        ResourceLookup resources = new DirectoryResource(earDeployer.tempDir);

        File earWorkDir = earDeployer.getWorkDir();
        // These deployment keys become the application's excludes.
        // ApplicationRegistrar.addApplication checks them through isModuleOfAny and skips
        // registering these modules on their own.
        String[] excludes = earDeployer.getModuleNames();

        ApplicationRegistry.register(new LiveApplication(verId, type, version, resources, earWorkDir, excludes));
      }
    } else {
      // otherwise register all modules separately
      List modules = earDeployer.modules;
      // May be empty when no module had a usable rebel.xml.
      result = (TypeVersion[]) modules.toArray(new TypeVersion[modules.size()]);
    }
    return result;
  }

  private boolean hasApplication() {
    return application != null;
  }

  private boolean hasWorkDir() {
    return workDir != null;
  }

  private boolean hasModules() {
    // Decides whether the extracted copy in tempDir is kept after scanning.
    return hasApplication() || !modules.isEmpty();
  }

  private File getWorkDir() {
    return workDir;
  }

  private String[] getModuleNames() {
    List names = new ArrayList(modules.size());
    for (Iterator i = modules.iterator(); i.hasNext();) {
      TypeVersion module = (TypeVersion)i.next();
      names.add(module.getType().toDeploymentKey());
    }
    return (String[]) names.toArray(new String[names.size()]);
  }

  private EarDeployer(File earFile) {
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Processing EAR '" + earFile + "'.");
    }

    this.earFile = earFile;

    // Copy archive to temp directory.
    this.tempDir = TempFileFactory.createTempDir();
    try {
      // Extraction failures are rethrown with the EAR path added, keeping the original cause.
      TimestampUpdater.extract(SourceFactory.createPlainSource(earFile), tempDir);
    } catch (RuntimeException e) {
      throw new RuntimeException("Could not copy/extract EAR '" + earFile + "'.", e);
    }

    try {
      scanModules();
    } finally {
      // Runs even when scanning throws, so a failed scan that found nothing still removes the
      // extracted copy.
      if (!hasModules()) {
        // Nothing was registered, remove the extracted copy
        TimestampUpdater.delete(tempDir);
      }
    }
  }

  /** Scans tempDir contents and reads WARs and JARs from EAR. */
  private void scanModules() {
    // Parse application.xml
    File metaInf = new File(tempDir, "META-INF");
    File xmlFile = new File(metaInf, "application.xml");
    if (!xmlFile.isFile()) {
      RebelLogger.echo("JRebel: Error! 'application.xml' not found in '" + earFile + "'.");
      return;
    }
    // Returns true only when the EAR id is already registered. Module scanning then stops and the
    // modules list stays empty.
    if (tryRegisterApplication()) {
      return;
    }
    
    // Also try to find exploded implicit modules based on some well-known paths.
    File potentialFolder = new File(metaInf, "classes");
    if (potentialFolder.isDirectory()) {
      registerModule("META-INF" + File.separator + "classes", false);
    }

    // Also try to find exploded implicit modules based on some well-known paths.
    File lib = new File(metaInf, "lib");
    if (lib.exists()) {
      String prefix = "META-INF" + File.separator + "lib" + File.separator;
      // Each JAR found here is treated as a plain JAR module named by its path relative to
      // tempDir.
      File[] jars = lib.listFiles(TimestampUpdater.jarFilter);
      for (int i = 0; i < jars.length; i++) {
        registerModule(prefix + jars[i].getName(), false);
      }
    }

    // Scan for modules declared in application.xml
    ApplicationXmlReader.parse(xmlFile, this);
  }

  private boolean tryRegisterApplication() {
    // Find rebel.xml in the EAR root.
    Config config = ConfigReader.read(earFile, false);
    // Reads rebel.xml from the original earFile, not from the extracted copy.
    application = ApplicationRegistrar.resolveRebelXml(config, earFile);
    if (application == null) {
      return false;
    }

    String verId = application.getType().toDeploymentKey();
    String version = application.getVersion();
    ResourceLookup resources = new DirectoryResource(tempDir);

    LiveApplication liveApp = ApplicationRegistry.getApplication(verId);
    if (liveApp != null) {
      liveApp.addSource(version, resources);
      return true;
    }
    
    // Extracts the tempDir contents into a fresh working directory, which processEar later gives
    // to the new LiveApplication.
    workDir = LiveApplication.prepareWorkingDir(verId, version, resources);
    return false;
  }

  /**
   * Connector and client modules are ignored.
   */
  public void onConnectorModule(String name) {
  }

  public void onClientModule(String name) {
  }

  public void onEjbModule(String name) {
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Found EJB module '" + name + "' from EAR '" + earFile + "'.");
    }
    registerModule(name, false);
  }

  public void onJavaModule(String name) {
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Found Java module '" + name + "' from EAR '" + earFile + "'.");
    }
    registerModule(name, false);
  }
  
  public void onWebModule(String name, String contextRoot) {
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Found Web module '" + name + "' from EAR '" + earFile + "'.");
    }
    registerModule(name, true);
  }

  private void registerModule(String name, boolean war) {
    // Module names are paths relative to the extracted EAR root.
    File module = new File(tempDir, name);
    if (!module.exists()) {
      RebelLogger.log("Error! Module '" + name + "' defined in '" + "application.xml" + "' not found in EAR '" + earFile + "'.");
      return;
    }

    // Find rebel.xml in the module.
    Config config = ConfigReader.read(module, war);
    TypeVersion id = ApplicationRegistrar.resolveRebelXml(config, module);
    if (id == null) return;

    // Inside an EAR application, module resources are taken from the matching path in the working
    // directory and registered under the module's own id. Without one, the module becomes a
    // separate JAR or WAR application built from the extracted file.
    if (hasApplication()) {
      File targetDir = new File(getWorkDir(), name);
      ResourceRegistrar.addResources(id.getType(), targetDir, war);
    } else {
      ApplicationRegistrar.registerApplication(id, war ? "WAR" : "JAR", SourceFactory.createSource(module, war));
    }

    // Only modules with a resolved id are recorded. This list feeds getModuleNames and the result
    // returned when the EAR itself has no id.
    this.modules.add(id);
  }
}
