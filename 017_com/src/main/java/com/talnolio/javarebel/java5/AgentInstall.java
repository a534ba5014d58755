/*
 * Serves as the Java agent entry point: it rewrites already loaded classes through their
 * registered bytecode processors, then installs the reload listener and the class file transformer
 * used from then on. premain does its work once: it initializes the reloader and the environment,
 * turns each comma-separated agent argument into a package-level integration processor, and does
 * the redefinition only when RebelProductInfo was loaded by java.lang.Class's loader, the
 * bootstrap loader; otherwise it prints how to fix the boot class path. redefineLoadedClasses
 * first redefines every class in one call and falls back to one class at a time. Redefined classes
 * can also have the private classRedefinedCount field of their Class object incremented by
 * reflection.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitorAdapter;
import com.talnolio.javarebel.ClassFileReader;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.ReentryGuard;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ReloaderRegistry;
import com.talnolio.javarebel.RebelBootstrap;
import com.talnolio.javarebel.RebelInitializer;
import com.talnolio.javarebel.RebelEnvironment;
import com.talnolio.javarebel.RebelProductInfo;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ProcessorRegistry;
import com.talnolio.javarebel.reload.AgentReloader;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ClassTree;
import com.talnolio.javarebel.ClassTreeBuilder;
import com.talnolio.javarebel.ClassTreeRegistry;
import com.talnolio.javarebel.RedefinitionInitializer;
import com.talnolio.javarebel.ClassReloadChecker;
import com.talnolio.javarebel.RebelAgentBootstrap;
import com.talnolio.javarebel.ClassLoaderRegistry;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class AgentInstall {
  
  private static final Logger2 log = Logger2.getInstance("Core");
  /**
   * The field is null when it does not exist or cannot be made accessible, and
   * incrementRedefinitionCount then does nothing.
   */
  private static final Field classRedefinedCountField = getClassRedefinedCountField();

  private static Field getClassRedefinedCountField() {
    try {
      // agentClass resolves to java.lang.Class itself, so the field is looked up on Class and
      // later read and written per Class instance.
      Field classRedefinedCount = (agentClass == null ? (agentClass = new Class[0].getClass().getComponentType()) : agentClass).getDeclaredField("classRedefinedCount");
      classRedefinedCount.setAccessible(true);
      return classRedefinedCount;
    } catch (SecurityException se) {
      return null;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  /**
   * This is a plain static flag, so a second call, e.g. from a duplicate -javaagent entry, only
   * prints a warning and returns.
   */
  private static boolean premainCalled = false;

  public static void premain(String agentArgs, Instrumentation instrumentation) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
    if (premainCalled) {
      log.warnEcho("");
      log.warnEcho("You have multiple '" + RebelUtils.getRebelJarPath() + "'s as -javaagent in your server startup script");
      log.warnEcho("");
      return;
    }
    premainCalled = true;

    try {
      // A missing reloader class is ignored silently; any other failure is printed and startup
      // continues.
      AgentReloader.init(instrumentation);
    } catch (java.lang.NoClassDefFoundError ee) {
      // reloader classes are not available
    } catch (Throwable t) {
      t.printStackTrace();
    }

    RebelBootstrap.initialize();
    RebelEnvironment.init();
    // For example, the agent args com.example.web,org.app register a
    // FindClassClassBytecodeProcessor under com/example/web and another under org/app.
    if (agentArgs != null && !"".equals(agentArgs)) {
      String[] packages = agentArgs.split(",");
      for (int i = 0; i < packages.length; i++) {
        String aPackage = packages[i];
        String ipkg = aPackage.replace('.', '/');
        IntegrationFactory.getInstance().addIntegrationProcessor(ipkg, new FindClassClassBytecodeProcessor());
      }
    }

    // Check if rebel module is in boot class path already.
    // Otherwise -Xbootclasspath/a:<path> parameter is missing.
    if ((configClass == null ? (configClass = new RebelProductInfo[0].getClass().getComponentType()) : configClass).getClassLoader() == (agentClass == null ? (agentClass = new Class[0].getClass().getComponentType()) : agentClass).getClassLoader()) {

      // This is reached only with RebelProductInfo on the bootstrap loader; loaded classes are
      // rewritten first, then the listener is registered, then the initializer runs, and the
      // transformer is added last.
      redefineLoadedClasses(instrumentation);

      registerReloadListener(instrumentation);

      RebelInitializer.initialize();

      addClassFileTransformer(instrumentation);
    } else {
      File rebelJar = RebelUtils.getRebelJarPath();
      // If the JAR sits in the working directory, the suggested option uses the bare file name,
      // otherwise the path as given.
      boolean innerDirectory = rebelJar.getParentFile().equals(new File(System.getProperty("user.dir")));
      log.warnEcho("");
      log.warnEcho("");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("Please rename '" + rebelJar.getName() + "' to '" + RebelProductInfo.getProductFileName() + ".jar'");
      log.warnEcho("or add '-Xbootclasspath/a:" + (innerDirectory ? rebelJar.getName() : rebelJar.getPath()) + "' to the command line!");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("");
      log.warnEcho("");
    }

    // This runs in both branches, whether or not the redefinition happened.
    RebelAgentBootstrap.premain();

    // Only a URLClassLoader system loader is checked and registered, and its registration holds
    // that loader's monitor.
    if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
      ClassReloadChecker.checkAndReload((checkedClass == null ? (checkedClass = new String[0].getClass().getComponentType()) : checkedClass));
      synchronized (ClassLoader.getSystemClassLoader()) {
        ClassLoaderRegistry.registerRebelClassLoader((URLClassLoader) ClassLoader.getSystemClassLoader());
      }
    }
  }

  /**
   * These are filled lazily by the expressions that read them: agentClass is java.lang.Class,
   * configClass is RebelProductInfo and checkedClass is java.lang.String.
   */
  static Class agentClass;
  static Class configClass;
  static Class checkedClass;
  private static void redefineLoadedClasses(Instrumentation instrumentation) {
    try {
      // The array is sized from the processor map, and the loop fills one slot per entry in
      // iteration order.
      ClassDefinition[] definitions = new ClassDefinition[ProcessorRegistry.processors.size()];
      int i = 0;
      for (Iterator it = ProcessorRegistry.processors.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry)it.next();
        Class c = (Class)entry.getKey();
        ClassBytecodeProcessor cbp = (ClassBytecodeProcessor)entry.getValue();
        definitions[i++] = new ClassDefinition(c, transformClassBytes(c, cbp));
      }
      // All classes go in a single call; if it throws, the JVM has redefined none of them and the
      // one-by-one retry below runs.
      instrumentation.redefineClasses(definitions);
      // In this batch path, counts are bumped only when redefinition is enabled, whereas the
      // fallback below bumps them for every class it redefines.
      if (RebelFlags.isRedefinitionEnabled()) {
        for (Iterator it = ProcessorRegistry.processors.keySet().iterator(); it.hasNext(); ) {
          incrementRedefinitionCount((Class)it.next()); 
        }
      }
      RedefinitionInitializer.initializeAfterRedefinition();
    } catch (Throwable t) {
      // One last chance....
      log.error("Transforming failed with", t);
      // ok stays true only if every single-class attempt succeeds; a failing class is logged by
      // name and the loop moves on to the next one.
      boolean ok = true;
      // The one-element array is reused, holding just the class being retried.
      ClassDefinition[] definitions = new ClassDefinition[1];
      for (Iterator it = ProcessorRegistry.processors.entrySet().iterator(); it.hasNext(); ) {
        Class c = null;
        try {
          Map.Entry entry = (Map.Entry)it.next();
          c = (Class)entry.getKey();
          ClassBytecodeProcessor cbp = (ClassBytecodeProcessor)entry.getValue();
          log.info("We try to transform '{}' with '{}'", new Object[]{c.getName(), cbp.getClass().getName()});
          definitions[0] = new ClassDefinition(c, transformClassBytes(c, cbp));
          instrumentation.redefineClasses(definitions);
          incrementRedefinitionCount(c); 
        } catch (Throwable t2) {
          ok = false;
          log.errorEcho("Failed to redefine class on startup '" + (c == null ? null : c.getName()) + "'", t2);
          log.info("Add -Drebel.exclude_from_startup={} to hide the error", new Object[]{c == null ? null : c.getName()});
        }
      }
      if (ok) {
        log.info("Really all successful?");
      }
    }
  }

  private static void registerReloadListener(Instrumentation instrumentation) {
    ReloaderRegistry.register(new InstrumentationReloadListener(instrumentation));
  }

  private static void addClassFileTransformer(Instrumentation instrumentation) {
    instrumentation.addTransformer(new RebelClassTransformer());
  }

  private static void incrementRedefinitionCount(Class c) {
    // enter and exit bracket the reflective access, and the finally keeps them paired even if
    // logging throws.
    ReentryGuard.enter();
    try {
      if (classRedefinedCountField != null) {
        try {
          int count = classRedefinedCountField.getInt(c);
          // This is a plain read followed by a write, e.g. a count of 2 becomes 3.
          classRedefinedCountField.setInt(c, count + 1);
        } catch (IllegalArgumentException e) {
          log.error(null, e);
        } catch (IllegalAccessException e) {
          log.error(null, e);
        }
      }
    } finally {
      ReentryGuard.exit();
    }
  }

  static Logger2 getLog() {
    return log;
  }

  /**
   * Package-visible so other classes here can bump a class's count after redefining it themselves.
   */
  static void markClassRedefined(Class c) {
    AgentInstall.incrementRedefinitionCount(c);
  }

  private static byte[] transformClassBytes(Class c, ClassBytecodeProcessor cbp) {
    // The current bytes are read, a ClassTree is optionally recorded from the untransformed bytes
    // for reflection tracking, and then the processor runs with the class's own loader and dotted
    // name.
    byte[] bytes = ClassFileReader.readClassBytes(c);
    if (RebelFlags.isReflectionTracked()) {
      ClassTree tree = readClassTree(bytes);
      ClassTreeRegistry.register(c, tree);
    }
    byte[] transformedBytes = cbp.process(c.getClassLoader(), c.getName(), bytes);
    // The processed bytes are passed to the logger's dump under the refl label before being
    // returned.
    log.dump("refl" , transformedBytes);
    return transformedBytes;
  }

  private static ClassTree readClassTree(byte[] bytes) {
    // ClassReader walks the bytes into a ClassVisitorAdapter that forwards to the builder, which
    // then produces the tree.
    ClassTreeBuilder builder = new ClassTreeBuilder();
    ClassReader reader = new ClassReader(bytes);
    ClassVisitorAdapter visitor = new ClassVisitorAdapter(builder, null);
    reader.accept(visitor, 1);
    return builder.build();
  }
}
