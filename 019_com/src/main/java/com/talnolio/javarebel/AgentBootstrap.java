/*
 * Java agent startup: premain runs once per JVM and copies the option bits into the public static
 * flags. It then warms up JDK and agent classes, registers the hooked native methods and checks
 * the detected Java version. If Thread does not yet extend Reloadable, it builds the boot class
 * cache and exits. Otherwise it adds the class file transformer with a native method prefix,
 * registers every loaded class and requests a reload. Warm-up runs before addTransformer, so the
 * classes it loads are already defined when the transformer starts seeing class definitions.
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
import java.security.Security;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

import sun.security.provider.PolicyFile;
import sun.security.util.SecurityConstants;

public class AgentBootstrap {

  /**
   * Each flag starts true and is set false by applyOptions only when its position in a bits option
   * is the character '0'.
   */
  public static boolean syncEnabled = true;
  public static boolean fieldsEnabled = true;
  public static boolean arrayEnabled = true;
  public static boolean compareEnabled = true;
  public static boolean dynamicEnabled = true;
  public static boolean reflectionEnabled = true;
  public static boolean forwardEnabled = true;

  /**
   * Evaluated once when the class initializes, before premain runs, so the manager that warm-up
   * installs for a moment never shows up here.
   */
  private static final boolean hasSecurityManager = (System.getSecurityManager() != null);

  /**
   * Set by the first premain call; any later call, such as from a duplicated -javaagent entry,
   * only prints a warning and returns.
   */
  private static boolean premainCalled = false;

  /* Java version, detected from the JDK APIs that are available */
  private static final int javaVersion;

  static {
    // The probe starts at 5 and raises the value after each API that exists; the first missing one
    // throws and keeps the last value. On Java 6, Arrays.copyOf succeeds (6) and java.util.Objects
    // is not found, giving 6; every newer JDK reports 7.
    int version = 5;
    try {
      Arrays.copyOf(new Object[0], 0);
      version = 6;
      // A null loader means the bootstrap loader, and initialize=false loads the class without
      // running its static initializer.
      Class.forName("java.util.Objects", false, null);
      version = 7;
    } catch (Throwable e) {/* ignore */}
    javaVersion = version;
  }

  public static int getJavaVersion() {
    return javaVersion;
  }

  public static boolean isSecurityManagerPresent() {
    return hasSecurityManager;
  }

  public static void premain(String options, Instrumentation inst) {
    RebelLogger LOG = RebelLogger.getInstance("Startup");

    if (premainCalled) {
      LOG.warnEcho("");
      LOG.warnEcho("You have multiple '" + RebelJarUtil.getRebelJarPath() +
              "'s as -javaagent in your server startup script");
      LOG.warnEcho("");
      return;
    } else {
      premainCalled = true;
    }

    BootHooks.beforeInit();
    ReloadComparator.BeforeReload = !FeatureFlags.isTriggerReload();
    ReflectionHelper2.honourAccessible = FeatureFlags.isHonourSetAccessibleFalse();

    applyOptions(options);

    ClassDumper.getInstance().parseOptions(options);

    // Runs before the version check, so warm-up also happens on a JVM that is then rejected.
    warmUpJdkClasses();

    NativeMethodRegistry.registerNativeMethods();

    // JRebel 6.x requires at least Java 6
    if (getJavaVersion() < 6) {
      LOG.errorEcho("ERROR: JRebel 6.x requires at least Java 6. If you want to use JRebel with Java versions prior to JDK 6, please try out the JRebel 5.x branch");
      LOG.infoEcho("Please visit http://java.com/ or http://java.sun.com/javase/downloads/ to get the latest version.");
      LOG.infoEcho("JRebel has been disabled!");
      // After the messages it sleeps two seconds and returns without adding the transformer, so
      // the JVM keeps running without instrumentation.
      try {Thread.sleep(2000L);} catch (Exception e) { /* ignore */ }
      return;
    }

    LOG.trace("Initializing instrumentation on Java {}: {}", Integer.valueOf(getJavaVersion()), options);

    // If Thread does not extend Reloadable, the boot classes have not been rebuilt. The
    // cache is written and the JVM exits: with 0 when rebel.griffin.bootstrap_run is true,
    // otherwise with 1.
    if (!Thread.class.getSuperclass().equals(Reloadable.class)) {
      PluginLoader.startBootPlugins();

      LOG.infoEcho("JRebel is now building a boot class cache.");
      LOG.infoEcho("This will only happen on this first run, or after manually deleting the rebel boot jar.");

      new BootstrapManager(inst).regenerateIfNeeded();
      boolean disabledRebel = Boolean.getBoolean("rebel.griffin.bootstrap_run");
      if (!disabledRebel) {
        LOG.infoEcho("System will exit now, please restart the application to run with JRebel enabled.");
      }

      System.exit(disabledRebel ? 0 : 1);
    }

    AgentClassFileTransformer transformer = new AgentClassFileTransformer();
    // The transformer is registered as not retransform-capable. With the prefix set, the JVM can
    // still bind native methods that the transformer renames with "_jr$jni$" to their original
    // native code.
    inst.addTransformer(transformer, false);
    inst.setNativeMethodPrefix(transformer, "_jr$jni$");

    BootHooks.afterInit();
    ReloadManager.checkAndRegisterCustomClassLoader(ClassLoader.getSystemClassLoader());

    // The reporter walks all loaded classes at shutdown, so it is added only when agent logging is
    // enabled.
    if (LoggerFactory.getInstance().isEnabled()) {
      Runtime.getRuntime().addShutdownHook(new UninstrumentedClassReporter(inst));
    }

    // register all loaded classes in the class cache
    ClassHierarchyCache.registerClasses(inst.getAllLoadedClasses());

    ReloadRequests.requestReload();

    Prewarmer.prewarmBoot();
  }

  /**
   * options: bits=1111111;
   *           0: sync
   *           1: fields
   *           2: arrays
   *           3: compare
   *           4: dynamic
   *           5: reflection
   *           6: forward
   */
  private static void applyOptions(String options) {
    // Null or blank options leave every flag at its current value.
    if (options == null || options.trim().length() == 0) {
      return;
    }
    // Entries are split on ';' and only "bits=" entries are acted on; when several appear, the
    // last one wins.
    for (String option : options.split(";")) {
      if (option.startsWith("bits=")) {
        char[] arr = option.substring(5).toCharArray();
        char[] bits = new char[7];
        System.arraycopy(arr, 0, bits, 0, arr.length > bits.length ? bits.length : arr.length);
        syncEnabled = bits[0] != '0';
        fieldsEnabled = bits[1] != '0';
        arrayEnabled = bits[2] != '0';
        compareEnabled = bits[3] != '0';
        dynamicEnabled = bits[4] != '0';
        reflectionEnabled = bits[5] != '0';
        forwardEnabled = bits[6] != '0';
        // Logs the resulting flags once for each bits entry it handles.
        RebelLogger.getInstance("Startup").infoEcho(String.format("Sync: %s, Fields: %s, Array: %s, Compare: %s, Dynamic: %s, Reflection: %s, Forward: %s",
          syncEnabled, fieldsEnabled, arrayEnabled, compareEnabled, dynamicEnabled, reflectionEnabled, forwardEnabled));
      }
    }
  }

  /**
   * Loads without initializing through the bootstrap loader and ignores any Throwable, so a name
   * that does not exist on the running JVM is harmless.
   */
  private static void loadClassQuietly(String name) {
    try {
      Class.forName(name, false, null);
    } catch (Throwable e) {
      // ignore
    }
  }

  /**
   * Touches and loads JDK and JRebel classes up front, before the transformer is installed.
   */
  private static void warmUpJdkClasses() {
    // One try covers the whole warm-up: the first Exception skips every later step, is logged, and
    // premain goes on. Errors are not caught here.
    try {
      new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new java.util.Date());

      Security.getProviders();
      new PolicyFile(AgentBootstrap.class.getResource("/com/talnolio/jr.temp.policy"));
      SecurityConstants.ALL_PERMISSION.getClass();

      // start a thread while a security manager is installed
      // @see com.talnolio.javarebel.SecurityWarmupThread
      SecurityManager sman = System.getSecurityManager();
      // A SecurityManager is installed only when none exists and the JVM allows it, and is reset to
      // null right after the thread starts. An existing manager is left in place.
      if (sman == null) {
        try {
          System.setSecurityManager(new SecurityManager());
        } catch (UnsupportedOperationException ignore) {
        }
      }
      // The thread starts whether or not a manager could be installed.
      new SecurityWarmupThread().start();
      if (sman == null && System.getSecurityManager() != null) System.setSecurityManager(sman);

      // Each class literal loads its class; the getClassLoader call only gives the expression a
      // use.
      Package.class.getClassLoader();
      ObjectInputStream.class.getClassLoader();
      DataInputStream.class.getClassLoader();
      DataOutputStream.class.getClassLoader();
      AbstractExecutorService.class.getClassLoader();
      Collator.class.getClassLoader();
      LockSupport.class.getClassLoader();
      URI.class.getClassLoader();
      RandomAccessFile.class.getClassLoader();
      // Creating iterators and views loads their inner implementation classes as well as the
      // collection class.
      new LinkedList<String>().listIterator();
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
      loadClassQuietly("java.util.TimerThread");
      Enum.class.getEnumConstants();
      // Looking up a constant initializes the enum, which runs its constructor and
      // TypeDescriptor.getInternalName for every constant.
      PrimitiveWrapper.valueOf("B");
      Field.class.getClassLoader();
      Method.class.getClassLoader();
      Proxy.class.getClassLoader();
      Array.class.getClassLoader();
      // Compiles and runs a regex replacement once; the result is discarded.
      Pattern.compile("World").matcher("Hello World").replaceAll("Javeleon");
      Pattern.compile("\\$\\{((\\'[^\\\"]*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");
      String.format("Hello %s %08x", AgentBootstrap.class.getName(), Integer.valueOf(AgentBootstrap.class.hashCode()));

      new HashMap<Object, Object>().entrySet().iterator();
      new TreeMap<Integer, Integer>().put(1, 1);
      new TreeMap<Object, Object>().entrySet().iterator();
      new Vector<Object>().elements();
      new ArrayList<Object>().subList(0, 0).iterator();

      // Each put and view iterator loads the map's entry, view and iterator classes.
      final WeakIdentityHashMap<Object, Object> map = new WeakIdentityHashMap<Object, Object>();
      map.put(1, 1);
      map.values().iterator();
      map.keySet().iterator();
      map.entrySet().iterator();
      new Adler32();

      BaseClassResourceSource.class.getClassLoader();
      ResourceUtils.class.getClassLoader();
      IdentityUtil.class.getClassLoader();
      loadClassQuietly("org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil$LoaderAttachment");

      GetDefiningClass.getDefiningReloadModule(AgentBootstrap.class);

      InstanceCreator.preload();
      Prewarmer.prewarmJdk();

      // Several of these names exist only on some JVMs or versions; loadClassQuietly ignores the
      // ones that are missing.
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

      // Java 8 classes
      loadClassQuietly("java.lang.invoke.InnerClassLambdaMetafactory");
      loadClassQuietly("java.lang.invoke.MethodType");

      // exercise resource reading and temp file writing once
      AgentBootstrap.class.getResourceAsStream('/' + AgentBootstrap.class.getName().replace('.', '/') + ".class").close();
      try {
        // Writes one byte to a fresh temp file; any failure while writing or closing is ignored.
        File x = File.createTempFile("_jr_", null);
        FileOutputStream os = null;
        try {
          os = new FileOutputStream(x);
          os.write(40);
          os.flush();
        } catch (Exception e) {
          // ignore
        } finally {
          if (os != null) {
            try {
              os.close();
            } catch (Exception ex) {
              // ignore
            }
          }
          // If the immediate delete fails, deletion is deferred to JVM exit.
          if (!x.delete()) x.deleteOnExit();
        }
      } catch (Exception e) {
        // ignore
      }

      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      // Prints a stack trace once to a writer and once to a stream, which covers both
      // printStackTrace overloads.
      new Exception().printStackTrace(pw);
      new Exception().printStackTrace(new PrintStream(new ByteArrayOutputStream()));
      // A one-thread pool runs a no-op task; shutdown lets its thread finish after that task
      // instead of staying alive.
      ExecutorService executor = Executors.newFixedThreadPool(1);
      executor.execute(new EmptyRunnable());
      executor.shutdown();

      PolicyInit.init();

    } catch (Exception e) {
      // getMessage can be null, which is then logged as the text "null".
      RebelLogger.getInstance("Startup").errorEcho(String.format("JRebel PreInit failure: %s", e.getMessage()));
    }

  }
}
