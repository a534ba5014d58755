/*
 * Wraps transformClass so that its body runs with the thread context class loader pushed to
 * ivClassLoader through svThreadContextAccessor, and restored afterwards. The class is left
 * unchanged, with an info log, when that field is absent or its type lacks
 * pushContextClassLoaderForUnprivileged.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WlpJPAPUnitInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      
      // getDeclaredField throws NotFoundException when the field is missing; the catch below
      // handles that case.
      CtField ctField = ctClass.getDeclaredField("svThreadContextAccessor");
      if (!JavassistUtil.hasDeclaredMethod(ctField.getType(), "pushContextClassLoaderForUnprivileged")) {
        LoggerFactory.getLogger("WebSphere").info("Skip JPAPUnitInfo no {}.pushContextClassLoaderForUnprivileged", ctField.getType().getName());
        return;
      }
      
    } catch (NotFoundException nfe) {
      LoggerFactory.getLogger("WebSphere").info("Skip JPAPUnitInfo no this.svThreadContextAccessor");
      return;
    }

    CtMethod mOrginal = ctClass.getDeclaredMethod("transformClass");
    
    // The copy keeps the original body under the name "__transformClass". setBody then turns the
    // original into a wrapper that passes every argument through with $$. The finally block pops
    // the pushed loader even when the copy throws.
    CtMethod mCopy = CtNewMethod.copy(mOrginal, "__" + mOrginal.getName(), ctClass, null);
    ctClass.addMethod(mCopy);
    
    mOrginal.setBody(
        "{" +
        "  Object oldClassLoader = svThreadContextAccessor.pushContextClassLoaderForUnprivileged(this.ivClassLoader);" +
        "  try {" +
        "    return __"+mOrginal.getName()+"($$);" +
        "  } finally {" +
        "    svThreadContextAccessor.popContextClassLoaderForUnprivileged(oldClassLoader);" +
        "  }" +
        "}");

  }
  
  /**
   * Output is never cached for any pool or loader, so the field and method checks in process run
   * every time.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    return CachingPolicy.NEVER;
  }
  
}
