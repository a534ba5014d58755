/*
 * Inserts a call to Profiler2.notify, passing the current object, into a class being loaded. The
 * call goes at the end of each constructor that calls a superclass constructor, and at the start
 * of each non-static declared method whose name is in the collection. Unlike the other processors
 * here, an empty collection selects no methods.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class NotifyInstrumentor extends JavassistClassBytecodeProcessor {

  private final Collection<String> methodNames;

  public NotifyInstrumentor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Constructors that delegate through this(...) are skipped, so an object built through a
      // constructor chain is notified once, by the constructor that calls super.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("" + Profiler2.class.getName() + ".notify($0);" + "");
      }
    }
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // Static methods are excluded because $0, the receiver, exists only in instance methods.
      if (!Modifier.isStatic(methods[i].getModifiers()) && methodNames.contains(methods[i].getName())) {
        methods[i].insertBefore("" + Profiler2.class.getName() + ".notify($0);" + "");
      }
    }
  }

}
