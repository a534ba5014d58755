/*
 * Rewrites every declared method of the processed class with Javassist so that each call whose
 * declared target class is exactly java.util.HashMap runs inside a block synchronized on the map
 * it is called on.
 */
package org.zeroturnaround.javarebel.integration.mx4j;

import java.util.HashMap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This plugin for MX4J library wraps every HashMap call in the patched class
 * in a block synchronized on the map.
 */
public class DefaultMBeanRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    CtMethod methods[] = cc.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      try {
        methods[i].instrument(new ExprEditor() {

          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // The match is on the exact class name, so calls made through the Map interface or a
            // HashMap subclass are left alone.
            if (HashMap.class.getName().equals(m.getClassName())) {
              // $0 is the call's target map, $proceed($$) repeats the original call with its
              // arguments, and $_ receives its result.
              m.replace("synchronized ($0) {  $_ = $proceed($$);}");
            }
          }

        });
      } catch (Exception e) {
        // A method that fails to instrument is logged, and the loop goes on to the rest.
        LoggerFactory.getLogger("MX4J").warn("Can't patch MX4J method '{}'. {}", methods[i].getName(), e.getMessage());
      }
    }

    // Logged after the loop even when some methods failed.
    LoggerFactory.getLogger("MX4J").info("MX4J patched.");

  }

}
