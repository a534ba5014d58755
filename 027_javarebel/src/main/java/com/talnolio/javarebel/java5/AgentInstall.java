/*
 * Rewrites JDK reflection classes and chosen classloader classes as a java.lang.instrument agent.
 * premain adds any argument class names to the shared static transformers map. When the agent sits
 * on the boot class path, it also swaps in rewritten bytecode for six core classes, built by the
 * load*Bytes helpers. In both cases it then registers an instance whose transform method rewrites
 * each later-loaded class that has a key in the map. The map is only written before that
 * registration, so transform reads a map that no longer changes.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.AgentPaths;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.FieldClassAdapter;
import com.talnolio.javarebel.MethodClassAdapter;
import com.talnolio.javarebel.MethodWrappingAdapter;
import com.talnolio.javarebel.MethodWrappingVisitor;
import com.talnolio.javarebel.ProxyClassAdapter;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.RebelClassLoaderRegistry;
import com.talnolio.javarebel.URLClassLoaderAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Java agent that redefines core reflection classes and instruments
 * known application server classloaders.
 */
public class AgentInstall implements ClassFileTransformer {
  
  /**
   * Set at the start of premain and never reset here, so other code can tell that premain ran.
   */
  public static boolean premainCalled = false;
  /**
   * Set before redefineClasses is tried, so it stays true even if that call throws.
   */
  public static boolean bootRedefined = false;

  /**
   * One shared instance serves every default entry, and those added from agent arguments;
   * DefaultVisitorFactory has no fields.
   */
  static private VisitorFactory defaultTransformer = new DefaultVisitorFactory();

  /**
   * Maps internal class names (slash-separated) to VisitorFactory; raw typed, so transform must
   * cast the value it gets.
   */
  static private Map transformers = new HashMap();

  static {
    // Keys use '/' because transform receives names in that form; a dotted key would never match.
    transformers.put("com/caucho/loader/DynamicClassLoader", defaultTransformer);
    transformers.put("org/apache/catalina/loader/WebappClassLoader", defaultTransformer);
    transformers.put("org/apache/catalina/loader/StandardClassLoader", defaultTransformer);
    transformers.put("org/mortbay/jetty/webapp/WebAppClassLoader", defaultTransformer);
    transformers.put("weblogic/utils/classloaders/GenericClassLoader", defaultTransformer);
    transformers.put("com/sun/enterprise/loader/EJBClassLoader", defaultTransformer);
    transformers.put("com/google/gwt/dev/shell/CompilingClassLoader", defaultTransformer);
    // Of the thirteen entries, these five lines give a dedicated factory; every other entry uses
    // the shared default.
    transformers.put("org/eclipse/osgi/internal/baseadaptor/DefaultClassLoader", new OsgiVisitorFactory());
    transformers.put("com/intellij/util/lang/UrlClassLoader", new IntelliJVisitorFactory());
    transformers.put("com/evermind/naming/ContextClassLoader", defaultTransformer);
    transformers.put("weblogic/utils/classloaders/ChangeAwareClassLoader", new WeblogicVisitorFactory());
    transformers.put("org/jboss/mx/loading/RepositoryClassLoader", new JBossVisitorFactory());
    transformers.put("oracle/classloader/PolicyClassLoader", new OraclePolicyVisitorFactory());
    
  }

  /**
   * Callback used by Java API.
   * 
   * See java.lang.instrument package documentation for more details.
   * 
   */

  public static void premain(String args, Instrumentation i) {

    // Set before any other step, so it holds even if argument parsing or redefinition later
    // throws.
    premainCalled = true;

    // config arg is comma-separated list of binary classnames
    if (args != null && !"".equals(args)) {
      // Names are not trimmed: "a.B,c.D" yields keys "a/B" and "c/D", but "a.B, c.D" yields "
      // c/D", which never matches; a name already present is overwritten with the default factory.
      String[] classNames = args.split(",");
      for (int idx = 0; idx < classNames.length; idx++) {
        transformers.put(classNames[idx].replace('.', '/'), defaultTransformer);
      }
    }

    // Class.class.getClassLoader() is null for the bootstrap loader, so this holds only when
    // AgentInstall was itself loaded from the boot class path.
    if (AgentInstall.class.getClassLoader() == Class.class.getClassLoader()) {
      bootRedefined = true;
      try {
        // All six classes are redefined in one call; a failure in any helper or in redefineClasses
        // reaches the catch and is rethrown, ending premain before addTransformer.
        i.redefineClasses(
            new ClassDefinition[] {
            new ClassDefinition(Class.class, loadClassBytes()),
            new ClassDefinition(Method.class, loadMethodBytes()),
            new ClassDefinition(Field.class, loadFieldBytes()),
            new ClassDefinition(ObjectStreamClass.class, loadObjectStreamClassBytes()),
            new ClassDefinition(URLClassLoader.class, loadURLClassLoaderBytes()),
            new ClassDefinition(Proxy.class, loadProxyBytes())
            });
      } catch (Throwable t) {
        throw AgentPaths.wrap(t);
      }
      // The system loader is registered only when it is a URLClassLoader; otherwise this step is
      // skipped without a message.
      if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
        RebelClassLoaderRegistry.registerRebelClassLoader(
          (URLClassLoader)ClassLoader.getSystemClassLoader()
        );
      }
    } else {
      File agentJar = AgentPaths.jarFile();
      // If the jar's directory equals the working directory, only the file name is printed: a jar
      // /work/x.jar with user.dir /work gives "-Xbootclasspath/a:x.jar".
      boolean relative = agentJar.getParentFile().equals(
          new File(System.getProperty("user.dir")));
      String bootPath = relative ? agentJar.getName() : agentJar.getPath();
      RebelLogger.printBlankLine();
      RebelLogger.logAndPrint("JavaRebel: Some features are disabled,");
      RebelLogger.logAndPrint("JavaRebel: please rename '" + agentJar.getName() + "' to 'javarebel.jar'");
      RebelLogger.logAndPrint(
          "JavaRebel: or add '-Xbootclasspath/a:" + bootPath + "' to the command line!");
      RebelLogger.printBlankLine();
    }

    // Reached in both branches, so loader rewriting works without boot placement; added after
    // redefinition, so the six core classes do not pass through transform.
    i.addTransformer(new AgentInstall());
  }
  

  /* 
   * Each of these reads a core JDK class file from the system classloader
   * and returns it rewritten by the matching adapter.
   */
  
  private static byte[] loadObjectStreamClassBytes() {
    // The resource name is internal, e.g. "java/io/ObjectStreamClass.class"; a null URL makes
    // openStream throw NullPointerException, which the IOException handler does not catch.
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(ObjectStreamClass.class.getName().replace('.', '/') + ".class");
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        ClassVisitor visitor = new MethodWrappingVisitor(writer);
        // All six helpers and transform pass the same writer and accept flags, so every rewritten
        // class is produced the same way.
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        // Each helper logs its result under the same "refl" tag.
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        // Closed in finally, so the stream is released even if parsing or visiting throws.
        in.close();
      }
    } catch (IOException e) {
      // Wrapped unchecked, so the helpers can be called inline inside the ClassDefinition array in
      // premain.
      throw new RuntimeException(e);
    }
  }  

  private static byte[] loadProxyBytes() {
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(Proxy.class.getName().replace('.', '/') + ".class");
    Proxy.isProxyClass(Proxy.class);
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        // Only the adapter differs from the other helpers; here Proxy bytes go through
        // ProxyClassAdapter.
        ClassVisitor visitor = new ProxyClassAdapter(writer);
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }  

  private static byte[] loadURLClassLoaderBytes() {
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(URLClassLoader.class.getName().replace('.', '/') + ".class");
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        // URLClassLoader is rewritten by URLClassLoaderAdapter, and premain redefines it before
        // registering the system loader.
        ClassVisitor visitor = new URLClassLoaderAdapter(writer);
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }  

  private static byte[] loadFieldBytes() {
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(Field.class.getName().replace('.', '/') + ".class");
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        // Field is rewritten by FieldClassAdapter; Method and Class follow below with their own
        // adapters.
        ClassVisitor visitor = new FieldClassAdapter(writer);
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] loadMethodBytes() {
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(Method.class.getName().replace('.', '/') + ".class");
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        ClassVisitor visitor = new MethodClassAdapter(writer);
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] loadClassBytes() {
    URL classFileURL = ClassLoader.getSystemClassLoader().getResource(Class.class.getName().replace('.', '/') + ".class");
    try {
      InputStream in = new BufferedInputStream(classFileURL.openStream());
      try {
        ClassReader reader = new ClassReader(in);
        ClassWriter writer = new ClassWriter(1);
        // Class uses MethodWrappingAdapter, while ObjectStreamClass uses MethodWrappingVisitor.
        ClassVisitor visitor = new MethodWrappingAdapter(writer);
        reader.accept(visitor, 8);
        byte[] bytes = writer.toByteArray();
        RebelLogger.logBytes("refl", bytes);
        return bytes;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  // ClassFileTransformer implementation
  public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // Only an exact internal-name match is rewritten, so a subclass of a listed loader is left
    // unchanged unless it is listed itself.
    if (transformers.containsKey(className)) {
      try {      
        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new ClassWriter(1);
        
        // A fresh visitor is built for each class, because each one wraps that call's own writer.
        VisitorFactory f = (VisitorFactory) transformers.get(className);
        ClassVisitor visitor = f.newVisitor(writer);
        reader.accept(visitor, 8);
        
        byte[] bytes = writer.toByteArray();
        return bytes;  
      } catch (Throwable t) {
        // Never let a Throwable escape from the transformer.
        AgentPaths.wrap(t);
        // On failure the original bytes are returned and the class loads unmodified; the value
        // from AgentPaths.wrap is not used.
        return classfileBuffer;
      }
    } else {
      return classfileBuffer;
    }
  }
}
