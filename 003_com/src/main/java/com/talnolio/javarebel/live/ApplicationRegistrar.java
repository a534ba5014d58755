package com.talnolio.javarebel.live;

import com.talnolio.javarebel.ApplicationId;
import com.talnolio.javarebel.Config;
import com.talnolio.javarebel.ConfigReader;
import com.talnolio.javarebel.ContentArchiver;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.ServletContextSource;
import com.talnolio.javarebel.TypeVersion;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Extracting and registering applications with Live Rebel.
 * 
 * <p>Detects The module type and calls individual methods for deployment.</p>
 */
public class ApplicationRegistrar {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  /**
   * Registers an application (WAR, JAR or EAR file, or exploded directory) with Live Rebel.
   *
   * @return the application types registered or null if file is not suitable for registration.
   */
  public static TypeVersion[] registerFile(File file) {
    // Runs before the null check, so a null file still throws when the feature is disabled.
    LiveRebelConfig.checkEnabled();
    if (file == null || !file.exists()) return null;

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Trying to register application '" + file + "'.");
    }

    // Detection order matters: META-INF/application.xml marks an EAR even if WEB-INF is present,
    // and anything without either marker is treated as a JAR.
    if (file.isDirectory()) {
      File metaInf = new File(file, "META-INF");
      if (new File(metaInf, "application.xml").isFile()) {
        return registerEar(file);
      } else
      if (new File(file, "WEB-INF").isDirectory()) {
        return TypeVersion.toArray(registerWar(file));
      } else {
        return TypeVersion.toArray(registerJar(file));
      }
    } else {
      // The archive test looks for the "WEB-INF/" directory entry, mirroring the directory check
      // above.
      if (ContentArchiver.containsEntry(file, "META-INF/application.xml")) {
        return registerEar(file);
      } else
      if (ContentArchiver.containsEntry(file, "WEB-INF/")) {
        return TypeVersion.toArray(registerWar(file));
      } else {
        return TypeVersion.toArray(registerJar(file));
      }
    }
  }

  /** Registers a JAR file or exploded directory with Live Rebel. */
  public static TypeVersion registerJar(File jar) {
    LiveRebelConfig.checkEnabled();
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Trying to register JAR '" + jar + "'.");
    }
    
    return registerArchive("JAR", jar, false);
  }

  /** Registers a WAR file or exploded directory with Live Rebel. */
  public static TypeVersion registerWar(File war) {
    LiveRebelConfig.checkEnabled();
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Trying to register WAR '" + war + "'.");
    }
    
    return registerArchive("WAR", war, true);
  }

  /**
   * Returns null for a missing artifact or one without an id in rebel.xml. The war flag selects
   * the config reading, the source kind and the "WAR"/"JAR" label.
   */
  private static TypeVersion registerArchive(final String type, File artifact, boolean war) {
    if (artifact == null || !artifact.exists()) return null;

    Config config = ConfigReader.read(artifact, war);
    TypeVersion resolvedType = resolveRebelXml(config, artifact);
    if (resolvedType == null) return null;

    registerApplication(resolvedType, war ? "WAR" : "JAR", SourceFactory.createSource(artifact, war));
    return resolvedType;
  }

  /** Registers a WAR application by its Servlet Context with Live Rebel. */
  public static TypeVersion registerServletContext(RebelServletContext applicationContext) {
    LiveRebelConfig.checkEnabled();
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Trying to register WAR from Servlet Context '" + applicationContext + "'.");
    }
    // Checked after logging, so a null context is still logged before returning null.
    if (applicationContext == null) return null;

    Config config = ConfigReader.read(applicationContext);
    TypeVersion id = resolveRebelXml(config, applicationContext);
    if (id == null) return null;

    registerApplication(id, "WAR", new ServletContextSource(applicationContext));
    return id;
  }

  /** Deploys an EAR file or directory and its modules. */
  public static TypeVersion[] registerEar(File earFile) {
    LiveRebelConfig.checkEnabled();
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Trying to register EAR '" + earFile + "'.");
    }

    return EarDeployer.deployEar(earFile);
  }

  /** Registers a given application with the platform. */
  public static void registerApplication(TypeVersion appId, String type, ResourceLookup source) {
    // The display name under which the application is registered is the deployment key of its id.
    ApplicationId id = appId.getType();
    addApplication(id, id.toDeploymentKey(), type, appId.getVersion(), source);
  }

  public static void addApplication(ApplicationId id, String displayName, String type, String version, ResourceLookup source) {
    Class clazz;
    // The lock is the Class object of ApplicationRegistry, the same monitor used by deployEar and
    // by ApplicationRegistry's static synchronized methods. This keeps the lookup, the module check
    // and the registration below atomic with respect to them.
    if (registryClass == null) {
      try {
        clazz = Class.forName("com.talnolio.javarebel.live.ApplicationRegistry");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      registryClass = clazz;
    } else {
      clazz = registryClass;
    }
    synchronized (clazz) {
      // An existing application only gains the new version's source. Otherwise the name is skipped
      // when some registered EAR lists it among its excludes, and only then is it created.
      LiveApplication application = ApplicationRegistry.getApplication(displayName);
      if (application == null) {
        if (ApplicationRegistry.isModuleOfAny(displayName)) {
          if (RebelLogger.isEnabled()) {
            RebelLogger.log("Skippping registering of application '" + displayName + "' as it's a module of another application.");
          }

          return;
        }

        application = new LiveApplication(displayName, type, version, source);
        // Registered before its resources are added. register throws if the id is taken, which the
        // lookup above rules out while this lock is held.
        ApplicationRegistry.register(application);

        ResourceRegistrar.addResources(id, application.getDirectory(), application.isWar());

      } else {
        application.addSource(version, source);
      }
    }
  }

  static Class registryClass;

  /** Extracts application Id and version. If there is no file - returns null. */
  public static TypeVersion resolveRebelXml(Config config, Object obj) {
    if (config == null) {
      if(LOG.isTraceEnabled()) {
        LOG.trace("No 'rebel.xml' found in '" + obj + "'.");
      }
      return null;
    }

    // We have now something to register
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Following 'rebel.xml' found in '" + obj + "': " + config);
    }

    TypeVersion resolvedType = config.getTypeVersion();
    if (resolvedType == null) {
      // Nothing to register
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("No Id found in 'rebel.xml' of '" + obj + "'.");
      }
      return null;
    }

    return resolvedType;
  }

}
