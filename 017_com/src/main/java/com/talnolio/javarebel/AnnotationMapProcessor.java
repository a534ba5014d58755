/*
 * Wraps annotationForMap in the class being loaded with static calls, in Javassist's Class#method
 * source syntax, to RebelState#saveAndExit at entry and RebelState#restoreAndEnter at exit.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Saves the tracker state before {@code annotationForMap} and restores it afterwards.
 */
public class AnnotationMapProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Caches RebelState's Class, taken from an array's component type, so both inserts compute its
   * name once.
   */
  static Class<?> _trackerStateClass;

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("annotationForMap");
    StringBuffer expr = new StringBuffer();
    expr.append((_trackerStateClass == null ? _trackerStateClass = new RebelState[0].getClass().getComponentType() : _trackerStateClass).getName())
        .append("#saveAndExit();");
    m.insertBefore(expr.toString());

    expr = new StringBuffer();
    expr.append((_trackerStateClass == null ? _trackerStateClass = new RebelState[0].getClass().getComponentType() : _trackerStateClass).getName())
        .append("#restoreAndEnter();");
    // The true flag inserts the call as a finally block, so restore also runs when
    // annotationForMap throws; a missing method makes getDeclaredMethod throw NotFoundException
    // out of process.
    m.insertAfter(expr.toString(), true);

  }

}
