package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassByteWriter;
import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.ClassWriterAdapter;
import com.talnolio.javarebel.AgentLocator;
import com.talnolio.javarebel.ByteSource;
import com.talnolio.javarebel.TransformerRegistry;
import com.talnolio.javarebel.RewriteOptions;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.RebelClassLoaderRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Introduces Java 5 javaagent facility to JavaRebel.
 *
 * <p>Java 5 allows to define an "agent" (a piece of Java code) to be used in the same JVM the user's application
 * runs in. There is the only entry point for an agent: <code>premain</code> method. We use this method
 * to set up the JavaRebel runtime.</p>
 *
 * <p>An important feature of agents is they can redefine existing classes. That is, they can modify/replace classes
 * that are already in use in this very JVM.</p> 
 *
 */
public class AgentInstall implements ClassFileTransformer {

  /** An entry point for Java agents. */
  public static void premain(String options, Instrumentation instrumentation) {
    // RewriteOptions is initialised before any option processing, class redefinition or
    // transformer registration below.
    RewriteOptions.initialize();

    // Register a processor for each class listed in the agent options
    if (options != null && !"".equals(options)) {
      // Entries are not trimmed, and split drops only trailing empty strings. So "a.b.C,d.E"
      // registers "a/b/C" and "d/E", while "a.b.C, d.E" registers " d/E" with its leading space.
      String[] classes = options.split(",");
      for (int i = 0; i < classes.length; i++) {
        String className = classes[i].replace('.', '/');
        IntegrationFactory.getInstance().addIntegrationProcessor(className, new FindClassClassBytecodeProcessor());
      }
    }

    // If loaded by the boot loader, redefine all known transformed classes
    if (RewriteOptions.class.getClassLoader() == Class.class.getClassLoader()) {
      // Class.class always has a null loader, so this branch runs only when RewriteOptions was
      // also loaded by the boot loader, that is, when the agent jar is on the boot class path.
      redefineAllClasses(instrumentation);

    } else {
      File path = AgentLocator.locate();
      // File.equals compares abstract pathnames rather than canonical ones, so a relative path and
      // its absolute form count as different here.
      boolean inWorkingDir = path.getParentFile().equals(new File(System.getProperty("user.dir")));
      RebelLogger.echo();
      RebelLogger.echo();
      RebelLogger.echo("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      RebelLogger.echo("JRebel: Please rename '" + path.getName() + "' to 'jrebel.jar'");
      RebelLogger.echo("JRebel: or add '-Xbootclasspath/a:" + (inWorkingDir ? path.getName() : path.getPath()) + "' to the command line!");
      RebelLogger.echo("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      RebelLogger.echo();
      RebelLogger.echo();
    }

    // Registered in both branches. The transformer hands every class back unchanged.
    instrumentation.addTransformer(new AgentInstall());
  }

  /**
   * Redefines every class in TransformerRegistry in one call. Any Throwable, including a missing
   * .class resource, is printed and rethrown wrapped, so premain fails.
   */
  private static void redefineAllClasses(Instrumentation instrumentation) {
    try {
      // Create class definitions
      ClassDefinition[] definitions = new ClassDefinition[TransformerRegistry.transformers.size()];

      // For each known bytecode class create class definitions
      int index = 0;
      // The array is sized from the map before iterating, so the map must not change during this
      // loop. The index advances in step with the iterator.
      for (Iterator i = TransformerRegistry.transformers.entrySet().iterator(); i.hasNext(); index++) {
        Map.Entry entry = (Map.Entry) i.next();
        definitions[index] = new ClassDefinition((Class) entry.getKey(), transformClassBytes((Class) entry.getKey(),
            (ClassTransformer) entry.getValue()));
      }

      // Redefine classes
      instrumentation.redefineClasses(definitions);

      // Register application classloader as rebel if possible
      if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
        // Runs only after the redefinition has succeeded. It is skipped when the system loader is
        // not a URLClassLoader.
        RebelClassLoaderRegistry.registerRebelClassLoader((URLClassLoader) ClassLoader.getSystemClassLoader());
      }
    } catch (Throwable e) {
      e.printStackTrace();
      throw AgentLocator.wrap(e);
    }
  }

  /** Transforms the original class bytes to define it on bootclasspath. */
  private static byte[] transformClassBytes(Class clazz, ClassTransformer transformer) {
    // Find bootloader classloader (.getClassLoader() would return null)
    URL url = ClassLoader.getSystemClassLoader().getResource(clazz.getName().replace('.', '/') + ".class");

    // Transform class bytes
    try {
      // If the resource is not found, url is null and this throws NullPointerException, which the
      // caller's Throwable handler reports.
      BufferedInputStream is = new BufferedInputStream(url.openStream());
      try {
        ByteSource byteSource = new ByteSource(is);
        ClassByteWriter cv = new ClassByteWriter(1);

        // Bytes read from the stream pass through the visitor returned by the transformer before
        // they reach cv.
        byteSource.accept(transformer.transform(new ClassWriterAdapter(cv)), 4);

        byte[] dumpedBytes = cv.toByteArray();
        RebelLogger.dump("refl", dumpedBytes);
        return dumpedBytes;
      } finally {
        // Closed even when reading or transforming throws.
        is.close();
      }
    } catch (IOException e) {
      // Wrapped unchecked so the method fits the caller's loop without a throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the given bytes unchanged for every class.
   */
  public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes)
      throws IllegalClassFormatException {
    return classBytes;
  }
}
