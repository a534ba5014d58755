/*
 * Rewrites the ThreadPoolExecutor construction inside createAndRegisterBundleStartTracker so that
 * the pool is built with different arguments.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CoreBundleActivatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
    // Sets the thread pool's maximum size to 10 and gives it an unbounded queue
    cc.getDeclaredMethod("createAndRegisterBundleStartTracker").instrument(new ExprEditor(){
        public void edit(NewExpr e) throws CannotCompileException {
            if("java.util.concurrent.ThreadPoolExecutor".equals(e.getClassName())) {
              // For this constructor, $2 is maximumPoolSize and $5 is the work queue. They are
              // reassigned before $proceed($$) passes them on. With an unbounded queue,
              // ThreadPoolExecutor adds no threads beyond the core size. It also throws
              // IllegalArgumentException if the core size exceeds the new maximum of 10.
              e.replace("$2 = 10;"+
                  "$5 = new java.util.concurrent.LinkedBlockingQueue();"+
                  "$_ = $proceed($$);");
            }
        }
    });
  }


}
