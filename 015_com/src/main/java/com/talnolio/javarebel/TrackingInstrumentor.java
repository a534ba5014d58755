/*
 * Adds a static jrProfileLogger field to a class being loaded and uses PerfCallEditor to time each
 * method call inside selected method and constructor bodies. Methods are selected by name, with an
 * empty collection selecting all non-abstract ones. Constructors are included when the collection
 * is empty or contains "<init>".
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class TrackingInstrumentor extends JavassistClassBytecodeProcessor {

  private final Collection<String> methodNames;

  public TrackingInstrumentor(Collection<String> methodNames) {
    this.methodNames = methodNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // PerfCallEditor's snippets use jrProfileLogger and StopWatch by simple name, which this field
    // and the package imports make resolvable; a failed add is ignored.
    try {
      cc.addField(CtField.make("private static final Logger jrProfileLogger = LoggerFactory.getLogger(\"Profiler\");", cc));
    } catch (Exception e) {
      // ignored
    }

    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (!Modifier.isAbstract(methods[i].getModifiers()) && (methodNames.size() == 0 || methodNames.contains(methods[i].getName()))) {
        // A new editor for each body starts its stop watch counter at zero, keeping local variable
        // names unique within that body.
        methods[i].instrument(new PerfCallEditor(cc.getSimpleName(), methods[i].getName()));
      }
    }
    if (methodNames.size() == 0 || methodNames.contains("<init>")) {
      CtConstructor[] constructors = cc.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        // Constructors all share the name "<init>", so each is labelled by its index in
        // declaration order, e.g. "<init>0" and "<init>1".
        constructors[i].instrument(new PerfCallEditor(cc.getSimpleName(), "<init>" + i));
      }
    }
  }

}
