/*
 * Entry points for lambda classes. transform runs the bytes through LambdaClassAdapter into a
 * writer that recomputes max stack and locals. linkLambdaClasses records the host and lambda pair
 * and, only while current lambda info exists, registers the definition and adds the class to that
 * info.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.LambdaSupport;
import com.talnolio.jrebelbase.meta.MethodHandleMeta;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

public class LambdaTransformer {

  public static byte[] transform(byte[] bytes, Class<?> hostClass, MarkerContext context) {
    ClassFileReader cr = new ClassFileReader(bytes);
    ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
    ClassVisitor pv = new LambdaClassAdapter(cw, hostClass, context);
    // Expanded frames are needed because the relocation code emits F_NEW frames, which cannot be
    // mixed with compressed ones.
    cr.accept(pv, ClassReader.EXPAND_FRAMES);
    return cw.toByteArray();
  }

  public static void linkLambdaClasses(Class<?> hostClass, Class<?> lambdaClass) {
    MethodHandleMeta.create(hostClass, lambdaClass);
    if (LambdaSupport.getCurrentLambdaInfo() != null) {
      ReloadSupport.onClassDefined(hostClass, lambdaClass);
      LambdaSupport.getCurrentLambdaInfo().addImplementationClass(lambdaClass);
    }
  }

}
