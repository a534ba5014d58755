/*
 * Starts the agent from premain and brings it to a running state in init, along one of two paths
 * chosen by whether Thread already extends InstrumentedBase. premain stores the Instrumentation in
 * a shared static and rejects a repeated start. It installs the module transformer when Class has
 * getModule, then hands over to StartupAction, which calls init at once or leaves it to
 * deferredInitHook. On the non-fast path init adds a bootstrap transformer, marks the VM as booted
 * and registers a callback that exits after main. On the fast path it installs the reload
 * transformers, starts the reload machinery and may add a shutdown report of classes that were not
 * instrumented.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.InstrumentedBase;
import com.talnolio.jrebelbase.ModuleSupport;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReloadHooks;
import com.talnolio.jrebelbase.jpms.JpmsSupport;
import com.talnolio.jrebelbase.methodhandle.MethodHandleSupport;
import com.talnolio.jrebelbase.reorder.ClassTransformerRegistry;
import com.talnolio.jrebelbase.util.AgentLifecycle;
import com.talnolio.reload.ClassLoaderRegistrar;
import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.LoaderFilter;
import com.talnolio.reload.ReloadBootstrap;
import com.talnolio.reload.TransformerSetup;

import java.io.PrintStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.util.logging.LogManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

import sun.misc.Launcher;

public class JavaAgent {

    public static final boolean instrumentationEnabled = true;
    public static final boolean retransformEnabled = true;
    public static final boolean redefineEnabled = true;
    public static final boolean reloadEnabled = true;
    public static final boolean fastPathEnabled = true;
    public static final boolean moduleAwareEnabled = true;
    public static final boolean bootstrapEnabled = true;
    public static final boolean transformEnabled = true;

    /**
     * started makes a second premain call print a warning instead of starting again; initialized
     * makes init run at most once, whether it is reached from StartupAction or from
     * deferredInitHook.
     */
    private static boolean started = false;
    private static boolean initialized = false;

    /**
     * Set by premain and read by init, reprocessClass, reportMissedClasses and
     * ExitAfterMainCallback; it stays null until premain runs.
     */
    static Instrumentation instrumentation;

    /**
     * True when Thread already extends InstrumentedBase at premain time; this selects the branch
     * taken in init and decides whether StartupAction may defer.
     */
    private static boolean fastPath;
    private static boolean zeroTurnaroundAgent;

    public static void premain(String args, final Instrumentation instr) throws Exception {
        StartupTrace.mark("premain called");

        loadBootstrapClassPath();

        final Logger2 log = Logger2.getLogger("Startup");

        JavaAgent.instrumentation = instr;
        // A repeated premain only prints the warning and returns, but by this point it has already
        // replaced the shared instrumentation with its own argument.
        if (started) {
            log.echo("");
            log.echo("You have multiple '" + RebelUtil.getRebelJarPath() + "'s as -javaagent in your server startup script");
            log.echo("");
            return;
        } else {
            started = true;
        }

        fastPath = Thread.class.getSuperclass().equals(InstrumentedBase.class);
        // Only an Instrumentation from com.talnolio may defer init; see shouldDeferInit.
        zeroTurnaroundAgent = instr.getClass().getName().startsWith("com.talnolio");

        // The module transformer is installed only when hasModuleApi finds getModule on Class.
        if (hasModuleApi()) {
            installTransformer(instr);
        }

        // StartupAction runs with privileges; it registers the optional tracer and then either
        // calls init or leaves it for deferredInitHook.
        AccessController.doPrivileged(new StartupAction(instr, log));
    }

    private static void installTransformer(Instrumentation instr) {

        ModuleSupport.install(instr);
        instr.addTransformer(
                new ModuleOpeningTransformer(instr)
        );
    }

    /**
     * Entry point for the deferred case; if init has already run, the initialized flag turns this
     * call into a no-op.
     */
    public static void deferredInitHook() {
        JavaAgent.init();
    }

    /**
     * Defers only for a com.talnolio agent when sun.launcher.LauncherHelper can be loaded.
     * Eclipse, commons-daemon, Flight Recorder, GraalVM or any com.sun.management property force
     * init to run at once.
     */
    static boolean shouldDeferInit() {
        if (!zeroTurnaroundAgent) {
            return false;
        }
        final String commandName = System.getProperty("sun.java.command");
        if (commandName == null) {
            return false;
        }

        if ("Eclipse".equals(commandName)) {
            // eclipse IDE
            return false;
        }

        if (System.getProperty("commons.daemon.process.id") != null) {
            // launched by commons-daemon
            return false;
        }

        if (!Features.isDeferredInitEnabled()) {
            return false;
        }

        // The VM arguments are joined with spaces, so a single contains check finds either
        // recorder flag anywhere on the command line.
        final String args = StringUtils.join(MiscUtil.getVmArguments(), " ");

        // no deferring while JFR is enabled
        if (args.contains("-XX:+FlightRecorder") || args.contains("-XX:StartFlightRecording")) {
            return false;
        }

        // no deferring on GraalVM
        final String vmName = System.getProperty("java.vm.name");
        if (vmName != null && vmName.contains("GraalVM")) {
            return false;
        }

        // no deferring when com.sun.management properties are set
        for (Object key : System.getProperties().keySet()) {
            if (key instanceof String && ((String) key).startsWith("com.sun.management")) {
                return false;
            }
        }

        // Reached only when none of the earlier checks has vetoed deferral; if the launcher helper
        // class is missing, the empty catch leads to false.
        try {
            if (Class.forName("sun.launcher.LauncherHelper") != null) {
                return true; // launched by LauncherHelper
            }
        } catch (ClassNotFoundException e) {}
        return false;
    }

    public static void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any work, so a failure part-way through is not retried by a later
        // call.
        initialized = true;
        StartupTrace.mark("init called");

        Logger2 log = Logger2.getLogger("Startup");
        if (!fastPath) {
            // print a stack trace and touch java.util.logging while System.err is muted
            PrintStream realErr = System.err;

            // System.err is swapped for a discarding stream and restored in finally, so nothing
            // these calls print reaches the console, even if one of them throws.
            System.setErr(new PrintStream(new NullOutputStream()));
            try {
                new Exception().printStackTrace();

                LogManager.getLogManager();
            } finally {
                System.setErr(realErr);
            }
        }

        // prepare runs on both paths, but complete runs only on the fast path, after the fast-path
        // transformer is set up.
        final BootstrapState bootstrapState = new BootstrapState();

        if (fastPath) {
            if (Features.isAfterReloadEnabled()) {
                ReloadHooks.afterReload();
            }
            IntegrationFactory.getInstance();

            JRebelClassFileTransformer transformer = new JRebelClassFileTransformer();

            ClassTransformerRegistry.setClassTransformer(transformer);

            // The main transformer is added as retransform-capable and given its native method
            // prefix before TransformerSetup receives the instrumentation.
            instrumentation.addTransformer(transformer, true);
            instrumentation.setNativeMethodPrefix(transformer, "_jr$jni$");

            TransformerSetup.init(instrumentation);
        }

        bootstrapState.prepare();

        // Native registration, method handle support and reloader initialisation run on both
        // paths, before the split below.
        NativeMethodRegistry.registerNativeMethods();

        MethodHandleSupport.init();

        ClassReloader.initialize();

        // The -agentpath hint is printed only on the fast path, when the instrumentation's class
        // is outside com.talnolio and isNativeAgentSupported accepts the OS and architecture.
        if (!zeroTurnaroundAgent && fastPath && isNativeAgentSupported()) {
            log.echo("You are running JRebel using the -javaagent option on a system where -agentpath is supported.");
        }

        // The non-fast path ends here. It adds a non-retransforming bootstrap transformer and
        // patches System on Java versions below 24 unless the patch is disabled. It then sets
        // VmBooted.booted, which EnumSetEditor's rewrite checks, and registers the callback that
        // exits after main.
        if (!fastPath) {
            final boolean debugAgent = Boolean.getBoolean("rebel.griffin.bootstrap_run");

            instrumentation.addTransformer(new AgentBootstrapTransformer(), false);
            if (!ConstructorFlags.isSystemPatchDisabled() && EnvironmentUtil.getJavaVersion() < 24) {
                reprocessClass(System.class, new SystemClassProcessor());
            }

            VmBooted.booted = true;
            IntegrationFactory.getInstance().addAfterMainCallback(new ExitAfterMainCallback(debugAgent));
            return;
        }
        StartupTrace.mark("fastpath start");

        // When enabled, the fast-path transformer is both added to the instrumentation and
        // registered as the retransformer; fast paths are prepared only when beforeReload returns
        // true.
        if (Features.useFastPathTransformer()) {
            FastPathTransformer fastTransformer = new FastPathTransformer();

            instrumentation.addTransformer(fastTransformer, true);
            ClassTransformerRegistry.setClassReTransformer(fastTransformer);

            if (ReloadHooks.beforeReload()) {
                FastPathTransformer.prepareFastPaths();
            }
        }
        StartupTrace.mark("fastpath done");

        bootstrapState.complete();
        ClassLoaderRegistrar.checkAndRegisterCustomClassLoader(ClassLoader.getSystemClassLoader());

        // The missed-class report runs in a shutdown hook, and the hook is registered only when
        // warnings are enabled.
        if (LoggerFactory.getInstance().isWarnEnabled()) {
            Runtime.getRuntime().addShutdownHook(new Thread(JavaAgent::reportMissedClasses, "rebel-missed-classes"));
        }

        NameProbe.probe(instrumentation.getAllLoadedClasses()); // get an early stab at the situation
        ReloadBootstrap.start();

        JpmsSupport.init();

        ClassTransformerRegistry.markJRebelInitalized();

        // These final steps run only after JpmsSupport is initialised and the registry has been
        // marked as initialised.
        StartupFlag.set(false);
        AgentLifecycle.rebelAgentStarted();
        StartupTrace.mark("premain done");
    }

    /**
     * Reads the class's current bytes, passes them through the processor with the class's own
     * loader and redefines the class with the result. Any exception is logged and startup
     * continues with the class unchanged.
     */
    private static void reprocessClass(Class<?> clazz, ClassBytecodeProcessor classBytecodeProcessor) {
        try {
            final byte[] bytes = BootstrapBuilder.readClassBytes(clazz);
            final byte[] processed = classBytecodeProcessor.process(clazz.getClassLoader(), clazz.getName(), bytes);
            final ClassDefinition classDefinition = new ClassDefinition(clazz, processed);

            instrumentation.redefineClasses(classDefinition);
        } catch (Exception ex) {
            Logger2.getLogger("Startup").error("ReTransforming '" + clazz.getName() + "' with '" + classBytecodeProcessor.getClass().getName() + "' failed with : " + ex.getMessage(), ex);
        }
    }

    private static void loadBootstrapClassPath() {
        try {
            // Any Throwable is swallowed, so startup continues on runtimes where sun.misc.Launcher
            // cannot be loaded.
            Launcher.getBootstrapClassPath(); // make sure sun.misc.Launcher is preloaded
        } catch (Throwable ignore) {}
    }

    public static boolean fastPathActive() {
        return fastPath;
    }

    public static boolean isZeroTurnaroundAgent() {
        return zeroTurnaroundAgent;
    }

    /**
     * Walks every loaded class at shutdown and logs warnings for classes that lack a constructor
     * taking an InstrumentedBase. Interfaces, arrays, primitives, Object, several JDK internals,
     * agent classes on the boot loader, and excluded, proxy, generated and lambda classes are left
     * out. So are classes from skipped loaders and classes already assignable to InstrumentedBase.
     */
    private static void reportMissedClasses() {
        Logger2 log = Logger2.getLogger("Startup");
        Class[] all = instrumentation.getAllLoadedClasses();

        log.debug("Checking "+all.length+" classes");
        int found = 0;

        for (Class<?> x : all) {
            if (x == null) {
                // some agents produce null entries
                continue;
            }

            if (x == Object.class || x.isInterface() || x.isArray() || x.isPrimitive()
            || x.getName().startsWith("sun.reflect.")
            || x.getName().startsWith("com.sun.tools.")
            || x.getName().startsWith("java.lang.invoke.MethodTypeForm")
            || x.getName().startsWith("java.lang.invoke.MethodType")
            || x.getName().startsWith("java.lang.invoke.MemberName")
            || (x.getClassLoader() == null
                    && (x.getName().startsWith("com.talnolio.")
                            || x.getName().startsWith("org.zeroturnaround.javarebel.integration.util")))

            || ClassNameFilter.isExcluded(x.getName().replace('.', '/'))
            || ClassNameUtil.isProxyClass(x.getName())
            || ClassNameUtil.isGeneratedClass(x.getName())
            || x.getName().contains("$$Lambda")
            || (x.getSuperclass() == InstrumentedBase.class)
            || LoaderFilter.isSkippedLoader(x.getClassLoader())
            || InstrumentedBase.class.isAssignableFrom(x)) {
                continue;
            }

            try {
                try {
                    ResourceHolder loc = ResourceLocator.forLoader(x.getClassLoader());
                    // A final class without a reload module, or any class whose loader's resource
                    // holder is ignored, gets the topmost-class warning. Every other class is
                    // probed for the constructor, and a missing constructor produces the
                    // not-instrumented warning.
                    if (ClassReloader.getModule(x) == null && Modifier.isFinal(x.getModifiers()) || (loc != null && loc.isIgnored())) {
                        log.warn("topmost class in hierarchy is not instrumented "+x+" loaded with: "+x.getClassLoader());
                    } else {
                        x.getDeclaredConstructor(InstrumentedBase.class);
                    }
                    found++;
                } catch (NoSuchMethodException e) {
                    log.warn("not instrumented "+x+" loaded with: "+x.getClassLoader()+" RM: "+ClassReloader.getModule(x)+" Final: "+Modifier.isFinal(x.getModifiers()));
                }
            } catch (Throwable t) {
                // something failed, ignore it, keep going
            }
        }
        log.debug("Found "+found+" missing classes in hindsight");
    }

    /**
     * The presence of getModule on Class decides whether module support is installed in premain.
     */
    private static boolean hasModuleApi() {
        try {
            Class.class.getMethod("getModule");
            return true; // java 9
        } catch (NoSuchMethodException nsme) {
            return false;
        }
    }

    /**
     * Windows accepts x86 and amd64, Linux and Mac also accept aarch64, and any other OS returns
     * false; for example, amd64 on Linux gives true and aarch64 on Windows gives false.
     */
    private static boolean isNativeAgentSupported() {
        // x86 or amd64
        boolean archInclusive = EnvironmentUtil.isX86() || EnvironmentUtil.isAmd64();

        if (EnvironmentUtil.isWindows()) {
            return archInclusive;
        }
        if (EnvironmentUtil.isLinux() || EnvironmentUtil.isMac()) {
            // aarch64 is also accepted on linux and mac
            return archInclusive || EnvironmentUtil.isAarch64();
        }
        return false;
    }

    /**
     * Returns the same value as fastPathActive; it is package-private for StartupAction.
     */
    static boolean isFastPath() {
        return fastPath;
    }
}
