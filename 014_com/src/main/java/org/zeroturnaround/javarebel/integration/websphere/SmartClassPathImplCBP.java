/*
 * disableCache instruments getResourceURL and then getResourceURLs, replacing calls inside them by
 * name with constant results: get gives null, containsKey gives false, pathNotInlastNotFound gives
 * true, and getUniversalContainersForPath gives its own second argument. Matching is by method
 * name only, so any call with one of these names in those methods is replaced, whatever its
 * receiver.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables caching in resource lookups
 */
public class SmartClassPathImplCBP extends JavassistClassBytecodeProcessor {
  /**
   * Holds Java source text for a LoggerFactory getLogger call, not a logger object.
   */
  final static String log = LoggerFactory.class.getName()+".getLogger(\"SmartClassPathImplCBP\")";

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    disableCache(ctClass, "getResourceURL");
    disableCache(ctClass, "getResourceURLs");
  }

  /**
   * If the first method is missing, the NotFoundException stops process before the second method
   * is handled.
   */
  private static void disableCache(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    CtMethod getResourceURLMethod = ctClass.getDeclaredMethod(methodName);
    getResourceURLMethod.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("get".equals(m.getMethodName())) {
              m.replace("$_= null;");
            } else if ("containsKey".equals(m.getMethodName())) {
              m.replace("$_= false;");
            } else if ("pathNotInlastNotFound".equals(m.getMethodName())) {
              m.replace("$_= true;");
            } else if ("getUniversalContainersForPath".equals(m.getMethodName())) {
              m.replace("$_= $2;");
            }
          }
        }
    );
  }
}
