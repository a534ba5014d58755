/*
 * Times each method call made inside selected methods and constructors by running
 * StopWatchCallEditor over their bodies. It first adds the imports and the static jrProfileLogger
 * field that the replaced calls depend on.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class StopWatchInstrumenter extends CacheAwareJavassistClassBytecodeProcessor  {

  private final Collection<String> methodNames;

  public StopWatchInstrumenter(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // The replacement code calls jrProfileLogger, so the field must exist before instrument
      // runs; a failure to add it, for example when it already exists, is ignored.
      c.addField(CtField.make("private static final Logger jrProfileLogger = LoggerFactory.getLogger(\"Profiler\");", c));
    } catch (Exception e) {
    }
    CtMethod[] methods = c.getDeclaredMethods();
    for (int i=0; i<methods.length; i++) {
      if (Modifier.isAbstract(methods[i].getModifiers()))
        continue;
      if (methodNames.size()==0 || methodNames.contains(methods[i].getName()))
        methods[i].instrument(new StopWatchCallEditor(c.getSimpleName(), methods[i].getName()));
    }
    // Constructors are selected by the name "<init>" or by an empty collection, and are tagged by
    // index, e.g. "<init>0", "<init>1".
    if (methodNames.size()==0 || methodNames.contains("<init>")) {
      CtConstructor[] constructors = c.getDeclaredConstructors();
      for (int i=0; i<constructors.length; i++) {
        constructors[i].instrument(new StopWatchCallEditor(c.getSimpleName(), "<init>"+i));
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
