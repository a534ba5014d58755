/*
 * Wraps parseAnnotation in the class being loaded with static calls to RebelState#saveAndExit at
 * entry and RebelState#restoreAndEnter at exit, and logs rather than throws when that method is
 * absent.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Saves the tracker state before {@code parseAnnotation} and restores it afterwards.
 */
public class AnnotationParseProcessor extends JavassistClassBytecodeProcessor {

  static Class<?> _trackerStateClass;

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("parseAnnotation");
      StringBuffer expr = new StringBuffer();
      expr.append((_trackerStateClass == null ? _trackerStateClass = new RebelState[0].getClass().getComponentType() : _trackerStateClass).getName())
          .append("#saveAndExit();");
      m.insertBefore(expr.toString());

      expr = new StringBuffer();
      expr.append((_trackerStateClass == null ? _trackerStateClass = new RebelState[0].getClass().getComponentType() : _trackerStateClass).getName())
          .append("#restoreAndEnter();");
      // The true flag inserts the restore call as a finally block, so state is restored on normal
      // return and on a thrown exception alike.
      m.insertAfter(expr.toString(), true);
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().error("Some annotation reloading might not work correctly!", e);
    }
  }

}
