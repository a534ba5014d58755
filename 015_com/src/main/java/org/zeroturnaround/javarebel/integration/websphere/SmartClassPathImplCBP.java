/*
 * Turns off lookup caching in three resource-lookup methods by running one editor over
 * getResourceURL, getResourceURLs and getByteResourceInformation, so that each matching call
 * returns a constant or one of its own arguments instead of consulting stored state.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SmartClassPathImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    disableCache(ct, "getResourceURL");
    disableCache(ct, "getResourceURLs");
    disableCache(ct, "getByteResourceInformation");
  }

  /**
   * Calls are matched by name only, so every get or containsKey inside the method is neutralized,
   * whatever its receiver; a missing method makes getDeclaredMethod throw NotFoundException.
   */
  private static void disableCache(CtClass ct, String method) throws CannotCompileException, NotFoundException {
    ct.getDeclaredMethod(method).instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if("get".equals(mc.getMethodName())) {
          // A get that yields null and a containsKey that yields false make every lookup behave as
          // a miss, so the method computes its result afresh each time.
          mc.replace("$_= null;");
        } else if("containsKey".equals(mc.getMethodName())) {
          mc.replace("$_= false;");
        } else if("pathNotInlastNotFound".equals(mc.getMethodName())) {
          // This check is forced to true whatever path it is given.
          mc.replace("$_= true;");
        } else if("getUniversalContainersForPath".equals(mc.getMethodName())) {
          // $2 is the call's second argument, so the call hands that argument straight back
          // instead of computing anything.
          mc.replace("$_= $2;");
        }
      }
    });
  }
}
