/*
 * Bootstraps the agent in two halves. The static install methods register bytecode processors:
 * boot and integration processors keyed by class name, and system processors placed into a
 * caller-supplied map keyed by class. A subclass, which decides isAgentEnabled, drives the two
 * instance methods. startAgent runs the warmup tasks to completion and then starts dependent
 * plugins. initialize configures filters, logs diagnostics, verifies the license, prints the
 * banner and starts background threads. Messages from filter setup are queued in pendingLogs
 * through logInfo and echoed right after the banner; after that the queue is null and logInfo
 * echoes at once.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.Profile;
import com.talnolio.javarebel.profile.ProfileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

public abstract class RebelBootstrap2 implements StatsFileNames {

  /**
   * Shared logger for this class, also used by CharsetWarmup.
   */
  protected static final CoreLogger log = CoreLogger.getInstance("Core");

  /**
   * Volatile, so a value written by one thread is visible to others without locking.
   */
  public static volatile boolean agentEnabled = false;

  // Messages collected before the banner is printed; set to null once they have been flushed
  private static List<String> pendingLogs = Collections.synchronizedList(new ArrayList<String>());

  protected RebelBootstrap2() {
  }

  /**
   * Registers the preference processors first, then the processors for enabled plugins, then the
   * processor for the flight-recorder IoTracer class. Each is keyed by its fully qualified class
   * name.
   */
  public static void install() {
    installPreferencesProcessors();
    installPluginProcessors();

    // Support for Mission Control.
    IntegrationFactory.getInstance().addBootClassProcessor("oracle.jrockit.jfr.jdkevents.IoTracer", new IoProcessor());
  }

  private static void installPluginProcessors() {
    // Each enabled plugin registers a fresh processor of the same type twice for one entry class,
    // once as a boot class processor and once as an integration processor. A disabled plugin
    // registers nothing.
    if (PluginManager.isPluginEnabled("aspectj_plugin")) {
      // Provide support for AspectJ load time weaving.
      IntegrationFactory.getInstance().addBootClassProcessor("org.aspectj.weaver.loadtime.Agent", new AspectJProcessor());
      IntegrationFactory.getInstance().addIntegrationProcessor("org.aspectj.weaver.loadtime.Agent", new AspectJProcessor());
    }
    if (PluginManager.isPluginEnabled("jbossaop_plugin")) {
      // Provide support for JBoss AOP.
      IntegrationFactory.getInstance().addBootClassProcessor("org.jboss.aop.standalone.Agent", new JBossAopProcessor());
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.aop.standalone.Agent", new JBossAopProcessor());
    }
    if (PluginManager.isPluginEnabled("eclipselink_plugin")) {
      // Provide support for EclipseLink
      IntegrationFactory.getInstance().addBootClassProcessor("org.eclipse.persistence.internal.jpa.deployment.JavaSECMPInitializer", new EclipseLinkProcessor());
      IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.persistence.internal.jpa.deployment.JavaSECMPInitializer", new EclipseLinkProcessor());
    }
    if (PluginManager.isPluginEnabled("byteman_plugin")) {
      IntegrationFactory.getInstance().addBootClassProcessor("org.jboss.byteman.agent.Main", new BytemanProcessor());
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.byteman.agent.Main", new BytemanProcessor());
    }
  }

  private static void installPreferencesProcessors() {
    // Preferences gets its own processor, while both platform-specific preference backends get
    // InstrumentAllProcessor.
    IntegrationFactory.getInstance().addBootClassProcessor("java.util.prefs.Preferences", new PreferencesProcessor());
    IntegrationFactory.getInstance().addBootClassProcessor("java.util.prefs.WindowsPreferences", new InstrumentAllProcessor());
    IntegrationFactory.getInstance().addBootClassProcessor("java.util.prefs.FileSystemPreferences", new InstrumentAllProcessor());
  }

  /**
   * Fills systemProcessors, keyed by the class to instrument. Classes that may not exist on every
   * JDK are looked up with Class.forName, and a ClassNotFoundException simply skips that entry.
   * Calling put replaces any processor already stored for the same class.
   */
  public static void installSystemProcessors(Map<Class<?>, ClassBytecodeProcessor> systemProcessors) {
    if (RebelConfig.isReloadBundles()) {
      systemProcessors.put(PropertyResourceBundle.class, new RebelClassProcessor(new PropertyBundleProcessor()));
      systemProcessors.put(ListResourceBundle.class, new RebelClassProcessor(new ListBundleProcessor()));
      systemProcessors.put(ResourceBundle.class, new RebelClassProcessor(new ResourceBundleProcessor()));
      // Support for extensible/programmatic bundles.
      Class bundleControlClass = null;
      // The nested Control class is looked up by name, so its processor is skipped when the class
      // is absent.
      try {
        bundleControlClass = Class.forName("java.util.ResourceBundle$Control");
      } catch (ClassNotFoundException e) {
      }
      if (bundleControlClass != null) {
        systemProcessors.put(bundleControlClass, new RebelClassProcessor(new BundleControlProcessor()));
      }

    }
    // These two, like the PrintStream entry, are registered regardless of configuration.
    systemProcessors.put(System.class, new GetSecurityManagerProcessor());
    systemProcessors.put(SecurityManager.class, new CheckPermissionProcessor());

    //XML parser
    try {
      // The parser and transformer factory finders are separate classes that share one processor
      // type. Each is added only if it loads.
      systemProcessors.put(Class.forName("javax.xml.parsers.FactoryFinder"), new FactoryFinderProcessor());
    } catch (ClassNotFoundException e) {
      // ignore
    }
    //XML Transformer
    try {
      systemProcessors.put(Class.forName("javax.xml.transform.FactoryFinder"), new FactoryFinderProcessor());
    } catch (ClassNotFoundException e) {
      // ignore
    }

    // Probes for resource leak detection on streams
    if (RebelConfig.isDetectResourceLeak()) {
      systemProcessors.put(FileInputStream.class, new StreamProcessor());
      systemProcessors.put(FileOutputStream.class, new StreamProcessor());
      try {
        // The socket stream classes are loaded through the system class loader with initialize set
        // to false, so looking them up does not run their static initializers.
        systemProcessors.put(Class.forName("java.net.SocketInputStream", false, RebelUtils.getSystemClassLoader()), new StreamProcessor());
      } catch (ClassNotFoundException e) {
      }
      try {
        systemProcessors.put(Class.forName("java.net.SocketOutputStream", false, RebelUtils.getSystemClassLoader()), new StreamProcessor());
      } catch (ClassNotFoundException e) {
      }
      systemProcessors.put(ZipFile.class, new StreamProcessor());
    }

    try {
      systemProcessors.put(Class.forName("java.io.PrintStream", false, RebelUtils.getSystemClassLoader()), new LogWriteProcessor());
    } catch (ClassNotFoundException e) {
    }

    // IBM shared classes support
    try {
      systemProcessors.put(Class.forName("com.ibm.oti.shared.Shared"), new SharedClassProcessor());
    } catch (ClassNotFoundException e) {
    }
  }

  public static void initSubsystems() {
    PreferencesStore.migrate();
    InstallationGuid.ensureInstallIdentity();
  }

  /**
   * Writes every system property as key=value, one per line, into a single info message. Nothing
   * happens when info logging is off, and any Throwable while building the message is logged as an
   * error.
   */
  public static void logSystemProperties() {
    if (log.isInfoEnabled()) {
      try {
        StringWriter sw = new StringWriter();
        BufferedWriter w = new BufferedWriter(sw);

        w.write("System properties found:");
        w.newLine();

        Map props = System.getProperties();
        // let's sort the properties and print them sorted
        // this is so the output looks nice
        try {
          // Copying into a TreeMap orders the entries by key. If the copy throws, the error is
          // logged and the original unsorted properties are printed instead.
          props = new TreeMap(props);
        } catch (Exception ex) {
          log.error(null, ex);
        }

        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();
          w.write(entry.getKey() + "=" + entry.getValue());
          w.newLine();
        }
        w.flush();

        log.info(sw.getBuffer().toString());
      }
      catch (Throwable e) {
        log.error(null, e);
      }
    }
  }

  /**
   * Blocks until all warmup tasks have finished, then starts dependent plugins using the
   * subclass's answer from isAgentEnabled.
   */
  protected void startAgent() {
    runWarmupTasks();
    PluginManager.initDependentPlugins(isAgentEnabled());
  }

  /**
   * The order of steps shapes the output. configureFilters queues its messages in pendingLogs, and
   * those messages are echoed only after the banner is printed, so they appear below it.
   */
  protected void initialize() {
    Profile profile = ProfileFactory.getProfile();

    installIntegrationProcessors();
    configureFilters();
    logClassLoaderHierarchy();
    ResourceIntegrationFactory.getInstance().isEnabled(); // initializes resource integration
    RequestIntegrationFactory.getInstance(); // initializes request integration

    // Initialize subsystems
    initSubsystems();

    // verify the license
    LicenseContext.verify();

    BannerPrinter.printBanner(readJrebelMessage());
    checkForNewVersion();

    // output pending logs
    Collection messages = new ArrayList(pendingLogs);
    pendingLogs = null; // do not need them anymore

    for (Iterator it = messages.iterator(); it.hasNext();) {
      String message = (String) it.next();
      log.infoEcho(message);
    }

    logVmArguments();

    // Start background threads in a separate try/catch!
    try {
      // start redeployment thread
      if (RebelConfig.isStatsEnabled()) {
        // The redeploy thread starts only when statistics are enabled, and the update notifier
        // starts unless updates are disabled. An exception from either is logged, so the heartbeat
        // and profile setup below still run.
        RedeployThread rt = new RedeployThread();
        rt.start();
      }

      // start update notifier unless updates are disabled
      if (!RebelConfig.isDisableUpdate()) {
        UpdateNotifier us = new UpdateNotifier();
        us.start();
      }
    } catch (Exception ex) {
      log.error(null, ex);
    }

    // Runs after the guarded block whether or not the background threads started. The profile
    // fetched at the top of the method is pre-initialized last.
    HeartBeatThread.startHeartBeat();
    profile.preinit();
  }

  protected abstract boolean isAgentEnabled();

  /**
   * Queues the message while pendingLogs exists and otherwise echoes it at info level. initialize
   * switches between the two by setting the queue to null.
   */
  private static void logInfo(String message) {
    if (pendingLogs == null) {
      log.infoEcho(message);
    } else
      pendingLogs.add(message);
  }

  /**
   * Joins the parts with a comma and a space and adds no trailing separator. {a, b} gives "a, b",
   * a single part gives that part, and an empty array gives an empty string.
   */
  private static String joinWithComma(String[] parts) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      sb.append(parts[i]);
      if (i < parts.length - 1)
        sb.append(", ");
    }
    return sb.toString();
  }

  /**
   * Installs the JBoss AOP and WebLogic RMI integration processors.
   */
  private static void installIntegrationProcessors() {
    // Integration processors here are keyed by slash-separated internal class names, unlike the
    // dotted names used in install.
    IntegrationFactory.getInstance().addIntegrationProcessor("org/jboss/aop/classpool/jbosscl/JBossClDelegatingClassPool", new RebelClassProcessor(new JBossClassPoolProcessor()));
    IntegrationFactory.getInstance().addIntegrationProcessor("org/jboss/aop/advice/PerVmAdvice", new RebelClassProcessor(new PerVmAdviceProcessor()));
    IntegrationFactory.getInstance().addIntegrationProcessor("org/jboss/aop/asintegration/jboss5/JBoss5ClassPool", new RebelClassProcessor(new JBoss5ClassPoolProcessor()));
    IntegrationFactory.getInstance().addIntegrationProcessor("weblogic/rmi/internal/StubGenerator", new RebelClassProcessor(new StubGeneratorProcessor()));
    IntegrationFactory.getInstance().addIntegrationProcessor("weblogic/rmi/internal/BasicRuntimeDescriptor", new RebelClassProcessor(new BasicRuntimeDescriptorProcessor()));
    TrackerProcessor.install();
  }

  private static void runWarmupTasks() {
    // Uses one thread per available processor, so on a machine with two cores the four tasks run
    // two at a time.
    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    ExecutorCompletionService ecs = new ExecutorCompletionService(executor);
    try {
      List<Runnable> taskList = new ArrayList<Runnable>();
      taskList.add(new SecurityProvidersWarmup());
      taskList.add(new CharsetWarmup());
      taskList.add(new VersionInfoWarmup());
      taskList.add(new BouncyCastleWarmup());
      for (Runnable toExecute : taskList) {
        ecs.submit(toExecute, null);
      }
      // take is called once per submitted task, so the method returns only after every task has
      // finished. An exception thrown by a task stays in its Future and is not rethrown here.
      for (int i = 0; i < taskList.size(); i++) {
        try {
          ecs.take();
        } catch (InterruptedException e) {
          // An interrupt while waiting aborts the warmup with an unchecked exception, and the
          // finally block still shuts the pool down.
          throw new RuntimeException(e);
        }
      }
    } finally {
      executor.shutdown();
    }
  }

  /**
   * Rebuilds the managed-class filters from configuration properties in a fixed order. It clears
   * the managed filters and excludes the extension class loader. It then adds the optional loader
   * exclude list, the resource filters and the ignored identities. Last come the include, exclude,
   * packages-only and monitored-directory settings.
   */
  private static void configureFilters() {
    Configuration config = ConfigurationFactory.getInstance();

    // we manage classes ourselves
    config.clearManagedFilters();

    // never instrument the extension class loader
    config.addExcludeFilter("sun.misc.Launcher$ExtClassLoader");

    // now we need to add custom class loaders of which we don't want to manage classes
    if (ConfigProperties.getString("rebel.classloader.packages_exclude") != null) {
      String packages = ConfigProperties.getString("rebel.classloader.packages_exclude");
      String[] packageList = splitPackages(packages);
      logInfo(RebelConfig.getImplementationTitle2() + ": ClassLoaders in the following packages are not going to be instrumented: " + joinWithComma(packageList));

      // Loaders are excluded by the name prefix of their own runtime class, not by the packages of
      // the classes they load.
      config.addExcludeFilter(new PackagePrefixLoaderFilter(packageList));
    }

    // always include file and virtual class resources
    config.addIncludeManagedFilter(new ClassFileResourceFilter());

    // exclude resources that are not class files
    config.addExcludeManagedFilter(new NonClassResourceFilter());

    // exclude well-known server and framework classes
    config.addExcludeManagedFilter(new IgnoredIdentityFilter());

    // now add packages that the "things" you are developing are under
    if (ConfigProperties.getString("rebel.packages_include") != null) {
      String packages = ConfigProperties.getString("rebel.packages_include");
      // Only the exact value * means all classes. A value such as com.* goes through
      // splitPackages, which strips the star.
      if (packages.equals("*")) {
        logInfo(RebelConfig.getImplementationTitle2() + ": All classes are going to be instrumented.");
        config.addIncludeManagedFilter(new AllClassesFilter());
      } else {
        String[] packageList = splitPackages(packages);
        logInfo(RebelConfig.getImplementationTitle2() + ": Classes in the following packages are going to be instrumented: " + joinWithComma(packageList));
        config.addIncludeManagedFilter(new IncludePackagesFilter(packageList));
      }
    }

    // the same with excluding some specific packages
    if (ConfigProperties.getString("rebel.packages_exclude") != null) {
      String[] packageList = splitPackages(ConfigProperties.getString("rebel.packages_exclude"));
      logInfo(RebelConfig.getImplementationTitle2() + ": Classes in the following packages are not going to be instrumented: " + joinWithComma(packageList));

      config.addExcludeManagedFilter(new ExcludePackagesFilter(packageList));
    }

    // restrict instrumentation to the packages given in rebel.packages
    if (ConfigProperties.getString("rebel.packages") != null) {
      String[] packages = splitPackages(ConfigProperties.getString("rebel.packages"));
      logInfo("Only classes in the following packages are going to be instrumented: " + joinWithComma(packages));

      config.addIncludeManagedFilter(new PackagesOnlyFilter(packages));
      // rebel.packages installs two filters from one list: an include for those packages, and a
      // PackageExcludeFilter that excludes every class whose name starts with none of them.
      config.addExcludeManagedFilter(new PackageExcludeFilter(packages));
    }

    // Process "rebel.dirs" (if present in config)
    if (ConfigProperties.getString("rebel.dirs") != null) {
      // The directory list is split on commas without trimming, unlike the package lists. An entry
      // is reported and skipped if it cannot be canonicalized, does not exist, or is not a
      // directory.
      String[] dirs = ConfigProperties.getString("rebel.dirs").split(",");
      logInfo(System.getProperty("line.separator"));
      for (int i = 0; i < dirs.length; i++) {
        // check that the path exists and is a dir.
        File path = new File(dirs[i]);
        File normalizedPath = null;
        try {
          normalizedPath = path.getCanonicalFile();
        } catch (IOException ex) {
          logInfo(RebelConfig.getImplementationTitle2() + ": '" + path.getAbsolutePath() + "' passed to -Drebel.dirs could not be resolved to canonical form.");
        }
        if (normalizedPath != null) {
          // Existence is checked on the canonical file, while the directory check uses the path as
          // given. Only entries that pass both checks are monitored, and they are monitored by
          // their canonical path.
          if (!normalizedPath.exists()) {
            logInfo(RebelConfig.getImplementationTitle2() + ": '" + normalizedPath + "' passed to -Drebel.dirs does not exist!");
          } else if (!path.isDirectory()) {
            logInfo(RebelConfig.getImplementationTitle2() + ": '" + normalizedPath + "' passed to -Drebel.dirs is not a directory!");
          } else {
            config.addMonitoredDir(normalizedPath);
            logInfo(RebelConfig.getImplementationTitle2() + ": Directory '" + normalizedPath + "' will be monitored for class changes.");
          }
        }
      }
      logInfo(System.getProperty("line.separator"));
    }
  }

  /**
   * Strips every * character, splits on commas and trims each part, so "com.foo.*, org.bar"
   * becomes {"com.foo.", "org.bar"}.
   */
  private static String[] splitPackages(String packages) {
    // accept nice ant format as well
    packages = packages.replaceAll("\\*", "");

    String[] packageList = packages.split(",");
    for (int i = 0; i < packageList.length; i++) {
      packageList[i] = packageList[i].trim();
    }

    return packageList;
  }

  private static void logVmArguments() {
    // The specification version is compared as a string, so 1.8 passes against 1.5 and 1.4 does
    // not.
    if (System.getProperty("java.specification.version").compareTo("1.5") >= 0) {
      log.info("VM arguments: " + getVmArguments());
    }
  }

  private static String getVmArguments() {
    List args = getJvmInputArguments();
    return os.a(args, " ");
  }

  private static List<String> getJvmInputArguments() {
    return ManagementFactory.getRuntimeMXBean().getInputArguments();
  }

  /**
   * Prints a message if the jrebel-version file names a newer version than the running one
   */
  private static void checkForNewVersion() {
    // Checking for new version
    String version = RebelConfig.getSpecificationVersion2();
    // Does nothing when there is no writable directory or no jrebel-version file. Any Throwable,
    // including a read failure, is logged as an error and not thrown.
    try {
      File dir = RebelConfig.getWritableDir();
      if (dir == null)
        return;

      File f = new File(dir, "jrebel-version");
      BufferedReader r = null;
      boolean isNewVersionAvail = false;
      String newVersion = null;
      String url = "http://downloads.example/download/";
      if (f.exists()) {
        try {
          r = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(f))));
          // Only the first line of the file is used as the candidate version.
          newVersion = os.d_2(r.readLine());
          version = version.trim();

          VersionComparator comparator = new VersionComparator();
          // With the running version as the first argument, a result below zero marks a newer
          // version as available.
          isNewVersionAvail = comparator.compareVersions(version, newVersion) < 0;
        } finally {
          if (r != null)
            r.close();
        }
      }

      if (isNewVersionAvail) {
        log.infoEcho("");
        log.infoEcho("A newer version '" + newVersion + "' is available for download ");
        log.infoEcho("from " + url);
        log.infoEcho("");
      }
    } catch (Throwable e) {
      log.error(null, e);
    }
  }

  /**
   * Reads the jrebel-msg file and returns its trimmed content, or null if there is none
   */
  private static String readJrebelMessage() {
    // Returns null when there is no writable directory, no jrebel-msg file, an empty file, or any
    // error, which is logged. The result becomes the banner text.
    try {
      File dir = RebelConfig.getWritableDir();
      if (dir == null)
        return null;

      File f = new File(dir, "jrebel-msg");
      BufferedReader r = null;
      if (f.exists()) {
        try {
          r = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(f))));

          StringBuffer buf = new StringBuffer();
          String line = null;
          // Each line is appended with a newline and the whole text is trimmed, so "hi" followed
          // by a blank line returns "hi".
          while ((line = r.readLine()) != null) {
            buf.append(line).append("\n");
          }
          if (buf.length() > 0) {
            return buf.toString().trim();
          }
        } finally {
          if (r != null)
            r.close();
        }
      }
    } catch (Throwable e) {
      log.error(null, e);
    }
    return null;
  }

  /**
   * Logs the chain from the system class loader up through its parents, one loader per iteration.
   * The list never holds more than one loader because only the parent is added, and the walk ends
   * when getParent returns null.
   */
  private static void logClassLoaderHierarchy() {
    if (!log.isInfoEnabled())
      return;

    List list = new ArrayList();
    list.add(RebelUtils.getSystemClassLoader());
    log.info("System class loader hierarchy:");

    while (list.size() > 0) {
      ClassLoader cl = (ClassLoader) list.remove(0);
      String cl_name = RebelUtils.identityToString(cl);
      try {

        // Each diagnostic step has its own catch, so a loader whose toString or getURLs throws
        // still has its parent logged. An error in getParent ends the walk, because nothing is
        // then added to the list.
        try {
          String toString = cl.toString();
          if (!toString.equals(cl_name))
            log.info(cl_name + " toString(): " + toString);
        }
        catch (Throwable e) {
          log.error(null, e);
        }
        try {
          if (cl instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) cl).getURLs();
            if (urls != null)
              log.info("{} URLs: {}", cl_name, Arrays.asList(urls));
          }
        }
        catch (Throwable e) {
          log.error(null, e);
        }

        cl = cl.getParent();
        if (cl != null) {
          list.add(cl);
          StringBuffer sb = new StringBuffer(cl_name).append(" parent: ");
          sb.append(RebelUtils.identityToString(cl));
          log.info(sb.toString());
        }
      }
      catch (Throwable e) {
        log.error(null, e);
      }
    }
  }
}
