/*
 * Agent entry point that, once per JVM, sets feature flags from the agent arguments, warms up JDK
 * and helper classes, and installs one of two transformer setups. The setup depends on whether
 * Thread already extends Reloadable. If not, a plain class-file transformer is added, and an
 * after-main callback later builds a boot cache and exits the JVM. If so, the native-prefixing
 * transformer, an optional retransforming transformer and the runtime services are started. The
 * public static flags and the saved Instrumentation are shared state, and retransformClasses needs
 * premain to have stored the Instrumentation first.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Security;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

import sun.security.provider.PolicyFile;
import sun.security.util.SecurityConstants;

/**
 * Java agent entry point that bootstraps JRebel
 */
public class JRebelBootstrap {

  /**
   * Seven feature switches, all on by default; applyBitFlags may turn each one off from one
   * character of a "bits=" agent argument, taken in this declaration order.
   */
  public static boolean syncEnabled = true;
  public static boolean fieldsEnabled = true;
  public static boolean arrayEnabled = true;
  public static boolean compareEnabled = true;
  public static boolean dynamicEnabled = true;
  public static boolean reflectionEnabled = true;
  public static boolean forwardEnabled = true;

  private static final boolean securityManagerPresent;

  public static boolean isSecurityManagerPresent() {
    return securityManagerPresent;
  }

  static {
    // Sampled once when this class initializes, so a security manager installed later, including
    // the temporary one in preInit, does not change the value.
    securityManagerPresent = (System.getSecurityManager() != null);
  }

  /**
   * Set on the first premain call; any later call only warns and returns.
   */
  private static boolean premainCalled = false;

  /**
   * Saved by premain and read by retransformClasses; it stays null until premain runs.
   */
  private static Instrumentation instrumentation;

  /**
   * Agent entry point
   */
  public static void premain(String agentArgs, Instrumentation inst) {
    CoreLogger logger = CoreLogger.getInstance("Startup");
    // Stored before the duplicate check, so a repeated premain call still replaces the saved
    // instance even though it installs nothing.
    instrumentation = inst;
    if (premainCalled) {
      logger.warnEcho("");
      logger.warnEcho("You have multiple '" + RebelUtils.getRebelJarPath() + "'s as -javaagent in your server startup script");
      logger.warnEcho("");
      return;
    }
    premainCalled = true;
    // Chooses both the warmup (preInit, or only preloadCollections) and which set of transformers
    // is installed below.
    boolean isRetransformable = Thread.class.getSuperclass().equals(Reloadable.class);
    RebelBootstrap.init();
    ReflectionHelper2.honourAccessible = FeatureSettings.isHonourSetAccessibleFalse();
    // Flags and dump options are applied before any warmup runs and before any transformer is
    // registered.
    applyBitFlags(agentArgs);
    ClassDumper.getInstance().parseOptions(agentArgs);

    // The full warmup, which itself starts with preloadCollections, runs only on the path that
    // later builds the boot cache.
    if (!isRetransformable) preInit();
    else preloadCollections();

    NativeMethodRegistry.registerNativeMethods();
    
    // The version check runs after warmup. On failure it pauses two seconds, ignores any
    // interruption, and returns with no transformer installed.
    if (FeatureSettings.getJavaVersionLevel() < 6) {
      logger.warnEcho("ERROR: JRebel 6.x requires at least Java 6. If you want to use JRebel with Java versions prior to JDK 6, please try out the JRebel 5.x branch");
      logger.warnEcho("Please visit http://java.com/ or http://java.sun.com/javase/downloads/ to get the latest version.");
      logger.warnEcho("JRebel has been disabled!");
      try {
        Thread.sleep(2000);
      } catch (Exception e) {}
      return;
    }
    
    logger.trace("Initializing instrumentation on Java {}: {}", FeatureSettings.getJavaVersionLevel(), agentArgs);

    if (!isRetransformable) {
      // First-run path: the transformer is registered as not retransform-capable, and the callback
      // rebuilds the boot cache after main is called and then exits the JVM.
      inst.addTransformer(new com.talnolio.javarebel.JRebelClassFileTransformer(), false);
      IntegrationFactory.getInstance().addAfterMainCallback(new BootCacheCallback(logger, inst));
      InstrumentationHolder.setInstrumentation(inst);
    } else {
      SimpleTransformer simpleTransformer = new SimpleTransformer();
      inst.addTransformer(simpleTransformer, false);
      // Native methods this transformer wraps may be renamed with this prefix; the JVM then
      // resolves each prefixed native by stripping the prefix to find the original implementation.
      inst.setNativeMethodPrefix(simpleTransformer, "_jr$jni$");
      if (FeatureSettings.shouldRedefineClass()) {
        // A retransform-capable transformer is added only when redefinition is enabled, and its
        // state is reset right after registration.
        inst.addTransformer(new RetransformTransformer(), true);
        RetransformTransformer.reset();
      }

      RebelBootstrap.installPreferencesProcessors();
      ReloadManager.checkAndRegisterCustomClassLoader(ClassLoader.getSystemClassLoader());
      if (LoggerFactory.getInstance().isEnabled()) {
        // The hook's only output is warnings, so it is registered only when logging is enabled.
        Runtime.getRuntime().addShutdownHook(new UninstrumentedClassWarner(inst, logger));
      }
      // Every class loaded so far is registered before the preloader and the change detector
      // start.
      ClassHierarchyUtil.registerKnownClasses(inst.getAllLoadedClasses());
      ClassPreloader.prepare();
      ClassChangeDetector.start();
    }
  }

  /**
   * Arguments are split on ';', and each "bits=" entry overwrites all seven flags, so the last one
   * wins. At most seven characters are copied, and unfilled slots keep the zero char, which is not
   * '0' and so means on. Example: "bits=1101" turns array off and leaves sync, fields, compare,
   * dynamic, reflection and forward on. A null or blank argument keeps the defaults.
   */
  private static void applyBitFlags(String agentArgs) {
    if (agentArgs == null || agentArgs.trim().length() == 0)
      return;
    String[] args = agentArgs.split(";");
    for (String arg : args) {
      if (arg.startsWith("bits=")) {
        char[] flagString = arg.substring(5).toCharArray();
        char[] flagValue = new char[7];
        System.arraycopy(flagString, 0, flagValue, 0, flagString.length > flagValue.length ? flagValue.length : flagString.length);
        syncEnabled = flagValue[0] != '0';
        fieldsEnabled = flagValue[1] != '0';
        arrayEnabled = flagValue[2] != '0';
        compareEnabled = flagValue[3] != '0';
        dynamicEnabled = flagValue[4] != '0';
        reflectionEnabled = flagValue[5] != '0';
        forwardEnabled = flagValue[6] != '0';
        RebelLog.fineFormatted(
            "Sync: %s, Fields: %s, Array: %s, Compare: %s, Dynamic: %s, Reflection: %s, Forward: %s",
            syncEnabled, fieldsEnabled, arrayEnabled, compareEnabled, dynamicEnabled, reflectionEnabled,
            forwardEnabled);
      }
    }
  }

  /**
   * Loads through the bootstrap loader (null) without running static initializers; any Throwable,
   * including a missing class, is swallowed.
   */
  private static void loadClassQuietly(String className) {
    try {
      Class.forName(className, false, null);
    } catch (Throwable t) {}
  }

  /**
   * Loads and exercises a range of JDK and JRebel classes before instrumentation is set up
   */
  @SuppressWarnings("deprecation")
  private static void preInit() {
    // Any Exception stops the warmup at that step and is logged at finer level by the final catch;
    // Errors are not caught and reach premain.
    try {
      preloadCollections();

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      sdf.format(new Date());
      Security.getProviders();
      // The policy is parsed from a resource bundled with this class; the object is discarded.
      new PolicyFile(JRebelBootstrap.class.getResource("/com/talnolio/jr.temp.policy"));
      SecurityConstants.ALL_PERMISSION.getClass();
      SecurityManager securityManager = System.getSecurityManager();
      // The temporary manager is installed where the JVM allows it, and removed only when none
      // existed before; an existing one stays in place.
      if (securityManager == null) {
        try {
          System.setSecurityManager(new SecurityManager());
        } catch (UnsupportedOperationException ignore) {
        }
      }
      // Started while the temporary manager may still be installed, so thread creation also goes
      // through its access checks; the thread's run is empty and ends at once.
      new WarmupThread().start();
      if (securityManager == null && System.getSecurityManager() != null) {
        System.setSecurityManager(null);
      }
      // Each class literal forces its class to load; getClassLoader returns null for bootstrap
      // classes, and every result is unused.
      Package.class.getClassLoader();
      ObjectInputStream.class.getClassLoader();
      DataInputStream.class.getClassLoader();
      DataOutputStream.class.getClassLoader();
      AbstractExecutorService.class.getClassLoader();
      Collator.class.getClassLoader();
      LockSupport.class.getClassLoader();

      URI.class.getClassLoader();
      RandomAccessFile.class.getClassLoader();
      new LinkedList<Object>().listIterator();
      Collections.emptySet().iterator();

      Character.class.getClassLoader();
      Boolean.class.getClassLoader();
      Byte.class.getClassLoader();
      Short.class.getClassLoader();
      Integer.class.getClassLoader();
      Long.class.getClassLoader();
      Float.class.getClassLoader();
      Double.class.getClassLoader();
      Void.class.getClassLoader();
      Integer.valueOf(1);

      TimerTask.class.getClassLoader();
      Timer.class.getClassLoader();

      // Names that may be absent on some JVMs go through loadClassQuietly, so a missing one does
      // not end the warmup.
      loadClassQuietly("java.util.TimerThread");
      // Returns null because Enum itself is not an enum type; only the lookup path is exercised.
      Enum.class.getEnumConstants();
      PrimitiveType.valueOf("B");

      Field.class.getClassLoader();
      Method.class.getClassLoader();
      Proxy.class.getClassLoader();
      
      Array.class.getClassLoader();
      
      // Both patterns only exercise regex compilation and replacement, and the results are
      // discarded.
      Pattern.compile("World").matcher("Hello World").replaceAll("Javeleon");
      Pattern.compile("\\$\\{((\\'[^\\\"]*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");
      BaseClassResourceSource.class.getClassLoader();
      ResourceUtils.class.getClassLoader();
      IdentityUtils.class.getClassLoader();
      loadClassQuietly("org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil$LoaderAttachment");
      GetDefiningClass.getDefiningReloadModule(JRebelBootstrap.class);
      InstanceCreator.preload();
      ResourceInit.getUnsafe();
      ClassChangeDetector.initHook();
      loadClassQuietly("java.util.Properties$LineReader");
      loadClassQuietly("sun.security.jca.GetInstance$Instance");
      loadClassQuietly("java.net.InetSocketAddress");
      loadClassQuietly("java.net.InetAddress");
      loadClassQuietly("java.net.InetAddress$Cache");
      loadClassQuietly("java.net.InetAddress$CacheEntry");
      loadClassQuietly("java.net.InetAddress$Cache$Type");
      loadClassQuietly("java.math.SignedMutableBigInteger");
      loadClassQuietly("java.math.BigInteger");
      loadClassQuietly("sun.misc.BASE64Decoder");
      loadClassQuietly("sun.net.ProgressMonitor");
      loadClassQuietly("java.io.FileWriter");
      loadClassQuietly("java.io.StreamTokenizer");
      loadClassQuietly("java.nio.file.SimpleFileVisitor");
      loadClassQuietly("java.awt.datatransfer.Clipboard");
      loadClassQuietly("java.lang.ClassLoader$1");
      loadClassQuietly("java.util.logging.Logger");
      loadClassQuietly("java.util.JumboEnumSet");
      loadClassQuietly("java.io.ObjectStreamClass$FieldReflector");
      loadClassQuietly("org.zeroturnaround.bundled.javassist.compiler.MemberCodeGen$JsrHook");
      loadClassQuietly("java.util.TaskQueue");
      loadClassQuietly("sun.nio.ch.SharedFileLockTable");
      loadClassQuietly("sun.awt.MostRecentKeyValue");

      // Opens this class's own .class resource and closes it at once; if the resource is not
      // found, the NullPointerException ends the warmup through the outer catch.
      JRebelBootstrap.class.getResourceAsStream("/" + JRebelBootstrap.class.getName().replace('.', '/') + ".class").close();;

      // write a single byte to a temporary file
      try {
        // Every failure here is ignored; a file that cannot be deleted now is scheduled for
        // deletion at exit.
        File tmpFile = File.createTempFile("_jr_", null);
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(tmpFile);
          fos.write('(');
          fos.flush();
        } catch (Exception e) {

        } finally {
          if (fos != null) {
            try {
              fos.close();
            } catch (Exception e) {}
          }
          if (!tmpFile.delete()) {
            tmpFile.deleteOnExit();
          }
        }
      } catch (Exception e) {}
      // Both printStackTrace overloads write into buffers that are thrown away.
      new Exception().printStackTrace(new PrintWriter(new StringWriter()));
      new Exception().printStackTrace(new PrintStream(new ByteArrayOutputStream()));

      // shutdown lets the single queued no-op task finish, after which the pool's thread ends.
      ExecutorService es = Executors.newFixedThreadPool(1);
      es.execute(new NoOpTask());
      es.shutdown();
      
      ArrayRedirector.init();
      
      ClassCache2.getInstance(); 
      ClassHierarchyUtil.isAnonymousInner("");
    } catch (Exception e) {
      RebelLog.finerFormatted("JRebel PreInit failure: %s", e.getMessage());
    }
  }

  /**
   * Exercises collection classes and other helpers. The method is looked up
   * reflectively by its name "preloadCollections" at the end of its own body.
   */
  private static void preloadCollections() {
    // Called on its own when Thread already extends Reloadable, and as the first step of preInit
    // otherwise; any Exception ends it early and is only logged.
    try {
      new HashMap<Object,Object>().entrySet().iterator();
      new TreeMap<Integer,Integer>().put(1,1);
      new TreeMap<Integer,Integer>().entrySet().iterator();

      new Vector<Object>().elements();
      new ArrayList<Object>().iterator();
      new ArrayList<Object>().subList(0,0).iterator();

      CollectionUtil.asList(new Object[]{new Object(), new Object()}).subList(0,0);

      // The weak identity map gets one entry so that all three of its views can be iterated.
      WeakIdentityHashMap m = new WeakIdentityHashMap();
      m.put(1, 1);
      m.values().iterator();
      m.keySet().iterator();
      m.entrySet().iterator();

      new Adler32();

      FieldAccessor2.ensureLoaded();
      // A one-byte direct buffer exercises direct-memory allocation.
      ByteBuffer.allocateDirect(1);
      
      loadClassQuietly("java.lang.invoke.InnerClassLambdaMetafactory");
      loadClassQuietly("java.lang.invoke.MethodType");
      loadClassQuietly("java.lang.invoke.MethodTypeForm");
      
      // The string is discarded; %08x zero-pads the hash to eight hex digits, so 255 becomes
      // 000000ff.
      String.format("Hello %s %08x", JRebelBootstrap.class.getName(), JRebelBootstrap.class.hashCode());
      
      ClassHierarchyUtil.isAnonymousInner("");
      ClassNameConstants.objectName.toString();
      
      // Renaming preloadCollections makes this lookup throw NoSuchMethodException, which the catch
      // below only logs.
      JRebelBootstrap.class.getDeclaredMethod("preloadCollections").getDeclaredAnnotations();
    } catch (Exception e) {
      RebelLog.finerFormatted("JRebel PreInit failure: %s", e.getMessage());
    }
  }
  
  /**
   * Synchronized on the class, so retransform requests run one at a time, each using the
   * Instrumentation saved by premain.
   */
  public static synchronized void retransformClasses(Collection<? extends Class<?>> classes) {
    RetransformTransformer.retransformClasses(instrumentation, classes);
  }
}
