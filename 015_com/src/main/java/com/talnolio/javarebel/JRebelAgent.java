/*
 * Entry point of the Java agent. premain stores the Instrumentation in a static field, which the
 * audit thread and the after-main callback also read. It ignores a second agent start and then
 * either calls initialize straight away or leaves it for deferredInitHook. initialize runs at most
 * once. It warms up core JDK and agent classes, then takes one of two branches. The first adds a
 * bootstrap transformer, redefines System and registers an after-main exit callback. The second
 * installs native-prefix and optional retransforming transformers, registers the system loader,
 * adds the audit hook and starts reloading.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.ObjectIdentity;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ArrayFacade;
import com.talnolio.jrebelbase.facade.ReloadAwareReflection;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.MethodHandleSupport;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.jrebelbase.reorder.AgentBootstrap;
import com.talnolio.reload.ClassCacheManager;
import com.talnolio.reload.InstanceFactory;
import com.talnolio.reload.InstrumentationInstaller;
import com.talnolio.reload.Jdk9Support;
import com.talnolio.reload.ReloadInitializer;
import com.talnolio.reload.ReloadManager;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Selector;
import java.security.Policy;
import java.security.SecureRandom;
import java.security.Security;
import java.security.URIParameter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.management.openmbean.CompositeType;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Java agent core: sets up instrumentation and preloads classes during startup.
 */
public class JRebelAgent {
    public static final boolean featureFlagA = true;
    public static final boolean featureFlagB = true;
    public static final boolean featureFlagC = true;
    public static final boolean featureFlagD = true;
    public static final boolean featureFlagE = true;
    public static final boolean featureFlagF = true;
    public static final boolean featureFlagG = true;
    public static final boolean featureFlagH = true;

    /**
     * Set by the first premain call; any later premain only prints a warning.
     */
    private static boolean agentStarted = false;

    /**
     * Makes initialize return at once after its first call, whether premain or deferredInitHook
     * made it.
     */
    private static boolean initialized = false;

    /**
     * Assigned in premain. AfterMainExitCallback and InstrumentationAuditThread read it directly,
     * so premain must run before either of them.
     */
    static Instrumentation instrumentation;

    /**
     * Set in premain. initialize uses this flag, not the actual timing, to choose between its two
     * branches.
     */
    private static boolean deferredInit;

    /**
     * In initialize, a null or empty value is replaced by the rebel.agent.args system property.
     */
    static private String agentArgs = null;

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        StartupTimer.mark("premain called");
        // This runs first so the boot class path is touched before any logger or transformer work
        // starts.
        loadBootstrapClasspath();
        RebelLogger logger = RebelLogger.getInstance("Startup");

        JRebelAgent.instrumentation = instrumentation;
        JRebelAgent.agentArgs = agentArgs;

        // Several -javaagent entries for the same jar call premain repeatedly. Every call after
        // the first prints a warning and returns without initializing again.
        if (agentStarted) {
            logger.warnEcho("");
            logger.warnEcho("You have multiple '" + RebelUtil.getRebelJarPath() + "'s as -javaagent in your server startup script");
            logger.warnEcho("");
            return;
        }

        agentStarted = true;

        // When the system class loader is that particular launcher class, RebelUtil resets it
        // before any further setup.
        if ("com.oracle.classloader.weblogic.LaunchClassLoader".equals(RebelUtil.getSystemClassLoader().getClass().getName())) {
            RebelUtil.resetSystemClassLoader();
        }

        // The deferred branch of initialize calls AgentBootstrap.finishInit at its end.
        AgentBootstrap.blockInit();

        final Class threadSuperclass = Thread.class.getSuperclass();
        // The flag is true when Thread's superclass has already been rewritten to VersionedObject.
        // If canDeferInit then fails, initialize runs at once but still takes its deferred branch,
        // because it tests only this flag.
        deferredInit = threadSuperclass.equals(VersionedObject.class);
        if (deferredInit && canDeferInit()) {
            logger.info("Using deferred init");
        } else {
            initialize();
        }
    }

    /**
     * Hook for running the postponed initialize. If initialize already ran, the initialized flag
     * makes this call do nothing.
     */
    public static void deferredInitHook() {
        initialize();
    }

    /**
     * Returns true only when all of these hold: the Instrumentation implementation class lives
     * under com.talnolio, the sun.java.command property is set, ReloadSettings reports a launcher
     * run, and sun.launcher.LauncherHelper can be loaded. If any of them fails, premain
     * initializes immediately.
     */
    private static boolean canDeferInit() {
        if (!instrumentation.getClass().getName().startsWith("com.talnolio")) {
            return false;
        }
        if (System.getProperty("sun.java.command") == null) {
            return false;
        }
        if (ReloadSettings.isLauncherRun()) {
            try {
                Class.forName("sun.launcher.LauncherHelper");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by premain and deferredInitHook. Configuration and warm-up come first; then the
     * deferredInit flag picks which transformers are installed.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RebelLogger logger = RebelLogger.getInstance("Startup");

        AgentStateHelper.resetState();
        ReloadAwareReflection.honourAccessible = FeatureFlags.isHonourSetAccessibleFalse();

        // Both null and the empty string fall back to the property. If the property is also unset,
        // ClassDumper.configure receives null.
        if (agentArgs == null || "".equals(agentArgs)) {
            agentArgs = System.getProperty("rebel.agent.args");
        }
        ClassDumper.getInstance().configure(agentArgs);
        StartupTimer.mark("preinit start");
        // The immediate path runs the full preInit, which already includes preloadCollections(). The
        // deferred path runs only preloadCollections().
        if (!deferredInit) {
            preInit();
        } else {
            preloadCollections();
        }
        StartupTimer.mark("preinit done");

        // Natives are registered and method-handle support is touched after warm-up, but before
        // the Java version check below.
        NativeBootstrap.registerNatives();

        MethodHandleSupport.noop();

        // On Java older than 6, the method prints the warnings, waits about two seconds so the
        // user can read them, and returns without adding any transformer.
        if (RebelFlags.getJavaVersion() < 6) {
            logger.warnEcho("ERROR: JRebel Agent requires at least Java 6. If you want to use JRebel with Java versions prior to JDK 6, please try out the Legacy Agent");
            logger.warnEcho("Please visit http://java.com/ or http://java.sun.com/javase/downloads/ to get the latest version.");
            logger.warnEcho("JRebel has been disabled!");
            try { Thread.sleep(2000); } catch (Exception e) {}
            return;
        }
        logger.trace("Initializing instrumentation on Java {}: {}", RebelFlags.getJavaVersion(), agentArgs);
        final String acn = instrumentation.getClass().getName();
        // The hint is printed only when all of these hold: the Instrumentation implementation is
        // not the agent's own, the deferred branch is active, the architecture contains 86 or
        // amd64, and the normalized OS name contains windows, linux or mac os x. For example, arch
        // amd64 on linux prints it.
        if (!acn.startsWith("com.talnolio")) {
            final String osName = StringUtils.normalize(System.getProperty("os.name"));
            final String osArch = StringUtils.normalize(System.getProperty("os.arch"));
            if (deferredInit && osArch != null && osName != null &&
                (osArch.contains("86") || osArch.contains("amd64")) &&
                (osName.contains("windows") || osName.contains("linux") || osName.contains("mac os x"))) {
                logger.warnEcho("You are running JRebel using the -javaagent option on a system where -agentpath is supported.");
            }
        }

        if (!deferredInit) {
            // In a bootstrap run, stdout and stderr go to in-memory buffers and are never read. A
            // SecurityException leaves the original streams in place.
            boolean bootstrapRun = Boolean.getBoolean("rebel.griffin.bootstrap_run");
            if (bootstrapRun) {
                try {
                    System.setOut(new PrintStream(new ByteArrayOutputStream()));
                    System.setErr(new PrintStream(new ByteArrayOutputStream()));
                } catch (SecurityException se) {
                    // ignore it
                }
            }
            // The transformer is registered as not retransform-capable, so it sees classes only as
            // they are loaded or redefined.
            instrumentation.addTransformer(new BootstrapTransformer(), false);
            // System is already loaded at this point, so it has to be redefined with processed
            // bytes instead of being caught at load time.
            reprocessClass(System.class, new SystemProcessor());
            VmBooted.booted = true;
            // The callback gets bootstrapRun as its success flag, so after main returns the JVM
            // exits with status 0 for a bootstrap run and 1 otherwise.
            IntegrationFactory.getInstance().addAfterMainCallback(new AfterMainExitCallback(bootstrapRun));
            InstrumentationInstaller.install(instrumentation);
            return;
        } else {
            if (ReloadSettings.wasReloaded()) {
                ReloadState.afterReload();
            }
            final NativePrefixTransformer transformer = new NativePrefixTransformer();
            AgentBootstrap.setPostTransformer(transformer);
            instrumentation.addTransformer(transformer, false);

            // The prefix is tied to the transformer registered just above. With the prefix set,
            // native methods that this transformer renames can still be linked to their original
            // native implementations.
            instrumentation.setNativeMethodPrefix(transformer, "_jr$jni$");

            StartupTimer.mark("fastpath start");
            // Fast boot adds a second, retransform-capable transformer; retransformClasses relies
            // on it. The facades are reset only when ReloadState.beforeReload returns true.
            if (FeatureFlags.isFastBoot()) {
                final ClassFileTransformer rt = new JavaRebelRetransformer();
                instrumentation.addTransformer(rt, true);
                if (ReloadState.beforeReload()) {
                    JavaRebelRetransformer.resetFacades();
                }
            }
            StartupTimer.mark("fastpath done");
            AgentStateHelper.finishFastPath();
            ReloadManager.checkAndRegisterCustomClassLoader(ClassLoader.getSystemClassLoader());
            if (LoggerFactory.getInstance().isEnabled()) {
                // The audit thread is registered only when logging is enabled, and it runs only
                // when the JVM shuts down.
                Runtime.getRuntime().addShutdownHook(new InstrumentationAuditThread(logger));
            }

            // This passes a snapshot of the classes loaded at this moment. Classes loaded later
            // are not part of it.
            ClassNames.registerFinalClasses(instrumentation.getAllLoadedClasses());

            ReloadInitializer.start();
            AgentBootstrap.finishInit();
            StartupFinalizer.finish(false);
            StartupTimer.mark("premain done");
        }
    }

    /**
     * Reads the class's current bytes, runs them through the processor and redefines the class
     * with the result. Any exception is logged with its cause, and the class keeps its existing
     * definition.
     */
    private static void reprocessClass(Class<?> c, ClassBytecodeProcessor processor) {
        try {
            byte[] bytecode = ResourceLocator.getClassBytes(c);
            byte[] disaBytes = processor.process(c.getClassLoader(), c.getName(), bytecode);

            // Re-Transform/Redefine
            ClassDefinition def = new ClassDefinition(c, disaBytes);
            instrumentation.redefineClasses(def);
        } catch (Exception e) {
            RebelLogger.getInstance("Startup").error("ReTransforming '" + c.getName() + "' with '" + processor.getClass().getName() + "' failed with : " + e.getMessage(), e);
        }
    }

    /**
     * On JVMs without sun.misc.Launcher, this call throws NoClassDefFoundError, which catching
     * Throwable absorbs.
     */
    private static void loadBootstrapClasspath() {
        try {
            sun.misc.Launcher.getBootstrapClassPath();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Loads the class through the system class loader without initializing it. Names that do not
     * exist are silently ignored.
     */
    public static void preloadClass(String className) {
        loadClassMembers(className, false, false);
    }

    /**
     * The flag f also reflects the declared fields, and m the declared methods. For example,
     * (name, true, true) loads the class and builds both lists. Any Throwable, including a missing
     * class, is swallowed.
     */
    private static void loadClassMembers(String className, boolean f, boolean m) {
        try {
            Class<?> klass = Class.forName(className, false, ClassLoader.getSystemClassLoader());
            if (f) {
                klass.getDeclaredFields();
            }
            if (m) {
                klass.getDeclaredMethods();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    // loads and initializes commonly used classes up front
    private static void preInit() {
        // Every step shares one catch. The first unguarded exception is logged and ends the
        // warm-up, so all later steps are skipped.
        try {
            // On Java 9 and later, reflection access is opened before any of the loading below.
            if (RebelFlags.getJavaVersion() >= 9) {
                Jdk9Support.addSunReflectSupport();
            }

            preloadCollections();
            // Formatting the current date loads the date-format and locale classes; the resulting
            // text is discarded.
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            Security.getProviders();
            try {
                // If the policy resource is missing, getResource returns null and toURI throws.
                // The inner catch absorbs that, so the warm-up goes on.
                Policy.getInstance("JavaPolicy", new URIParameter(JRebelAgent.class.getResource("/com/talnolio/jr.temp.policy").toURI()));
            } catch (Throwable ignore) {
            }
            // The connection is never opened. getPermission is called only to load the permission
            // classes, and a null URL is enough for that.
            new NoopUrlConnection(null).getPermission();
            final SecurityManager sm = System.getSecurityManager();
            // The permissive manager is installed only when none exists and the JVM allows it, and
            // removed again after the thread start and getMethods. An existing manager is never
            // replaced.
            if (sm == null) {
                try {
                    System.setSecurityManager(new PermissiveSecurityManager());
                } catch (UnsupportedOperationException ignore) {
                }
            }
            // The idle thread and getMethods are the steps that run while the temporary manager
            // may be installed.
            new IdleThread().start();
            Object.class.getMethods();
            if (sm == null && System.getSecurityManager() != null) {
                System.setSecurityManager(null);
            }
            // Any logging configuration set before the agent started is cleared during the
            // warm-up and set back before the ConsoleHandler below.
            final String logManager = System.clearProperty("java.util.logging.manager");
            final String logConfigClass = System.clearProperty("java.util.logging.config.class");
            final String logConfigFile = System.clearProperty("java.util.logging.config.file");
            // Each class literal makes the JVM load that class now; the class loader returned is
            // thrown away. The same idiom is used throughout below.
            Package.class.getClassLoader();
            ObjectInputStream.class.getClassLoader();
            DataInputStream.class.getClassLoader();
            DataOutputStream.class.getClassLoader();
            AbstractExecutorService.class.getClassLoader();

            // I/O and misc
            java.text.Collator.class.getClassLoader();
            java.util.concurrent.locks.LockSupport.class.getClassLoader();
            URI.class.getClassLoader();
            RandomAccessFile.class.getClassLoader();

            // collections ++
            new LinkedList<Object>().listIterator();
            Collections.emptySet().iterator();
            Formatter.class.getClassLoader();
            CompositeType.class.getClassLoader();
            ClosedByInterruptException.class.getClassLoader();
            ConcurrentLinkedQueue.class.getClassLoader();
            AtomicIntegerArray.class.getClassLoader();

            // wrapper classes
            Character.class.getClassLoader();
            Boolean.class.getClassLoader();
            Byte.class.getClassLoader();
            Short.class.getClassLoader();
            Integer.class.getClassLoader();
            Long.class.getClassLoader();
            Float.class.getClassLoader();
            Double.class.getClassLoader();
            Void.class.getClassLoader();
            // This touches Integer's small-value cache so it is set up during warm-up.
            Integer.valueOf(1);

            // Timer
            java.util.TimerTask.class.getClassLoader();
            java.util.Timer.class.getClassLoader();
            preloadClass("java.util.TimerThread");

            // Reflect
            Enum.class.getEnumConstants();
            PrimitiveType.valueOf("B");
            Field.class.getClassLoader();
            Method.class.getClassLoader();
            Proxy.class.getClassLoader();
            Array.class.getClassLoader();
            // Compiling and applying a regex loads the regex engine classes. The second pattern is
            // compiled only, and its result is discarded.
            Pattern.compile("World").matcher("Hello World").replaceAll("Javeleon");
            Pattern.compile("\\$\\{((\\'[^\\\"]*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");

            // ours
            BaseClassResourceSource.class.getClassLoader();
            ResourceUtils.class.getClassLoader();
            ObjectIdentity.class.getClassLoader();
            preloadClass("org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil$LoaderAttachment");
            ClassMeta.forClass(JRebelAgent.class).getLoader();

            GetDefiningClass.isReloaded(JRebelAgent.class);
            InstanceFactory.touch();
            ResourceInit.getUnsafe();

            // init is called here. The deferred branch of initialize later calls
            // ReloadInitializer.start.
            ReloadInitializer.init();
            preloadClass("java.lang.invoke.SerializedLambda");
            preloadClass("java.lang.invoke.MethodHandles");
            preloadClass("java.util.Properties$LineReader");
            preloadClass("sun.security.jca.GetInstance$Instance");
            preloadClass("java.net.InetSocketAddress");
            preloadClass("java.net.InetAddress");
            preloadClass("java.net.InetAddress$Cache");
            preloadClass("java.net.InetAddress$CacheEntry");
            preloadClass("java.net.InetAddress$Cache$Type");
            preloadClass("java.math.SignedMutableBigInteger");
            preloadClass("java.math.BigInteger");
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
            preloadClass("org.zeroturnaround.bundled.javassist.compiler.MemberCodeGen$JsrHook");
            preloadClass("java.util.TaskQueue");
            preloadClass("sun.nio.ch.SharedFileLockTable");
            preloadClass("sun.awt.MostRecentKeyValue");
            preloadClass("java.util.concurrent.locks.LockSupport");
            preloadClass("sun.net.www.http.KeepAliveStream");

            // preload some classes if they exist in our class path
            loadClassMembers("org.apache.xerces.impl.xs.XMLSchemaValidator", true, true);
            preloadClass("org.apache.xerces.impl.dtd.models.CMNode");
            loadClassMembers("org.apache.xerces.jaxp.SAXParserImpl", true, true);
            loadClassMembers("org.apache.xerces.parsers.AbstractSAXParser", true, true);
            loadClassMembers("org.apache.xerces.jaxp.DocumentBuilderImpl", true, true);
            preloadClass("org.apache.xerces.dom.DeferredAttrImpl");
            preloadClass("org.apache.xerces.dom.AttributeMap");
            preloadClass("org.apache.xerces.impl.XMLEntityManager$EncodingInfo");
            preloadClass("org.apache.xerces.impl.XMLEntityManager$ScannedEntity");
            preloadClass("com.ibm.rmi.io.FastPathForCollocated");
            preloadClass("com.ibm.security.pkcsutil.PKCSDerObject");
            preloadClass("sun.reflect.DelegatingMethodAccessorImpl");
            preloadClass("java.net.ServerSocket");
            HttpURLConnection.class.getClassLoader();

            // Drawing one number forces the SecureRandom to be seeded during warm-up.
            new SecureRandom().nextDouble();
            try {
                // Writes and flushes a boolean in the user preferences tree. Any failure, such as
                // a read-only store, is ignored.
                Preferences userHome = Preferences.userRoot().node("/jrebel");
                userHome.putBoolean("griffin-preinit", true);
                userHome.flush();
            } catch (Throwable ignore) {
            }
            // Only values that were set before are written back, so a property that was unset
            // stays unset.
            restoreProperty("java.util.logging.manager", logManager);
            restoreProperty("java.util.logging.config.class", logConfigClass);
            restoreProperty("java.util.logging.config.file", logConfigFile);
            try {
                new ConsoleHandler().close();
            } catch (Throwable ignore) {
            }
            try {
                // Opening and closing a selector loads the NIO selector provider. An IOException
                // is ignored.
                Selector.open().close();
            } catch (IOException ignore) {
            }
            // The agent's own class file is opened as a resource and closed straight away. A
            // missing resource would throw here and end the warm-up through the outer catch.
            JRebelAgent.class.getResourceAsStream("/" + JRebelAgent.class.getName().replace('.', '/') + ".class").close();
            LibraryPreloader.preload();
            preloadClass("sun.security.pkcs11.wrapper.CK_ATTRIBUTE");
            try {
                probeFileLock();
            } catch (Exception e) {
                // never mind
            }
            new Exception().printStackTrace(new PrintWriter(new StringWriter()));
            new Exception().printStackTrace(new PrintStream(new ByteArrayOutputStream()));
            // start an executor service in the waiting state
            ExecutorService xktr = Executors.newFixedThreadPool(1);
            xktr.execute(new NoopRunnable());
            xktr.shutdown(); // and shutdown
            ManagementFactory.getGarbageCollectorMXBeans();
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            RebelLogger.getInstance("Startup").error("JRebel PreInit failure: {}", e.getMessage());
        }
    }

    /**
     * A null value means the property was not set before, so nothing is written.
     */
    private static void restoreProperty(String key, String value) {
        if (value != null) {
            System.setProperty(key, value);
        }
    }

    /**
     * Exercises file locking on a temp file: it locks the whole file, writes one byte and flushes.
     * If createTempFile throws, the exception reaches the caller. Any later failure returns
     * quietly.
     */
    private static void probeFileLock() throws IOException {
        File tf = File.createTempFile("_jr_", null);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tf);
            fos.getChannel().lock();
            fos.write('(');
            fos.flush();
        } catch (Exception e) {
            // finally still runs after this return, so the stream is closed and the file removed
            // even on failure.
            return;
        } finally {
            try {
                if (fos != null) {
                    // Closing the stream also closes its channel, which releases the lock taken
                    // above.
                    fos.close();
                }
            } catch (Exception x) {
                //ignore
            }
            // If the file cannot be deleted now, it is marked for deletion when the JVM exits.
            if (!tf.delete()) {
                tf.deleteOnExit();
            }
        }
    }

    // preloads collection and core classes; looked up reflectively by its name below
    private static void preloadCollections() {
        // Opens access from Object's module to the ThreadMXBean and Instrumentation types before
        // anything else is loaded.
        if (RebelFlags.getJavaVersion() >= 9) {
            Jdk9Support.addAccessTo(Object.class, ThreadMXBean.class);
            Jdk9Support.addAccessTo(Object.class, Instrumentation.class);
        }
        try {
            new HashMap<Integer, Integer>().entrySet().iterator();
            new IdentityHashMap<Integer, Integer>().entrySet().iterator();
            new TreeMap<Integer, Integer>().put(1, 1);
            new TreeMap<Integer, Integer>().entrySet().iterator();
            new Vector().elements();
            new ArrayList<Integer>().iterator();
            // subList(0, 0) is valid on an empty list, so this only loads the sublist and iterator
            // classes.
            new ArrayList<Integer>().subList(0, 0).iterator();
            Arrays.asList(new Object(), new Object()).subList(0, 0);
            // The weak identity map is wrapped in a synchronized map and then used once through
            // each view, so both classes and their iterators get loaded.
            Map<Integer, Integer> kvps = java.util.Collections.synchronizedMap(new WeakIdentityHashMap<Integer, Integer>());
            kvps.put(1, 1);
            kvps.values().iterator();
            kvps.keySet().iterator();
            kvps.entrySet().iterator();
            UnsafeFieldSupport.ensureLoaded();
            // A one-byte direct buffer is enough to load the direct-buffer classes.
            ByteBuffer.allocateDirect(1);
            CharArrayWriter.class.getClassLoader();
            ClosedByInterruptException.class.getClassLoader();

            preloadClass("java.lang.invoke.InnerClassLambdaMetafactory");
            preloadClass("java.lang.invoke.MethodType");
            preloadClass("java.lang.invoke.MethodTypeForm");
            preloadClass("java.lang.ClassValue");
            preloadClass("sun.instrument.InstrumentationImpl");
            preloadClass("sun.instrument.TransformerManager");
            preloadClass("sun.nio.ch.Util$BufferCache");

            // %08x pads the hash to eight hex digits; for example, a hash of 0x1a2b is printed as
            // 00001a2b. The result is discarded.
            String.format("Hello %s %08x", JRebelAgent.class.getName(), JRebelAgent.class.hashCode());
            ClassNames.isInnerClassName("Hello$1World");
            KnownNames.OBJECT_INTERNAL.toString();
            // If this method is renamed, the lookup throws NoSuchMethodException. The catch then
            // skips every remaining step, including ArrayFacade.init, the ClassCacheManager and
            // the ConfigurationFactory.
            JRebelAgent.class.getDeclaredMethod("preloadCollections").getDeclaredAnnotations();
            ClassIdentityFilter.class.getClassLoader();

            ArrayFacade.init();
            ClassCacheManager.getInstance();

            ConfigurationFactory.getInstance();
        } catch (Exception e) {
            RebelLogger.getInstance("Startup").error("JRebel PreInit failure: {}", e.getMessage());
        }
    }

    /**
     * Synchronized on the JRebelAgent class, so concurrent callers run one at a time against the
     * shared instrumentation.
     */
    public static synchronized void retransformClasses(Collection<? extends Class<?>> classes) {
        JavaRebelRetransformer.retransformClasses(instrumentation, classes);
    }
}
