/*
 * Instruments the processed class in a set order. First it adds a static wrapper,
 * jrRetransformClasses0, that brackets retransformClasses0 with RedefineTracker enter and exit
 * calls. Next it prepends a best-effort preload of several jdk.management.resource classes to
 * addInstrumentations and points that method's retransformClasses0 calls at the wrapper. Last it
 * sends the retransformCallback result through JRebelClassFileTransformer.transform.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.RedefineTracker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RetransformProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, final ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod rto = JavassistUtil.getDeclaredMethod(ctClass, "retransformClasses0");
    // The two exit calls in the finally undo the two enter calls in reverse order, so the tracker
    // state unwinds even when retransformClasses0 throws.
    if (rto != null) {
      ctClass.addMethod(CtNewMethod.make(
          "private static void jrRetransformClasses0(Class[] classes) { " +
          " " + RedefineTracker.class.getName() + ".enterTransformLater();" +
          " " + RedefineTracker.class.getName() + ".enterRetransform(classes);" +
          " try { " +
          "   retransformClasses0(classes); " +
          " } finally { " +
          "   " + RedefineTracker.class.getName() + ".exitRetransform();" +
          "   " + RedefineTracker.class.getName() + ".exitTransformLater();" +
          " }" +
          "}", ctClass));
    }

    // getDeclaredMethod throws NotFoundException when addInstrumentations is absent, which fails
    // the whole process call.
    CtMethod ai = ctClass.getDeclaredMethod("addInstrumentations");
    // Preload the jdk.management.resource classes, ignoring any failure
    ai.insertBefore("{  "
            + "try {"
            + "  Class.forName(\"jdk.management.resource.internal.ResourceIdImpl\").getDeclaredClasses();"
            + "  Class.forName(\"jdk.management.resource.internal.ApproverGroup\").getDeclaredClasses();"
            + "  Class.forName(\"jdk.management.resource.ResourceMeter\").getDeclaredClasses();"
            + "  Class.forName(\"jdk.management.resource.SimpleMeter\").getDeclaredClasses();"
            + "  Class.forName(\"jdk.management.resource.internal.TotalResourceContext\").getDeclaredClasses();"
            + "  Class.forName(\"jdk.management.resource.internal.WeakKeyConcurrentHashMap\").getDeclaredClasses();"
            + "} catch (Throwable t) {}"
            + "}");

    // This must come after the wrapper is added, because the rewritten calls name
    // jrRetransformClasses0.
    ai.instrument(new RetransformCallEditor2(this));

    CtMethod m = ctClass.getDeclaredMethod("retransformCallback");
    // $1 is the callback's first argument and $_ the value it returns. On a normal return,
    // insertAfter replaces that value with what transform returns.
    m.insertAfter("$_ = " + JRebelClassFileTransformer.class.getName() +
                  ".transform($1, $_);");
  }

}
