/*
 * Agent entry point. premain registers extra configuration class names from the agent options. It
 * then either redefines the registered runtime classes with rewritten bytecode, when
 * VerifyChecker.sameClassLoader holds, or prints how to enable the disabled features. Finally it
 * installs an instance as a ClassFileTransformer. Classes loaded afterwards pass through
 * transform, which applies the processor registered for that name, if any, before the shared
 * bytecode processors.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.RebelClassLoaders;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.BuiltInIntegrations;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.ClassWriterFactory;
import com.talnolio.javarebel.VerifyChecker;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ReloadException;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ByteCodeWriter;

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

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * JavaRebel agent initialization.
 */
public class AgentInstall implements ClassFileTransformer {

  public AgentInstall() {
  }

  public static void premain(String opts, Instrumentation instr) {

    // Options are comma-separated, so "a.B,c.D" registers "a/B" and "c/D", each with its own
    // FindClassClassBytecodeProcessor. Null or empty options register nothing.
    if (opts != null && !"".equals(opts)) {
      String[] classNames = opts.split(",");
      for (int i = 0; i < classNames.length; i++) {
        BuiltInIntegrations.processorsByClassName.put(classNames[i].replace('.', '/'), new FindClassClassBytecodeProcessor());
      }
    }

    if (VerifyChecker.sameClassLoader) {
      redefineRebelClasses(instr);
    } else {
      File file = ReloadException.locate();
      // When the JAR sits in the working directory, only its file name is printed, for example
      // "-Xbootclasspath/a:x.jar" instead of the full path.
      boolean jarInCurrentDir = file.getParentFile().equals(new File(System.getProperty("user.dir")));
      RebelLog.echo();
      RebelLog.echo("JavaRebel: Some features are disabled,");
      RebelLog.echo("JavaRebel: please rename '" + file.getName() + "' to 'javarebel.jar'");
      RebelLog.echo("JavaRebel: or add '-Xbootclasspath/a:" + (jarInCurrentDir ? file.getName() : file.getPath()) + "'"
        + " to the command line!");
      RebelLog.echo();
    }
    // The redefinition above runs before this transformer is registered, so transform is not
    // applied to those classes.
    instr.addTransformer(new AgentInstall());
    Logger2.init();
  }

  private static void redefineRebelClasses(Instrumentation instr) {
    try {
      // The array has one slot per processorsByClass entry, and i counts the slots filled by the
      // loop.
      ClassDefinition[] definitions = new ClassDefinition[BuiltInIntegrations.processorsByClass.size()];
      int i = 0;
      Iterator it = BuiltInIntegrations.processorsByClass.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry me = (Map.Entry) it.next();
        definitions[i++] = new ClassDefinition((Class) me.getKey(), generateClassBytes((Class) me.getKey(), (ClassWriterFactory) me.getValue()));
      }
      // All registered classes are redefined together in a single call.
      instr.redefineClasses(definitions);
      // register the system class loader as well
      if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
        RebelClassLoaders.registerRebelClassLoader((URLClassLoader) ClassLoader.getSystemClassLoader());
      }
    } catch (Throwable e) {
      // The stack trace is printed before the error is wrapped and rethrown, so premain fails.
      e.printStackTrace();
      throw ReloadException.wrap(e);
    }
  }

  private static byte[] generateClassBytes(Class clazz, ClassWriterFactory factory) {
    // The class file is found through the system class loader in slash form with a .class suffix.
    URL url = ClassLoader.getSystemClassLoader().getResource(clazz.getName().replace('.', '/') + ".class");
    try {
      BufferedInputStream is = new BufferedInputStream(url.openStream());

      try {
        ClassReader reader = new ClassReader(is);
        ByteCodeWriter writer = new ByteCodeWriter(1);
        reader.accept(factory.create(writer), 8);

        byte[] bytes = writer.toByteArray();
        // The rewritten bytes are passed to RebelLog.dump under the label "refl" before being
        // returned.
        RebelLog.dump("refl", bytes);

        return bytes;
      } finally {
        // The stream is closed even when reading or rewriting fails, and any IOException is
        // rethrown unchecked.
        is.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The agent hands over className already in slash form, so it matches processorsByClassName keys
   * without conversion.
   */
  public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    if (BuiltInIntegrations.processorsByClassName.containsKey(className)) {
      RebelLog.log("JavaRebel: Found configuration class " + className + ". Starting configuring ...");
      classfileBuffer = ((ClassBytecodeProcessor) BuiltInIntegrations.processorsByClassName.get(className)).process(loader, className, classfileBuffer);
    }
    return SDKIntegrationImpl.runBytecodeProcessors(loader, className, classfileBuffer);
  }
}
