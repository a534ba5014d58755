/*
 * Instruments every declared constructor of the processed class, rewriting each call to a method
 * named mkdirs; the match is by method name alone, so calls on any receiver type are rewritten.
 */
package org.zeroturnaround.javarebel.integration.niomultipart;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultPartBodyStreamStorageFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    for (CtConstructor ctor : cc.getDeclaredConstructors()) {
      ctor.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // treat an already existing directory as success of mkdirs
          if ("mkdirs".equals(m.getMethodName())) {
            // $proceed($$) makes the original call and $0 is its receiver; for a directory already
            // present mkdirs gives false and exists() gives true, so the result is true, and the
            // || means exists() runs only after a false.
            m.replace(
                "$_ = $proceed($$) || $0.exists();");
          }
        }
      });
    }
  }
}
