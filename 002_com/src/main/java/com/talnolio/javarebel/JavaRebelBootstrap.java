/*
 * Bootstraps the agent in phases. The static initialize registers bytecode processors for JDK,
 * loader and third-party classes with the IntegrationFactory singleton. preInitialize then runs a
 * set of initialization tasks on a fixed thread pool. startup configures class filters, brings
 * subsystems up in a fixed order and records the startup mode in preferences. Messages produced
 * while the filters are configured wait in a shared static queue until startup drains it; after
 * that, logOrQueue prints directly. Subclasses construct the bootstrap and may override
 * createInitTasks and getPathOverride, the latter naming a path to strip from sun.boot.class.path.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Initializes the agent.
 */
public abstract class JavaRebelBootstrap {

    /**
     * Shared by static and instance methods; its debug level gates the system property dump and
     * the class loader hierarchy dump.
     */
    protected static final Logger2 log = Logger2.getLogger("Core");

    public static volatile boolean initialized = false;

    // messages queued until startup prints them; null afterwards
    private static List<String> pendingMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only subclasses can instantiate this class; registration is static, while preInitialize and
     * startup run on an instance.
     */
    protected JavaRebelBootstrap() {}

    /**
     * Registers all static processors in four groups, in this order: JDK boot classes,
     * plugin-gated and fixed integrations, the three tracer and writer classes, then loader
     * classes found on the system class path.
     */
    public static void initialize() {
        registerBootClassProcessors();
        registerPluginIntegrations();
        registerJfrBootProcessors();
        registerClassLoaderProcessors();
    }

    /**
     * Registers one boot class processor for each of three JDK-internal class names; each name is
     * registered whether or not the running JDK has that class.
     */
    private static void registerJfrBootProcessors() {
        IntegrationFactory.getInstance().addBootClassProcessor("oracle.jrockit.jfr.jdkevents.IoTracer",
                new IoTokenGuardProcessor());
        IntegrationFactory.getInstance().addBootClassProcessor("oracle.jrockit.jfr.jdkevents.ThrowableTracer",
                new ErrorTraceProcessor());
        IntegrationFactory.getInstance().addBootClassProcessor("jdk.jfr.internal.instrument.ConstructorWriter",
                new PackageFilterProcessor());
    }

    /**
     * Each PluginManager check gates one integration processor, so a disabled plugin adds nothing
     * here. The last three registrations apply whatever the plugin settings are.
     */
    private static void registerPluginIntegrations() {
        if (PluginManager.isPluginEnabled("aspectj_plugin")) {
            IntegrationFactory.getInstance().addIntegrationProcessor("org.aspectj.weaver.loadtime.Agent",
                    new AgentBootstrapProcessor2());
        }
        if (PluginManager.isPluginEnabled("jbossaop_plugin")) {
            IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.aop.standalone.Agent",
                    new AopPremainProcessor());
        }
        if (PluginManager.isPluginEnabled("eclipselink_plugin")) {
            IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.persistence.internal.jpa.deployment.JavaSECMPInitializer", new RegisterTransformerProcessor());
        }

        if (PluginManager.isPluginEnabled("byteman_plugin")) {
            IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.byteman.agent.Main",
                    new PremainAddTransformerProcessor());
        }

        if (PluginManager.isPluginEnabled("jacoco_plugin")) {
            // Keyed by the system class loader instead of a class name, unlike the other
            // registrations in this method.
            IntegrationFactory.getInstance().addIntegrationProcessor(ClassPathUtil.getSystemClassLoader(),
                    new JacocoPremainProcessor());
        }
        if (PluginManager.isPluginEnabled("ebean_plugin")) {
            // One processor is registered for three alternative class names at once.
            IntegrationFactory.getInstance().addIntegrationProcessor(new String[]{"io.ebean.enhance.Transformer", "io.ebean.enhance.agent.Transformer", "com.avaje.ebean.enhance.agent.Transformer"},
                    new ProcessorInterfaceAdder());
        }

        IntegrationFactory.getInstance().addIntegrationProcessor(
                "org.eclipse.jdt.launching.internal.org.objectweb.asm.MethodWriter", new LocalVariableVisitorGuard());

        IntegrationFactory.getInstance().addIntegrationProcessor("com.ibm.security.sasl.IBMSASL", new LoggerInitProcessor());

        IntegrationFactory.getInstance().addIntegrationProcessor("reactor.tools.agent.ReactorDebugAgent$1",
                new TransformFilterProcessor());
    }

    /**
     * Registers processors on core JDK classes; several are gated by PluginConfig flags, which are
     * read at the time of this call.
     */
    public static void registerBootClassProcessors() {
        Integration i = IntegrationFactory.getInstance();

        // The five resource bundle patches are registered together, each tagged with its own patch
        // id, only when bundle reloading is on.
        if (PluginConfig.isReloadBundles()) {
            i.addBootClassProcessor(PropertyResourceBundle.class.getName(),
                    new AsmClassProcessor(ResourceBundleClassAdapter::new).setPatchId("PropertyResourceBundleReload"));

            i.addBootClassProcessor(ListResourceBundle.class.getName(),
                    new AsmClassProcessor(ReloadCheckClassAdapter::new).setPatchId("ListResourceBundleReload"));

            i.addBootClassProcessor(ResourceBundle.class.getName(),
                    new AsmClassProcessor(BundleClassAdapter::new).setPatchId("ResourceBundleReload"));

            i.addBootClassProcessor("java.util.ResourceBundle$Control",
                    new AsmClassProcessor(NewBundleClassAdapter::new).setPatchId("ResourceBundleControlReload"));

            i.addBootClassProcessor("java.util.ResourceBundle$ResourceBundleProviderHelper",
                    new AsmClassProcessor(ResourceBundleLoaderAdapter::new)
                            .setPatchId("ResourceBundleResourceBundleProviderHelperReload"));
        }

        // Version gate: on Java 21 the System processor is added, while on Java 24 or later it is
        // not.
        if (EnvironmentUtil.getJavaVersion() < 24) {
            i.addBootClassProcessor(System.class.getName(), new SecurityManagerProcessor());
        }

        i.addBootClassProcessor(SecurityManager.class.getName(), new PermissionCheckProcessor());
        i.addBootClassProcessor(URLClassLoader.class.getName(), new ClassLoaderProcessor2());
        i.addBootClassProcessor(ClassLoader.class.getName(), new DefineClassProcessor2());
        i.addBootClassProcessor("java.lang.Module", new JpmsModuleRegistrar());
        // BuiltinClassLoader gets two registrations under the same name, one for each processor.
        i.addBootClassProcessor("jdk.internal.loader.BuiltinClassLoader", new JpmsLookupRegistrar());
        i.addBootClassProcessor("jdk.internal.loader.BuiltinClassLoader", new BuiltinClassLoaderProcessor());
        i.addBootClassProcessor(new String[] {"jdk.internal.misc.Unsafe", "sun.misc.Unsafe"},
                new AsmClassProcessor(UnsafeRewritingVisitor::new));

        // With both leak detection and closed-zip detection on, ZipFile gets two processors: the
        // unclosed-resource one here and the zip one below.
        if (PluginConfig.isDetectResourceLeak()) {
            i.addBootClassProcessor(FileInputStream.class.getName(), new UnclosedResourceProcessor());
            i.addBootClassProcessor(FileOutputStream.class.getName(), new UnclosedResourceProcessor());
            i.addBootClassProcessor("java.net.SocketInputStream", new UnclosedResourceProcessor());
            i.addBootClassProcessor("java.net.SocketOutputStream", new UnclosedResourceProcessor());
            i.addBootClassProcessor(ZipFile.class.getName(), new UnclosedResourceProcessor());
        }

        if (PluginConfig.isDetectClosedZip()) {
            i.addBootClassProcessor(ZipFile.class.getName(), new ZipFileBytecodeProcessor());
        }

        i.addBootClassProcessor(PrintStream.class.getName(), new LogWriteMonitorProcessor());

        i.addBootClassProcessor("com.ibm.oti.shared.Shared", new SharedCacheDisablingProcessor());

        i.addBootClassProcessor("org.apache.harmony.security.fortress.Services" + "$NormalServices",
                new SynchronizedProviderProcessor());

        i.addBootClassProcessor("com.ibm.CORBA.iiop.ServerDelegate", new ServiceDispatchProcessor());

        i.addBootClassProcessor("jdk.vm.ci.hotspot.HotSpotJVMCIRuntime", new CompileMethodProcessor());

        i.addBootClassProcessor("sun.net.httpserver.ServerImpl$Exchange", new ServiceRunProcessor());

        // StackTraceFilter adds its own boot processors to the same Integration instance.
        StackTraceFilter.addBootClassProcessors(i);

        // ServerSocket and URLConnection are patched only when test hacks are enabled.
        if (PluginConfig.isEnableTestHacks()) {
            i.addBootClassProcessor(ServerSocket.class.getName(), new SocketBindProcessor());
            i.addBootClassProcessor(URLConnection.class.getName(), new DefaultUseCachesProcessor());
        }
    }

    /**
     * The first two processors go through addLoaderProcessor, so they are registered only when
     * their classes can be found. The third is registered by name unconditionally.
     */
    public static void registerClassLoaderProcessors() {
        Integration i = IntegrationFactory.getInstance();
        addLoaderProcessor(i, "com.oracle.classloader.PolicyClassLoader", new ClassLoaderRegisterProcessor());

        addLoaderProcessor(i, "com.oracle.classloader.search.SearchCodeSources", new ClassLoaderHookProcessor());

        i.addIntegrationProcessor("com.intershop.beehive.runtime.internal.EnfinityClassLoader",
                new SystemClassPathProcessor());
    }

    /**
     * Loads the class without initializing it (the false argument) through the system class
     * loader, then registers the processor for that class on its defining loader. A
     * ClassNotFoundException skips the registration silently.
     */
    private static void addLoaderProcessor(Integration i, String className,
                                           ClassBytecodeProcessor processor) {
        try {
            i.addIntegrationProcessor(Class.forName(className, false, ClassPathUtil.getSystemClassLoader()).getClassLoader(), className, processor);
        } catch (ClassNotFoundException e) {
            // just do nothing
        }
    }

    /**
     * Dumps the system properties sorted by key, then the VM arguments, only at debug level. The
     * copy into the TreeMap holds the Properties object's own lock, so setProperty calls on other
     * threads cannot change it mid-copy. Any Throwable while building the dump is logged, and the
     * VM arguments are still written.
     */
    private static void logSystemProperties() {
        if (!log.isDebugEnabled()) {
            return;
        }
        try {
            StringWriter buf = new StringWriter();
            BufferedWriter out = new BufferedWriter(buf);
            out.write("System properties found:");
            out.newLine();
            Map<Object, Object> m;
            synchronized (System.getProperties()) {
                m = new TreeMap<>(System.getProperties());
            }
            for (Map.Entry<Object, Object> e : m.entrySet()) {
                out.write(e.getKey() + "=" + e.getValue());
                out.newLine();
            }
            out.flush();
            log.info(buf.getBuffer().toString());
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }

        log.info("VM arguments: " + System.lineSeparator() + StringUtils.join(ClassPathUtil.getVmArguments(),
                System.lineSeparator()));
    }

    /**
     * Runs the parallel init tasks between two StartupTracker records. It blocks until every task
     * has finished or the thread is interrupted.
     */
    protected void preInitialize() {
        StartupTracker.record("startup preInitialize start");
        createInitTasksAndRunParallel();
        StartupTracker.record("startup preInitialize done");
    }

    /**
     * Runs the main startup sequence on the calling thread, bringing each subsystem up in the
     * order written. Only the stats thread start and the update callback registration are wrapped
     * so that their failure is logged; an exception from any other step propagates out of startup.
     */
    protected void startup() {
        StartupTracker.record("startup initialize start");

        // Filters are configured first. Their messages are queued, because pendingMessages is
        // still non-null at this point.
        configureFilters();

        StartupTracker.record("initialize systemcl start");
        SystemClassLoaderInitializer.initSystemClassLoader();
        StartupTracker.record("initialize systemcl end");
        registerJbossProcessors();

        logClassLoaderHierarchy();

        // Does nothing unless a subclass returns a path from getPathOverride.
        removeSelfFromBootClassPath();

        RequestIntegrationFactory.getInstance();
        Preferences preferences = PreferencesFactory.getInstance(PluginConfig.getMetadataFile());

        InstallationGuid.getGuid();

        // A denied permission surfaces as an exception and is swallowed here, as is
        // NoClassDefFoundError, so startup continues either way.
        try {
            AccessController.checkPermission(new AllPermission());
        } catch (Exception | NoClassDefFoundError e) {
            // the outcome of the check is ignored
        }

        StartupTracker.record("metrics initialize start");
        // The same statistics object feeds the startup write, the listeners, the notices reporter
        // and the stats thread below.
        MetricsStatistics stats = MetricsStatisticsFactory.getStatistics();

        stats.writeStartup();

        stats.initStatsListeners();
        StartupTracker.record("metrics initialize done");

        initIdeNotifications();

        Banner.setNotices(new StatisticsReporter(stats));

        StartupTracker.record("licensing initialize start");
        LicensingManager.initLicensing();
        StartupTracker.record("licensing initialize end");

        SpringLoadedDisabler.disableSpringLoadedIfPresent();
        new VersionChecker().checkForUpdate();

        // Drains the queue: the messages are copied, the shared list is replaced by null so later
        // logOrQueue calls print directly, and then the copies are printed. Example: two
        // rebel.dirs lines queued during configureFilters appear on the console here, in their
        // original order.
        Collection<String> logMessages = new ArrayList<>(pendingMessages);
        pendingMessages = null;

        for (String s : logMessages) {
            log.infoToConsole(s);
        }

        try {
            // The stats thread starts only when stats are on and the remoting plugin is off. An
            // exception here or while registering the update callback is logged, and startup goes
            // on.
            if (PluginConfig.isStats() && !RemotingUtils.isPluginEnabled()) {
                Thread t = new RedeployThread2(stats);
                t.start();
            }
            if (!PluginConfig.isDisableVersionUpdateCheck()) {
                registerAfterMainStart();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        ForceCheckCounter.startHeartBeat();

        PerfInitializer.initAll();

        registerAfterMainHook();
        // Preferences are written last, after every subsystem above has started; the startup mode
        // reflects the remoting and IDE settings as read at this point.
        updateStartupPreferences(preferences);
        StartupTracker.record("startup initialize done");
    }

    /**
     * Builds one transaction holding the entries XRebelPreferences.apply adds plus the startup
     * mode, then applies it. The mode is remoting when that plugin is enabled, otherwise ide when
     * an IDE environment is set, otherwise cli. A RuntimeException caused by an IOException is
     * only logged as a warning; any other RuntimeException is rethrown to startup.
     */
    private void updateStartupPreferences(Preferences preferences) {
        PreferencesTransaction transaction = new PreferencesTransaction();
        XRebelPreferences.apply(transaction);

        if (RemotingUtils.isPluginEnabled()) {
            transaction.put("startup-mode", "remoting");
        } else {
            transaction.put("startup-mode", PluginConfig.getEnvIde() != null ? "ide" : "cli");
        }

        try {
            preferences.run(transaction);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                log.warn("Startup preferences update failed", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Creates the IDE notifications singleton through SecurityController.doWithoutSecurityManager;
     * the action's null result is discarded.
     */
    private void initIdeNotifications() {
        SecurityController.doWithoutSecurityManager(new IdeNotificationsInitAction(this));
    }

    /**
     * Adds the disk info collector as an after-main callback only when both the disk info setting
     * and debug logging are on.
     */
    private void registerAfterMainHook() {
        if (PluginConfig.isDiskInfo() && log.isDebugEnabled()) {
            IntegrationFactory.getInstance().addAfterMainCallback(DiskInfoCollector::start);
        }
    }

    /**
     * Starts the update notifier after 'main()' has been invoked
     */
    private void registerAfterMainStart() {
        // Each call adds another callback; startup calls this once, and only when the update check
        // is not disabled.
        IntegrationFactory.getInstance().addAfterMainCallback(new AfterMainStartCallback(this));
    }

    /**
     * Queues the message while startup has not yet drained pendingMessages; otherwise prints it to
     * the console at once.
     */
    private static void logOrQueue(String message) {
        if (pendingMessages == null) {
            log.infoToConsole(message);
        } else {
            pendingMessages.add(message);
        }
    }

    /**
     * Joins the items with a comma and a space and adds no trailing separator. For example,
     * {"a","b","c"} gives "a, b, c", a one-element array gives just that element, and an empty
     * array gives an empty string.
     */
    private static String join(String[] s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            sb.append(s[i]);
            if (i < s.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Registers ASM processors for five container classes, each built with the same -10 argument.
     * The names are in slash-separated form, unlike the dotted names used elsewhere. All five
     * builders wrap the visitor in EnterExitClassVisitor. ProfilerHooks then installs its own
     * integrations.
     */
    private static void registerJbossProcessors() {
        Integration i = IntegrationFactory.getInstance();
        i.addIntegrationProcessor("org/jboss/aop/classpool/jbosscl/JBossClDelegatingClassPool", new AsmClassProcessor(new JBossClassPoolBuilder(), -10));
        i.addIntegrationProcessor("org/jboss/aop/advice/PerVmAdvice", new AsmClassProcessor(new PerVmAdviceBuilder(), -10));
        i.addIntegrationProcessor("org/jboss/aop/asintegration/jboss5/JBoss5ClassPool",
                new AsmClassProcessor(new JBoss5ClassPoolBuilder(), -10));

        i.addIntegrationProcessor("weblogic/rmi/internal/StubGenerator", new AsmClassProcessor(
                new StubGeneratorBuilder(), -10));
        i.addIntegrationProcessor("weblogic/rmi/internal/BasicRuntimeDescriptor", new AsmClassProcessor(
                new BasicRuntimeDescriptorBuilder(), -10));

        ProfilerHooks.installIntegrations();
    }

    /**
     * Submits every task with a null result, then takes exactly tasks.size() futures in completion
     * order, so it returns only after all tasks have finished. A task that throws is logged with
     * its cause, and the other tasks still run. An interrupt while waiting restores the interrupt
     * flag and rethrows as a RuntimeException without waiting for the remaining tasks.
     */
    private void runParallelTasks(ExecutorCompletionService<Object> completionService, List<Runnable> tasks) {
        for (Runnable r : tasks) {
            completionService.<Object>submit(r, null);
        }
        try {
            for (int j = 0; j < tasks.size(); j++) {
                Future<Object> fut = completionService.take();
                try {
                    fut.get();
                } catch (ExecutionException e) {
                    log.error("Exception in init task", e.getCause());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the tasks that preInitialize runs in parallel; each runs only for its side effects,
     * since runParallelTasks discards results. Seven tasks are always added. The formatting task
     * is added as an eighth when the runtime is not Java 8 spec; otherwise it runs inline on the
     * calling thread before any task is submitted. Subclasses can override this to change the set.
     */
    protected List<Runnable> createInitTasks() {
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(Security::getProviders);
        // Plugin dependency initialization and the resource integration check share one task, so
        // they run in this order on one thread.
        tasks.add(() -> {
            PluginManager.initDependentPlugins(true);
            ResourceIntegrationFactory.getInstance().isEnabled();
        });
        tasks.add(() -> {
            // A missing SHA-1 provider is ignored, so the task ends normally either way.
            try {
                MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
            }
        });
        // The property dump runs after startLogging on the same thread.
        tasks.add(() -> {
            Logger2.startLogging();
            logSystemProperties();
        });
        tasks.add(() -> PluginManager.loadBootPlugins());
        tasks.add(() -> MetricsStatisticsFactory.getStatistics());
        tasks.add(() -> "Σ".toLowerCase(Locale.US));

        Runnable heavyRegexRunnable = () -> String.format("Hello %s %08x", "", 1);
        if (EnvironmentCheck.isJava8Spec()) {
            heavyRegexRunnable.run();
        } else {
            tasks.add(heavyRegexRunnable);
        }

        return tasks;
    }

    /**
     * Creates a fixed pool with one thread per available processor, for example 8 threads on an
     * 8-CPU machine for the seven or eight tasks. It runs the tasks and shuts the pool down in
     * finally, even if waiting is interrupted.
     */
    private void createInitTasksAndRunParallel() {
        // initialized here, before the parallel tasks start
        FileSystems.getDefault();
        TempIntegrationFactory.getInstance();

        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                new NamedThreadFactory("parallel-init"));
        ExecutorCompletionService<Object> completionService = new ExecutorCompletionService<>(executorService);
        List<Runnable> tasks = createInitTasks();
        try {
            runParallelTasks(completionService, tasks);
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Rebuilds the instrumentation filters from system settings. It clears the managed filters,
     * excludes three JDK loader classes by name, then adds include and exclude filters for each
     * setting that is present. Each present setting queues a message through logOrQueue describing
     * its effect.
     */
    private static void configureFilters() {
        Configuration configuration = ConfigurationFactory.getInstance();
        configuration.clearManagedFilters();
        configuration.addExcludeFilter("sun.misc.Launcher$ExtClassLoader");
        configuration.addExcludeFilter("jdk.internal.loader.ClassLoaders$PlatformClassLoader");
        configuration.addExcludeFilter("jdk.internal.loader.ClassLoaders$BootClassLoader");

        // Loaders whose class name starts with any listed prefix are excluded; for example,
        // org.example.* becomes the prefix org.example. after splitPackages.
        if (PluginConfig.getSetting("rebel.classloader.packages_exclude") != null) {
            String[] classloaderPackagesExclude = splitPackages(PluginConfig
                    .getSetting("rebel.classloader.packages_exclude"));
            logOrQueue("ClassLoaders in the following packages are not going to be instrumented: "
                    + join(classloaderPackagesExclude));
            configuration.addExcludeFilter(new LoaderPrefixFilter(classloaderPackagesExclude));
        }

        // Adds an include managed filter for file and virtual resources, and an exclude filter for
        // resources whose path does not end in .class.
        configuration.addIncludeManagedFilter(new FileResourceFilter());
        configuration.addExcludeManagedFilter(new NonClassResourceFilter());

        if (PluginConfig.getSetting("rebel.packages_include") != null) {
            String s = PluginConfig.getSetting("rebel.packages_include");

            // Only the exact value * means all classes; a value such as com.x.* goes through
            // splitPackages and yields the prefix com.x.
            if (s.equals("*")) {
                logOrQueue("All classes are going to be instrumented.");
                configuration.addIncludeManagedFilter(new AcceptAllClassFilter());
            } else {
                String[] classPackagesInclude = splitPackages(s);
                logOrQueue("Classes in the following packages are going to be instrumented: "
                        + join(classPackagesInclude));
                configuration.addIncludeManagedFilter(new PackagePrefixIncludeFilter(classPackagesInclude));
            }
        }
        if (PluginConfig.getSetting("rebel.packages_exclude") != null) {
            String[] classPackagesExclude = splitPackages(PluginConfig.getSetting("rebel.packages_exclude"));
            logOrQueue("Classes in the following packages are not going to be instrumented: "
                    + join(classPackagesExclude));
            configuration.addExcludeManagedFilter(new PackagePrefixExcludeFilter(classPackagesExclude));
        }
        // rebel.packages registers the same prefixes as both an include and an exclude managed
        // filter.
        if (PluginConfig.getSetting("rebel.packages") != null) {
            String[] packages = splitPackages(PluginConfig.getSetting("rebel.packages"));
            logOrQueue("Only classes in the following packages are going to be instrumented: " + join(packages));
            configuration.addIncludeManagedFilter(new PackagePrefixIncludeFilter(packages));
            configuration.addExcludeManagedFilter(new PackagePrefixExcludeFilter(packages));
        }

        // Directories are split on commas without trimming, and each one is canonicalized. A
        // canonicalization failure, a missing path or a non-directory queues a warning and skips
        // that entry; a valid directory is added as an override directory.
        if (PluginConfig.getSetting("rebel.dirs") != null) {
            String dirs = PluginConfig.getSetting("rebel.dirs");
            String[] dirArray = dirs.split(",");
            // Blank line separators frame the per-directory messages.
            logOrQueue(System.lineSeparator());

            for (int i = 0; i < dirArray.length; i++) {
                File f = new File(dirArray[i]);
                File fi = null;
                try {
                    fi = f.getCanonicalFile();
                } catch (IOException e) {
                    logOrQueue("'" + f.getAbsolutePath() + "' passed to -Drebel.dirs could not be resolved"
                            + " to canonical form.");
                }

                if (fi != null) {
                    if (!fi.exists()) {
                        logOrQueue("'" + fi + "' passed to -Drebel.dirs does not exist!");
                    } else if (!f.isDirectory()) {
                        logOrQueue("'" + fi + "' passed to -Drebel.dirs is not a directory!");
                    } else {
                        OverrideSources.addOverrideDir(fi);
                        logOrQueue("Directory '" + fi + "' will be monitored for class changes.");
                    }
                }
            }

            logOrQueue(System.lineSeparator());
        }
    }

    /**
     * Strips every '*', splits on commas and trims each piece, so "com.a.*, org.b" becomes
     * ["com.a.", "org.b"]. An input of just "*" yields one empty string, which as a prefix matches
     * every name.
     */
    private static String[] splitPackages(String packages) {
        packages = packages.replaceAll("\\*", "");
        String[] result = packages.split(",");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    /**
     * Walks from the system class loader up through its parents, logging each one, at debug level
     * only. The list holds at most one loader at a time, so this is a single parent chain that
     * ends at a null parent. A Throwable while logging a loader or reading its parent is logged
     * and ends the walk, because no parent is queued.
     */
    private static void logClassLoaderHierarchy() {
        if (!log.isDebugEnabled()) {
            return;
        }
        List<ClassLoader> cls = new ArrayList<ClassLoader>();
        cls.add(ClassPathUtil.getSystemClassLoader());
        log.info("System class loader hierarchy:");
        while (cls.size() > 0) {
            ClassLoader loader = cls.remove(0);
            try {
                logClassLoader(loader);
                ClassLoader parent = loader.getParent();
                if (parent != null) {
                    cls.add(parent);
                }
            } catch (Throwable e) {
                log.error(null, e);
            }
        }
    }

    /**
     * Logs the loader's identity string, its toString only when that differs, its URLs when it is
     * a URLClassLoader, and its parent. The first two steps catch their own Throwables; the final
     * getParent call does not, so its failure reaches logClassLoaderHierarchy.
     */
    private static void logClassLoader(ClassLoader loader) {
        String loaderString = ClassPathUtil.identityToString(loader);

        try {
            String classLoaderAsString = loader.toString();
            if (!classLoaderAsString.equals(loaderString)) {
                log.info(loaderString + " toString(): " + classLoaderAsString);
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }

        try {
            if (loader instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) loader).getURLs();
                if (urls != null) {
                    log.info("{} URLs: {}", loaderString, Arrays.asList(urls));
                }
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        ClassLoader parent = loader.getParent();
        if (parent != null) {
            log.info("{} parent: {}", loaderString, ClassPathUtil.identityToString(parent));
        }
    }

    /**
     * Removes the path returned by {@link #getPathOverride()} from sun.boot.class.path
     */
    private void removeSelfFromBootClassPath() {
        // An empty override or a missing sun.boot.class.path property ends the method with no
        // change.
        String selfPath = getPathOverride();
        if (StringUtils.isEmpty(selfPath)) {
            return;
        }

        String bootCp = System.getProperty("sun.boot.class.path");
        if (bootCp == null) {
            return;
        }

        // Each entry is canonicalized before comparison, falling back to the raw path when that
        // fails, and every matching entry is removed. Example with ':' as the separator: override
        // /opt/a.jar and value /opt/x.jar:/opt/./a.jar give /opt/x.jar. The override must itself
        // be canonical and absolute to match.
        boolean pathRemoved = false;
        List<String> bootCpItems = new ArrayList<String>(Arrays.asList(org.apache.commons.lang3.StringUtils.split(bootCp, File.pathSeparatorChar)));
        for (Iterator<String> it = bootCpItems.iterator(); it.hasNext();) {
            String bcp = it.next();
            File bcpFile = new File(bcp);
            try {
                bcpFile = bcpFile.getCanonicalFile();
            } catch (IOException e) {
                // no-op
            }
            if (selfPath.equals(bcpFile.getAbsolutePath())) {
                it.remove();
                pathRemoved = true;
            }
        }
        // With no match, only a warning is logged and the property is left untouched.
        if (!pathRemoved) {
            log.warn("Didn't find '{}' in sun.boot.class.path, value is {}", selfPath, bootCp);
            return;
        }
        String newValue = org.apache.commons.lang3.StringUtils.join(bootCpItems.iterator(), File.pathSeparatorChar);
        log.info("Removing '{}' from sun.boot.class.path, new value is {}", selfPath, newValue);
        // The new value is written by BootClassPathUpdateAction under
        // SecurityController.doWithoutSecurityManager.
        SecurityController.doWithoutSecurityManager(new BootClassPathUpdateAction(this, newValue));
    }

    /**
     * Returns null here, so the base bootstrap never edits the boot class path; subclasses return
     * the path to remove.
     */
    protected String getPathOverride() {
        return null;
    }
}
