/*
 * Injects calls to ProfilerHooks.notify, passing the current instance, into classes as Javassist
 * processes them. The call goes after the body of each constructor that calls super, and at the
 * start of each non-static declared method whose name is in the given collection.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class NotifyEntryProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Exact method names matched with contains; an empty collection selects no methods, though
   * constructors are still instrumented.
   */
  private final Collection<String> methodNames;

  public NotifyEntryProcessor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {

    CtConstructor[] constructors = c.getDeclaredConstructors();
    for (int i=0;i<constructors.length;i++) {
      // Constructors that delegate to this(...) are skipped, so a construction notifies from the
      // constructor that reaches super, once its body has run.
      if (constructors[i].callsSuper())
        constructors[i].insertAfter(ProfilerHooks.class.getName()+".notify($0);");
    }
    CtMethod[] methods = c.getDeclaredMethods();
    for (int i=0;i<methods.length;i++) {
      if (Modifier.isStatic(methods[i].getModifiers()))
        continue;
      if (methodNames.contains(methods[i].getName()))
        methods[i].insertBefore(ProfilerHooks.class.getName()+".notify($0);");
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }

}
