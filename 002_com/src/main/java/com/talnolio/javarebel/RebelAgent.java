/*
 * Boots a Java agent that registers class file transformers and redefines classes. premain stores
 * the Instrumentation, records whether Thread already extends VersionedBase and whether that
 * Instrumentation comes from a com.talnolio class, then passes the rest of startup to
 * BootstrapAction. init() runs its body once and forks on threadHooked: one path preloads a long
 * list of classes in preInit() and adds a single transformer, while the other preloads
 * collections, adds retransform-capable transformers and starts change detection and class loader
 * setup. init() and the accessors read the static fields that premain writes, so premain must run
 * first. The preload helpers swallow every failure.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ModuleOpener;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.jpms.JpmsModuleReloader;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.reflection.BaseFieldAccessor;
import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import com.talnolio.jrebelbase.util.BootstrapPath;
import com.talnolio.jrebelbase.util.JmxAgentGate;
import com.talnolio.reload.ClassChangeDetector;
import com.talnolio.reload.CustomLoaderRegistrar;
import com.talnolio.reload.DelegatingLoaderFilter;
import com.talnolio.reload.InstanceFactory;
import com.talnolio.reload.InstrumentationHolder;
import com.talnolio.reload.ReflectionHelper;
import com.talnolio.reload.ReloadSupport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Selector;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.Policy;
import java.security.SecureRandom;
import java.security.Security;
import java.security.URIParameter;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.openmbean.CompositeType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class RebelAgent {

    /**
     * Compile-time constants set to true. The compiler inlines such values into any code that
     * reads them, so a changed value only takes effect once that code is recompiled.
     */
    public static final boolean featureFlagA = true;
    public static final boolean featureFlagB = true;
    public static final boolean featureFlagC = true;
    public static final boolean featureFlagD = true;
    public static final boolean featureFlagE = true;
    public static final boolean featureFlagF = true;
    public static final boolean featureFlagG = true;
    public static final boolean featureFlagH = true;

    /**
     * Set by the first premain call. A later call, as when the agent jar is listed more than once
     * with -javaagent, finds it true and only prints a warning.
     */
    private static boolean agentStarted = false;
    /**
     * Lets init() run its body only once. After the first call, both init() and deferredInitHook()
     * return at once.
     */
    private static boolean initDone = false;
    /**
     * Set by premain and used by init(), reprocessClass() and reportMissingClasses(). It is null
     * until premain has run, so none of those may run earlier.
     */
    static Instrumentation instrumentation;

    /**
     * Fixed in premain. It chooses between the two startup paths in init() and is returned by
     * isThreadHooked() and isThreadHookedFlag().
     */
    private static boolean threadHooked;
    private static boolean rebelInstrumented;

    /**
     * Entry point when the agent is loaded with -javaagent. It records the call and touches the
     * boot class path, then either stops at the duplicate check or fixes the two path flags. After
     * that it opens the base module where modules exist and hands off to BootstrapAction.
     */
    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        StartupTracker.record("premain called");
        warmUpBootClassPath();
        Logger2 logger = Logger2.getLogger("Startup");
        instrumentation = inst;

        if (agentStarted) {
            logger.warnToConsole("");
            logger.warnToConsole("You have multiple '" + ClassPathUtil.getRebelJarPath()
                    + "'s as -javaagent in your server startup script");
            logger.warnToConsole("");
            return;
        }

        agentStarted = true;

        // Thread normally extends Object directly. This is true only when Thread's direct
        // superclass has been made VersionedBase, and init() then takes the hooked path.
        threadHooked = Thread.class.getSuperclass().equals(VersionedBase.class);
        // True when the Instrumentation handed to premain is an instance of a class under
        // com.talnolio rather than the VM's own implementation. When false, isLauncherMain()
        // always returns false and init() may print the -agentpath warning.
        rebelInstrumented = inst.getClass().getName().startsWith("com.talnolio");

        // Class.getModule exists only on a VM with the module system. The base module is therefore
        // opened, and InstrumentationTransformer added, only there; on older VMs premain goes
        // straight to BootstrapAction.
        if (hasGetModule()) {
            installTransformers(inst);
        }

        // The remaining bootstrap runs inside AccessController.doPrivileged through
        // BootstrapAction, which receives the same Instrumentation and logger.
        AccessController.doPrivileged(new BootstrapAction(inst, logger));
    }

    private static void installTransformers(Instrumentation instrumentation) {
        // The base module is opened before addTransformer, so InstrumentationTransformer is
        // registered only after ModuleOpener has run against the same Instrumentation.
        ModuleOpener.openBaseModule(instrumentation);
        instrumentation.addTransformer(new InstrumentationTransformer(instrumentation));
    }

    /**
     * Public entry into init(). Like any caller, it does nothing after the first run.
     */
    public static void deferredInitHook() {
        init();
    }

    /**
     * Returns true only when every check below passes, and the first failing check returns false.
     * Example: a VM started with -Dcom.sun.management.jmxremote can pass the earlier checks but
     * still returns false in the property loop, because that key starts with com.sun.management.
     */
    static boolean isLauncherMain() {
        if (!rebelInstrumented) {
            return false;
        }
        // The launcher sets sun.java.command to the main class and its arguments. When it is
        // unset, or equals the single literal tested next, the method returns false.
        if (System.getProperty("sun.java.command") == null) {
            return false;
        }
        if ("Eclipse".equals(System.getProperty("sun.java.command"))) {
            return false;
        }
        // The presence of this property is enough to return false, whatever its value.
        if (System.getProperty("commons.daemon.process.id") != null) {
            return false;
        }
        // Deferred init must be switched on through RebelFlags.isDeferInit(); otherwise the answer
        // is false.
        if (!RebelFlags.isDeferInit()) {
            return false;
        }

        // Both conditions are needed. The vendor property must equal the given string exactly, and
        // the space-joined VM arguments must contain -XX:+FlightRecorder; either one alone does
        // not return false.
        if ("Oracle Corporation".equals(System.getProperty("java.vm.vendor"))
                && StringUtils.join(MiscUtil.getVmArguments(), " ").contains("-XX:+FlightRecorder")) {
            return false;
        }
        // A null java.vm.name skips this check instead of failing, and any name containing the
        // given text returns false.
        String vmName = System.getProperty("java.vm.name");
        if (vmName != null) {
            if (vmName.contains("GraalVM")) {
                return false;
            }
        }

        // Keys that are not Strings are ignored. Any String key starting with com.sun.management
        // returns false.
        for (Object key : System.getProperties().keySet()) {
            if (key instanceof String && ((String) key).startsWith("com.sun.management")) {
                return false;
            }
        }
        
        // The one-argument Class.forName loads and initializes the launcher helper. If this VM
        // lacks the class, the method returns false.
        try {
            Class.forName("sun.launcher.LauncherHelper");
        } catch (ClassNotFoundException ignored) {
            return false;
        }
        return true;

    }

    public static void init() {
        // A second call returns here, so the transformers, hooks and callbacks below are added
        // only once.
        if (initDone) {
            return;
        }
        initDone = true;
        StartupTracker.record("init called");
        Logger2 logger = Logger2.getLogger("Startup");

        if (!threadHooked) {
            // Output is discarded while stack trace printing and logging are warmed up
            PrintStream err = System.err;
            System.setErr(new PrintStream(new NullOutputStream()));
            // The finally block restores the original System.err even if printing the trace or
            // creating the LogManager throws, so later error output is not lost.
            try {
                new Exception().printStackTrace();
                LogManager.getLogManager();
            } finally {
                System.setErr(err);
            }
        }

        if (threadHooked) {
            // Only the hooked path loads this iterator class here, without initializing it. The
            // unhooked path gets its collection warm-up from preloadCollections() inside
            // preInit().
            preloadClass("java.util.IdentityHashMap$IdentityHashMapIterator");
        }

        // The guard gets true on the unhooked path and false on the hooked path. On the hooked
        // path it is released further down, after the optional fast-path setup.
        StartupGuard guard = new StartupGuard(!threadHooked);
        guard.activate();

        StartupTracker.record("preinit start");

        // Only the unhooked path runs the full preload in preInit(). The hooked path warms up only the
        // collection classes.
        if (!threadHooked) {
            preInit();
        } else {
            preloadCollections();
        }

        StartupTracker.record("preinit done");

        NativeMessDetector.registerJniHooks();
        MethodHandleBuilder.noOp();

        // ReloadSupport.initialize() runs on both paths, after preloading and before either path
        // adds its transformers.
        ReloadSupport.initialize();

        // Reached only when the Instrumentation is not a com.talnolio class. The warning also
        // needs threadHooked, non-null normalized os.arch and os.name, an arch containing 86 or
        // amd64, and an OS name containing one of three lowercase names. Example: if normalization
        // leaves x86_64 and linux, the 86 test and the linux test match and the warning prints.
        if (!rebelInstrumented) {
            String osName = StringUtils.normalize(System.getProperty("os.name"));
            String osArch = StringUtils.normalize(System.getProperty("os.arch"));
            if (threadHooked && osArch != null && osName != null && (osArch.contains("86") || osArch.contains("amd64")) && (osName.contains("windows") || osName.contains("linux") || osName.contains("mac os x"))) {
                logger.warnToConsole("You are running JRebel using the -javaagent option on a system where -agentpath is supported.");
            }
        }

        if (!threadHooked) {

            // Boolean.getBoolean is true only when the system property exists and equals true,
            // ignoring case. The value is handed to ExitAfterMainCallback below.
            boolean bootstrapRun = Boolean.getBoolean("rebel.griffin.bootstrap_run");
            // Registered with canRetransform false. This transformer sees classes as they are
            // defined or redefined but is not called when classes are retransformed.
            instrumentation.addTransformer(new BytecodeTransformerAdapter(), false);

            // System is redefined with SecurityManagerProcessor only when
            // EnvironmentCheck.isDynamicCodeEvolutionVm() is false and the Java version is below
            // 24. Example: on version 21 without that VM the redefinition runs, while on 24 it is
            // skipped.
            if (!EnvironmentCheck.isDynamicCodeEvolutionVm() && EnvironmentUtil.getJavaVersion() < 24) {
                 reprocessClass(System.class, new SecurityManagerProcessor());
            }

            // Set after the transformer is added and the optional System redefinition is done, and
            // before the after-main callback is registered.
            VmBooted.booted = true;

            IntegrationFactory.getInstance().addAfterMainCallback(new ExitAfterMainCallback(bootstrapRun));

        } else {
            // When RebelFlags asks for a triggered reload, ReloadState.afterReload() runs before
            // any transformer of this path is added.
            if (RebelFlags.isTriggerReload()) {
                ReloadState.afterReload();
            }

            JRebelClassFileTransformer crl = new JRebelClassFileTransformer();
            // The orchestrator receives the transformer before it is registered with the
            // Instrumentation.
            AgentOrchestrator.setClassTransformer(crl);
            // Registered as retransform-capable, so this transformer is also called when classes
            // are retransformed.
            instrumentation.addTransformer(crl, true);
            // setNativeMethodPrefix accepts only a transformer already registered with this
            // Instrumentation, and it throws if the VM does not support native method prefixes.
            // The call must therefore stay after addTransformer. The prefix is applied to native
            // methods this transformer renames.
            instrumentation.setNativeMethodPrefix(crl, "_jr$jni$");

            // Hands the Instrumentation to InstrumentationHolder once the main transformer and its
            // prefix are in place.
            InstrumentationHolder.setInstrumentation(instrumentation);

            StartupTracker.record("fastpath start");

            // A second retransform-capable transformer is added only when RebelFlags enables class
            // redefinition. Fast paths are prepared only when ReloadState.beforeReload() also
            // returns true.
            if (RebelFlags.isRedefineClass()) {
                ClassRetransformer crt = new ClassRetransformer();
                instrumentation.addTransformer(crt, true);
                AgentOrchestrator.setClassReTransformer(crt);
                if (ReloadState.beforeReload()) {
                	ClassRetransformer.prepareFastPaths();
                }
            }
            StartupTracker.record("fastpath done");
            // On the hooked path the guard is released here, after the fast-path step and before
            // the system class loader check.
            guard.release();

            CustomLoaderRegistrar.checkAndRegisterCustomClassLoader(ClassLoader.getSystemClassLoader());

            // The shutdown hook is registered only when warn logging is enabled, and
            // reportMissingClasses() reports through warn calls. The hook runs it on a thread
            // named rebel-missed-classes as the VM shuts down.
            if (LoggerFactory.getInstance().isWarnEnabled()) {
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportMissingClasses();
                    }
                }, "rebel-missed-classes"));
            }

            // Works on a snapshot of the classes loaded at this moment; classes loaded later are
            // not in the array.
            ClassUtil.markFinalClasses(instrumentation.getAllLoadedClasses());

            // Change detection and module reloading start only after the transformers are
            // registered and final classes are marked.
            ClassChangeDetector.startDetector();
            JpmsModuleReloader.init();

            AgentOrchestrator.markJRebelInitalized();

            // As on the unhooked path, booted is set once the transformers are in place; class
            // loader registration (ClassLoaderRegistry) waits for it.
            VmBooted.booted = true;
            ClassLoaderInitializer.start(false);

            // The gate is notified last, after class loader setup has started and startup is
            // otherwise complete.
            JmxAgentGate.rebelAgentStarted();
            StartupTracker.record("premain done");
        }
    }


    /**
     * Reads the current bytes of clazz and runs them through the processor with the class's own
     * loader, which is null for bootstrap classes such as System. It then redefines the class with
     * the result. Any Exception is logged with the class and processor names and leaves the old
     * definition in place. Errors raised by the redefinition are not caught here.
     */
    private static void reprocessClass(Class<?> clazz, ClassBytecodeProcessor classBytecodeProcessor) {
        try {
            byte[] bytes = BootstrapBuilder.readClassBytes(clazz);
            bytes = classBytecodeProcessor.process(clazz.getClassLoader(), clazz.getName(), bytes);
            ClassDefinition classDefinition = new ClassDefinition(clazz, bytes);
            RebelAgent.instrumentation.redefineClasses(classDefinition);
        } catch (Exception e) {
            Logger2.getLogger("Startup").error(
                "ReTransforming '" + clazz.getName() + "' with '" + classBytecodeProcessor.getClass().getName() + "' failed with : " + e.getMessage(), e);
        }
    }

    /**
     * Touches the bootstrap class path early; any failure is ignored.
     */
    private static void warmUpBootClassPath() {
        // sun.misc.Launcher exists only on VMs without the module system. Elsewhere Class.forName
        // throws, and catching Throwable absorbs that along with reflective failures.
        try {
            Class.forName("sun.misc.Launcher").getMethod("getBootstrapClassPath").invoke(null);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns a value fixed in premain, which reads false before premain has run.
     */
    public static boolean isThreadHooked() {
        return threadHooked;
    }

    public static boolean isRebelInstrumented() {
        return rebelInstrumented;
    }

    /**
     * Loads the class through the system class loader without running its static initializer and
     * without touching its members. Every failure is swallowed, so a name this VM lacks, such as
     * sun.misc.BASE64Decoder on a module-system VM, is simply skipped.
     */
    public static void preloadClass(final String klass) {
        loadClassWithMembers(klass, false, false);
    }

    /**
     * getDeclaredFields and getDeclaredMethods make the VM build the class's reflective data and
     * load the types its members name. A missing type then throws here and is swallowed, like a
     * missing class.
     */
    private static void loadClassWithMembers(final String klass, boolean fieldLoading, boolean methodLoading) {
        try {
            Class clazz = Class.forName(klass, false, ClassLoader.getSystemClassLoader());
            if (fieldLoading) {
                clazz.getDeclaredFields();
            }
            if (methodLoading) {
                clazz.getDeclaredMethods();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Unlike preloadClass, this passes true so the static initializer runs. An
     * ExceptionInInitializerError from that initializer is swallowed along with every other
     * failure.
     */
    private static void initClass(final String klass) {
        try {
            Class.forName(klass, true, ClassLoader.getSystemClassLoader());
        } catch (Throwable ignore) {
        }
    }

    /**
     * Preloads JDK, library and agent classes up front. The method is looked up by its name "preInit" below.
     */
    @RuntimeMarker
    private static void preInit() {
        // Only Exception is caught here, so an Error thrown directly in this body leaves preInit(). Any
        // caught exception ends preloading at the point where it occurred. Steps that must not cut
        // the sequence short have their own inner try.
        try {
            // preloadCollections() has its own catch, so a failure inside it does not stop the
            // rest of preInit().
            preloadCollections();

            // Formats the current time with a fixed pattern and English locale, which loads and
            // runs the date formatting classes; the string is discarded.
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());

            Locale.forLanguageTag("en");

            Security.getProviders();

            // Builds a policy from a resource inside the agent jar, named through a jar URI. Any
            // failure, such as a missing resource or an unsupported policy type, is ignored so
            // preloading continues.
            try {
            	Policy.getInstance("JavaPolicy", new URIParameter(new URI("jar:" + ClassPathUtil.getRebelJarPath().toURI() +
            			"!/com/talnolio/jr.temp.policy")));
            } catch (Throwable ignored) {
            }

            new NoOpURLConnection(null).getPermission();

            // Inside SecurityController.doWithoutSecurityManager, starts a named thread and lists
            // Object's public methods. The thread is started but never joined.
            SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Object>) () -> {
                (new NoOpThread("rebel-load-thread")).start();
                Object.class.getMethods();
                return null;
            });

            // These three logging properties are cleared during the warm-up and set back before
            // the ConsoleHandler below.
            final String logManager = System.clearProperty("java.util.logging.manager");
            // clearProperty returns the old value, or null if there was none, and these values are
            // what restoreProperty writes back later. A step added before the restore must not
            // throw, because the outer catch would skip the restore and leave the properties
            // cleared.
            final String logConfigClass = System.clearProperty("java.util.logging.config.class");
            final String logConfigFile = System.clearProperty("java.util.logging.config.file");

            // Each class literal loads the named class without running its initializer.
            // getClassLoader() only gives the expression a use, and it returns null for bootstrap
            // classes.
            Package.class.getClassLoader();
            ObjectInputStream.class.getClassLoader();
            DataInputStream.class.getClassLoader();
            DataOutputStream.class.getClassLoader();
            Collator.class.getClassLoader();
            Collections.emptySet().iterator();

            EventObject.class.getClassLoader();
            AbstractExecutorService.class.getClassLoader();
            ConcurrentLinkedQueue.class.getClassLoader();
            CountDownLatch.class.getClassLoader();
            Semaphore.class.getClassLoader();
            AtomicIntegerArray.class.getClassLoader();
            AtomicBoolean.class.getClassLoader();
            LongAccumulator.class.getClassLoader();
            LockSupport.class.getClassLoader();
            ReentrantReadWriteLock.class.getClassLoader();
            Formatter.class.getClassLoader();
            URI.class.getClassLoader();
            RandomAccessFile.class.getClassLoader();
            // Creating these collections and asking for iterators also loads and initializes their
            // iterator implementation classes.
            new LinkedList().listIterator();
            new ConcurrentSkipListSet().iterator();
            CompositeType.class.getClassLoader();
            ClosedByInterruptException.class.getClassLoader();

            Character.class.getClassLoader();
            Boolean.class.getClassLoader();
            Byte.class.getClassLoader();
            Short.class.getClassLoader();
            Integer.class.getClassLoader();
            Long.class.getClassLoader();
            Float.class.getClassLoader();
            Double.class.getClassLoader();
            Void.class.getClassLoader();
            // Integer.valueOf initializes Integer together with its cache of small values.
            Integer.valueOf(1);
            TimerTask.class.getClassLoader();
            Timer.class.getClassLoader();
            RebelAgent.preloadClass("java.util.TimerThread");
            // Enum itself is not an enum type, so getEnumConstants returns null here; the call
            // only runs through the enum constant lookup code.
            Enum.class.getEnumConstants();
            PrimitiveType.valueOf("B");
            Field.class.getClassLoader();
            Method.class.getClassLoader();
            Proxy.class.getClassLoader();
            Array.class.getClassLoader();
            // Compiles a pattern and runs a replacement so the matcher and replacement code is
            // loaded; the resulting string is discarded.
            Pattern.compile("World").matcher("Hello World").replaceAll("Javeleon");

            // This pattern is only compiled and is never used afterwards.
            Pattern.compile("\\$\\{((\\'[^\\\"]*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");
            // Reads the annotations of this method through reflection
            RebelAgent.class.getDeclaredMethod("preInit").getDeclaredAnnotations();

            // Parses a small document with both the DOM and the SAX parser
            try {
                // The document declares an inline DTD, so both parsers also run their DTD handling
                // on these bytes.
                ByteArrayInputStream stream = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE hello [    <!ELEMENT hello (#PCDATA)>]><hello>world</hello>".getBytes());

                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = docBuilder.parse(stream);
                doc.getDocumentElement().normalize();
                doc.getDocumentElement().getElementsByTagName("hello");
                doc.getDocumentElement().getAttributes().getNamedItem("hello");

                // ByteArrayInputStream.reset() returns to the mark, which is the start of the
                // buffer when mark() was never called, so the SAX parser reads the same document
                // again.
                stream.reset();
                // Namespace awareness is switched on for the SAX pass only; the DOM factory keeps
                // its defaults. Failures of either parser are swallowed by the catch below.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(stream, new DefaultHandler());
            } catch (Throwable ignored) {
            }

            // Loads the agent's own public API and bundled classes from the agent jar
            File rebelJarPath = ClassPathUtil.getRebelJarPath();
            // Reads the agent jar as a zip and preloads only .class entries under the two package
            // prefixes. An I/O error here ends preInit() through the outer catch.
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(rebelJarPath)))) {
                // Try-with-resources closes the zip stream, and with it the file, whether the loop
                // ends normally or through an exception.
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Example: the entry org/zeroturnaround/javarebel/Foo$Bar.class loses its last
                    // 6 characters, the .class suffix, and becomes
                    // org.zeroturnaround.javarebel.Foo$Bar. Nested classes are included; directory
                    // entries and non-class files are not.
                    if (name.endsWith(".class") && (name.startsWith("org/zeroturnaround/javarebel/") || name.startsWith("org/zeroturnaround/bundled/"))) {
                        preloadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            }

            com.talnolio.jrebelbase.IdentityUtil.class.getClassLoader();
            ClassMeta.forClass(RebelAgent.class).getReloadInfo();

            VmAccess.isReloaded(RebelAgent.class);

            // These agent set-up calls run only after the agent's own classes have been preloaded
            // from the jar.
            InstanceFactory.init();
            UnsafeHelper.initialize();

            ClassChangeDetector.initialize();

            preloadClass("java.lang.invoke.MethodHandles");

            // Each of the two suffixes is combined with nine element types, giving 18 names such
            // as java.lang.invoke.VarHandleInts$FieldInstanceReadOnly. Any name this VM lacks is
            // skipped by preloadClass.
            for (String suffix : new String[]{"$FieldInstanceReadOnly", "$FieldInstanceReadWrite"}) {
                preloadClass("java.lang.invoke.VarHandleBooleans" + suffix);
                preloadClass("java.lang.invoke.VarHandleBytes" + suffix);
                preloadClass("java.lang.invoke.VarHandleShorts" + suffix);
                preloadClass("java.lang.invoke.VarHandleChars" + suffix);
                preloadClass("java.lang.invoke.VarHandleInts" + suffix);
                preloadClass("java.lang.invoke.VarHandleLongs" + suffix);
                preloadClass("java.lang.invoke.VarHandleFloats" + suffix);
                preloadClass("java.lang.invoke.VarHandleDoubles" + suffix);
                preloadClass("java.lang.invoke.VarHandleReferences" + suffix);
            }

            // A second family of field access classes under another name. On a VM without them,
            // each call does nothing.
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpObject");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpByte");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpChar");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpDouble");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpFloat");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpInt");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpLong");
            preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpBoolean");

            preloadClass("java.util.Properties$LineReader");

            preloadClass("java.net.Proxy");
            preloadClass("java.net.InetSocketAddress");
            preloadClass("java.net.InetAddress");
            preloadClass("java.net.InetAddress$Cache");
            preloadClass("java.net.InetAddress$CacheEntry");
            preloadClass("java.net.InetAddress$Cache$Type");

            preloadClass("java.math.SignedMutableBigInteger");
            preloadClass("java.math.BigInteger");

            // Both package locations are listed, so whichever one this VM has gets loaded and the
            // other fails quietly.
            preloadClass("jdk.proxy.ProxyGenerator");
            preloadClass("sun.misc.ProxyGenerator");

            preloadClass("sun.misc.BASE64Decoder");

            preloadClass("sun.net.ProgressMonitor");
            preloadClass("java.io.FileWriter");
            preloadClass("java.io.StreamTokenizer");
            preloadClass("java.nio.file.SimpleFileVisitor");
            preloadClass("java.awt.datatransfer.Clipboard");
            preloadClass("java.lang.ClassLoader$1");
            preloadClass("java.util.logging.Logger");
            preloadClass("java.util.JumboEnumSet");
            preloadClass("java.io.ObjectStreamClass$FieldReflector");
            preloadClass("java.util.TaskQueue");
            preloadClass("java.util.BitSet");
            preloadClass("sun.nio.ch.SharedFileLockTable");

            preloadClass("sun.awt.MostRecentKeyValue");


            preloadClass("java.util.concurrent.locks.LockSupport");
            preloadClass("java.util.stream.SliceOps");

            preloadClass("sun.net.www.http.HttpClient");
            preloadClass("sun.net.www.http.KeepAliveStream");

            // Xerces
            loadClassWithMembers("org.apache.xerces.impl.xs.XMLSchemaValidator", true, true);
            preloadClass("org.apache.xerces.impl.dtd.models.CMNode");
            preloadClass("org.apache.xerces.impl.dtd.XMLContentSpec");
            // Like the first entry of this group, these are loaded with their fields and methods
            // so the types in their signatures are loaded too. The rest of the group is loaded by
            // name only.
            loadClassWithMembers("org.apache.xerces.jaxp.SAXParserImpl", true, true);
            loadClassWithMembers("org.apache.xerces.jaxp.DocumentBuilderImpl", true, true);
            loadClassWithMembers("org.apache.xerces.parsers.AbstractSAXParser", true, true);
            preloadClass("org.apache.xerces.dom.DeferredAttrImpl");
            preloadClass("org.apache.xerces.dom.CoreDocumentImpl");
            preloadClass("org.apache.xerces.dom.AttributeMap");
            preloadClass("org.apache.xerces.impl.XMLEntityManager");
            preloadClass("org.apache.xerces.impl.XMLEntityManager$EncodingInfo");
            preloadClass("org.apache.xerces.impl.XMLEntityManager$ScannedEntity");
            preloadClass("org.apache.xerces.util.ParserConfigurationSettings");

            // IBM classes
            preloadClass("com.ibm.rmi.io.FastPathForCollocated");
            preloadClass("com.ibm.security.pkcsutil.PKCSDerObject");
            preloadClass("com.ibm.crypto.provider.GenericPrimeField");

            preloadClass("javax.management.MBeanServerBuilder");
            preloadClass("jdk.internal.org.objectweb.asm.FieldWriter");
            preloadClass("jdk.internal.loader.Loader");

            // Class literals that load two agent reflection helpers without initializing them.
            ReflectionHelper.class.getClassLoader();
            BaseFieldAccessor.class.getClassLoader();

            preloadClass("sun.reflect.DelegatingMethodAccessorImpl");
            preloadClass("sun.reflect.annotation.AnnotationInvocationHandler");

            preloadClass("java.net.ServerSocket");
            preloadClass("jdk.internal.org.objectweb.asm.Attribute");
            preloadClass("jdk.internal.org.objectweb.asm.Edge");
            preloadClass("jdk.internal.org.objectweb.asm.Handler");

            HttpURLConnection.class.getClassLoader();

            Socket.class.getClassLoader();
            DatagramSocket.class.getClassLoader();
            IDN.toASCII("");
            preloadClass("java.net.AbstractPlainSocketImpl");

            // A long run of crypto, TLS, parser and security utility classes, loaded but not
            // initialized. Many are internal and differ between VM versions, so absent ones are
            // skipped.
            preloadClass("com.sun.crypto.provider.CipherCore");
            preloadClass("com.sun.crypto.provider.CounterMode");
            preloadClass("com.sun.crypto.provider.GaloisCounterMode");
            preloadClass("com.sun.org.apache.xerces.internal.dom.AttrImpl");
            preloadClass("com.sun.org.apache.xerces.internal.dom.LCount");
            preloadClass("java.text.ParsePosition");
            preloadClass("sun.security.jca.GetInstance$Instance");
            preloadClass("sun.security.jca.ServiceId");
            preloadClass("sun.security.ssl.Alert");
            preloadClass("sun.security.ssl.Authenticator");
            preloadClass("sun.security.ssl.CipherSuite");
            preloadClass("sun.security.ssl.ContentType");
            preloadClass("sun.security.ssl.HandshakeContext");
            preloadClass("sun.security.ssl.InputRecord");
            preloadClass("sun.security.ssl.NamedGroup");
            preloadClass("sun.security.ssl.OutputRecord");
            preloadClass("sun.security.ssl.Plaintext");
            preloadClass("sun.security.ssl.ProtocolVersion");
            preloadClass("sun.security.ssl.RandomCookie");
            preloadClass("sun.security.ssl.SSLCipher");
            preloadClass("sun.security.ssl.SSLContextImpl");
            preloadClass("sun.security.ssl.SSLHandshake");
            preloadClass("sun.security.ssl.SSLSessionImpl");
            preloadClass("sun.security.ssl.SSLSocketImpl");
            preloadClass("sun.security.ssl.SSLTransport");
            preloadClass("sun.security.ssl.TransportContext");
            preloadClass("sun.security.ssl.ClientHandshakeContext");
            preloadClass("sun.security.ssl.ServerHandshakeContext");
            preloadClass("sun.security.ssl.X509Authentication");
            preloadClass("sun.security.ssl.SSLEngineImpl");
            preloadClass("sun.security.ssl.Ciphertext");
            preloadClass("sun.nio.ch.IOVecWrapper");
            preloadClass("sun.security.util.DerInputStream");
            preloadClass("sun.security.util.DerValue");
            preloadClass("sun.security.util.DisabledAlgorithmConstraints");
            preloadClass("sun.security.util.math.intpoly.IntegerPolynomial");
            preloadClass("sun.security.pkcs11.wrapper.CK_ATTRIBUTE");
            preloadClass("sun.security.provider.SHA5");
            preloadClass("sun.security.ec.SunEC");
            preloadClass("sun.security.ec.ECOperations");

            // Comma-separated list of further classes to preload
            String extraClasses = PluginConfig.getSetting("rebel.preload.classes.extra");
            if (extraClasses != null) {
                // Example: the setting a.B, ,c.D splits into three parts. a.B and c.D are trimmed,
                // printed to standard output and preloaded, while the blank middle part is
                // skipped. A null setting skips the whole block.
                String[] parts = extraClasses.split(",");
                for (String part : parts) {
                    String className = part.trim();
                    if (!className.isEmpty()) {
                        System.out.println("Preloading extra class: " + className);
                        preloadClass(className);
                    }
                }
            }

            preloadClass("jdk.vm.ci.code.TargetDescription");
            preloadClass("jdk.vm.ci.hotspot.HotSpotVMConfig");
            preloadClass("jdk.vm.ci.hotspot.HotSpotVMConfigStore");
            preloadClass("jdk.vm.ci.hotspot.VMField");
            preloadClass("jdk.vm.ci.hotspot.VMFlag");

            // Groovy
            preloadClass("org.codehaus.groovy.runtime.callsite.PogoMetaMethodSite");
            preloadClass("org.codehaus.groovy.runtime.callsite.PojoMetaMethodSite");
            preloadClass("org.codehaus.groovy.runtime.callsite.StaticMetaMethodSite");
            preloadClass("org.codehaus.groovy.runtime.callsite.CallSite");
            preloadClass("org.codehaus.groovy.runtime.callsite.CallSiteArray");

            preloadClass("groovy.lang.MetaMethod");
            preloadClass("groovy.lang.MetaClassImpl");

            // Draws one value so the random generator and its provider finish their setup now; the
            // value is discarded.
            new SecureRandom().nextDouble();

            // Only non-null old values are written back, so a property that was unset before
            // preInit() stays unset.
            restoreProperty("java.util.logging.manager", logManager);
            restoreProperty("java.util.logging.config.class", logConfigClass);
            restoreProperty("java.util.logging.config.file", logConfigFile);

            try {
                // Created after the restore, so the handler is built under the original logging
                // properties. It is closed at once, and any failure is ignored.
                new ConsoleHandler().close();
            } catch (Throwable ignore) {
            }

            try {
                // Opening and closing a selector loads the platform selector classes. An
                // IOException is ignored, but other exceptions reach the outer catch.
                Selector.open().close();
            } catch (IOException ignore) {
            }

            // For this class the resource path is /com/talnolio/javarebel/RebelAgent.class. The
            // stream is only opened and closed, and a null result skips the close.
            InputStream stream = RebelAgent.class.getResourceAsStream("/" + RebelAgent.class.getName().replace('.', '/') + ".class");
            if (stream != null) {
                stream.close();
            }

            try {
                // Any Exception from the temp file check, including a failure to create the file,
                // is ignored here.
                checkTempFileLocking();
            } catch (Exception ignore) {
            }

            (new Exception()).printStackTrace(new PrintWriter(new StringWriter()));
            (new Exception()).printStackTrace(new PrintStream(new ByteArrayOutputStream()));

            // The pool is shut down right after the task is submitted. The task may still finish,
            // but nothing here waits for it.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new EmptyRunnable());
            executorService.shutdown();

            ManagementFactory.getGarbageCollectorMXBeans();
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace.
            Logger2.getLogger("Startup").error("JRebel PreInit failure: {}", new Object[] {e.getMessage()});
        }
    }

    /**
     * A null value means the property was not set before it was cleared, so it is left unset
     * rather than written.
     */
    private static void restoreProperty(String key, String value) {
        if (value != null) {
            System.setProperty(key, value);
        }
    }

    /**
     * Creates a temp file with prefix _jr_ and the default suffix, locks it exclusively through
     * its channel, then writes and flushes one byte. Failures after creation are swallowed; only a
     * failure to create the file reaches the caller. Closing the stream also releases the lock.
     */
    private static void checkTempFileLocking() throws IOException {
        File tempFile = File.createTempFile("_jr_", null);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            fos.getChannel().lock();
            fos.write('(');
            fos.flush();
        } catch (Exception ignore) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
            // If the file cannot be deleted now, it is scheduled for deletion when the VM exits.
            if (!tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Warms up collection, executor, buffer, invoke and some agent helper classes. It runs alone
     * on the hooked path and as the first step of preInit() on the unhooked path.
     */
    private static void preloadCollections() {
        try {
            new HashMap().entrySet().iterator();
            new IdentityHashMap().entrySet().iterator();

            new LinkedHashMap().entrySet().iterator();
            new LinkedHashMap().keySet().iterator();
            // A put with boxed Integer keys goes through TreeMap's key comparison, which an empty
            // map never reaches.
            new TreeMap().put(1, 1);
            new TreeMap().entrySet().iterator();

            new Vector().elements();
            new ArrayList<>().iterator();
            // subList(0, 0) is valid on an empty list and returns an empty view whose iterator
            // class is then loaded.
            new ArrayList<>().subList(0, 0).iterator();

            Arrays.asList(new Object(), new Object()).subList(0, 0);
            // One core thread. The task is submitted and the executor shut down without waiting,
            // so this method does not block on it.
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            scheduledThreadPoolExecutor.execute(new EmptyTask());
            scheduledThreadPoolExecutor.shutdown();


            // The wrapped map gets one entry before its three views are iterated, so the iterators
            // walk a non-empty map.
            Map wrapper = CollectionUtil.synchronizedMap(new WeakIdentityHashMap());
            wrapper.put(1, 1);
            wrapper.values().iterator();
            wrapper.keySet().iterator();
            wrapper.entrySet().iterator();

            // Collections.newSetFromMap rejects a non-empty map with IllegalArgumentException. The
            // map passed here must stay empty, or the rest of this method is skipped.
            Collections.newSetFromMap(Collections.emptyMap());
            Collections.unmodifiableList(new ArrayCollection()).iterator();

            // A one-byte direct buffer is enough to load the direct buffer classes.
            ByteBuffer.allocateDirect(1);
            CharArrayWriter.class.getClassLoader();
            ClosedByInterruptException.class.getClassLoader();

            // The class literal loads MessageDigest; getName() only uses the result.
            MessageDigest.class.getName();

            preloadClass("java.lang.invoke.InnerClassLambdaMetafactory");
            preloadClass("java.lang.invoke.MethodType");
            preloadClass("java.lang.invoke.MethodTypeForm");
            preloadClass("java.lang.invoke.MethodTypeHelper");

            preloadClass("java.lang.ClassValue");


            preloadClass("sun.instrument.InstrumentationImpl");

            preloadClass("sun.instrument.TransformerManager");

            preloadClass("sun.nio.ch.Util$BufferCache");
            preloadClass("sun.nio.ch.SelectionKeyImpl");
            preloadClass("java.util.concurrent.ThreadLocalRandom");
            preloadClass("java.security.PermissionsEnumerator");

            preloadClass("sun.misc.VMSupport");

            preloadClass("org.graalvm.compiler.nodes.NamedLocationIdentity");
            preloadClass("org.graalvm.word.LocationIdentity");
            preloadClass("org.graalvm.compiler.hotspot.replacements.HotSpotReplacementsUtil$HotSpotOptimizingLocationIdentity");
            preloadClass("org.graalvm.compiler.hotspot.HotSpotForeignCallLinkageImpl");

            // Runs the static initializers of the extended socket option classes only when
            // EnvironmentCheck reports JVMCI enabled or the Java version is 12 to 16. Example:
            // version 15 qualifies, while 11 and 17 qualify only with JVMCI on.
            if (EnvironmentCheck.isJvmCiEnabled() || (EnvironmentUtil.getJavaVersion() > 11 && EnvironmentUtil.getJavaVersion() < 17)) {
                initClass("sun.net.ext.ExtendedSocketOptions");
                initClass("jdk.net.ExtendedSocketOptions");
                initClass("jdk.net.Sockets");
            }

            // The results of these agent helper calls are discarded; the calls only have to
            // complete before startup goes on.
            ClassUtil.isInnerClassName("Hello$1World");
            ClassSetHolder.OBJECT_NAME.toString();
            ClassIdentityFilter.class.getClassLoader();

            ArrayForwarder.init();
            com.talnolio.reload.ClassCache.getInstance();

            ConfigurationFactory.getInstance();

            TransformingState.isActive();
            NameUtil.isExcludedName("");
        } catch (Exception e) {
            // As in preInit(), an exception stops the remaining steps and only its message is logged.
            Logger2.getLogger("Startup").error("JRebel PreInit failure: {}", new Object[] {e.getMessage()});
        }
    }

    /**
     * Runs from the shutdown hook added in init(). Each loaded class not matched by a skip rule is
     * checked. A final class with no reload module, or a class whose loader registration is
     * destroyed, is warned about as topmost and not instrumented. Any other class must declare a
     * constructor taking VersionedBase; if it lacks one, a warning gives its module and final
     * flag.
     */
    private static void reportMissingClasses() {
        Logger2 logger = Logger2.getLogger("Startup");
        Class[] classes = instrumentation.getAllLoadedClasses();
        logger.info("Checking " + classes.length + " classes");
        int count = 0;
        // Skipped: null entries, Object, interfaces, arrays and primitives, lambda classes, boot
        // path classes, excluded or ignored names, classes of delegating loaders, anything built
        // on VersionedBase, and agent classes loaded by the bootstrap loader.
        for (Class c : classes) {
            if (c == null || c == Object.class || c.isInterface() || c.isArray() || c.isPrimitive()
                    || c.getName().startsWith("sun.reflect.")
                    || c.getName().startsWith("com.sun.tools.") || c.getName().startsWith("java.lang.invoke.MethodTypeForm")
                    || c.getName().startsWith("java.lang.invoke.MethodType") || c.getName().startsWith("java.lang.invoke.MemberName")
                    || (c.getClassLoader() == null && (c.getName().startsWith("com.talnolio.") || c.getName().startsWith("org.zeroturnaround.javarebel.integration.util")))
                    || BootstrapPath.isBootClass(c.getName().replace('.', '/'))
                    || NameUtil.isExcludedName(c.getName())
                    || NameUtil.isIgnoredName(c.getName())
                    || c.getName().contains("$$Lambda")
                    || (c.getSuperclass() == VersionedBase.class)
                    || DelegatingLoaderFilter.isDelegating(c.getClassLoader())
                    || VersionedBase.class.isAssignableFrom(c)) {
                continue;
            }
            try {
                // Looked up per class loader. A null result leaves only the module and final test
                // to decide the first branch.
                ClassLoaderRegistration clr = ClassLoaderRegistry.getRuntime(c.getClassLoader());
                // Example: a final class for which ReloadSupport returns no module takes the first
                // branch and is warned about without the constructor lookup.
                if ((ReloadSupport.getModule(c) == null && Modifier.isFinal(c.getModifiers())) || (clr != null && clr.isDestroyed())) {
                    logger.warn("topmost class in hierarchy is not instrumented " + c + " loaded with: " + c.getClassLoader());
                } else {
                    c.getDeclaredConstructor(VersionedBase.class);
                }
                // Reached only when the try body completes, that is after the first warning or
                // when the constructor is found. NoSuchMethodException and any other Throwable
                // leave count unchanged, and other Throwables are dropped without logging.
                count++;
            } catch (NoSuchMethodException e) {
                logger.warn("not instrumented " + c + " loaded with: " + c.getClassLoader() + " RM: " + ReloadSupport.getModule(c) + " Final: " + Modifier.isFinal(c.getModifiers()));
            } catch (Throwable t) {
            }
        }

        logger.info("Found " + count + " missing classes in hindsight");
    }

    /**
     * Class.getModule exists only where the module system is present, so finding it by reflection
     * is the test; a missing method gives false.
     */
    private static boolean hasGetModule() {
        try {
            Class.class.getMethod("getModule");
            return true;
        } catch (NoSuchMethodException e) {
            // no module system
        }
        return false;
    }

    /**
     * Package-level access to the same value that isThreadHooked() returns.
     */
    static boolean isThreadHookedFlag() {
        return threadHooked;
    }
}
