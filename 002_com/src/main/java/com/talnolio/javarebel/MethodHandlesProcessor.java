/*
 * Patches a method-handle implementation class in three ways. makeConstantHandle serves MH_cast
 * from ReflectionFacade.cast. castReference drops its isInstance test and returns the plain cast.
 * Up to three conversion methods have isNullConversion tightened by NullConversionEditor. Each
 * step first looks up its method and skips that step when the method is missing.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReflectionFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MethodHandlesProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the inserted source write MethodType without its package.
    cp.importPackage("java.lang.invoke");

    // Route the MH_cast constant handle to the custom cast implementation
    CtMethod makeConstantHandleMethod = JavassistUtil.getDeclaredMethod(ctClass, "makeConstantHandle");
    if (makeConstantHandleMethod != null) {
      // The early return hands back a static handle for ReflectionFacade.cast(Class, Object),
      // found through IMPL_LOOKUP. Any other constant falls through to the original body.
      makeConstantHandleMethod.insertBefore("if ($1 == MH_cast) {  return java.lang.invoke.MethodHandles.Lookup.IMPL_LOOKUP.findStatic("
              + ReflectionFacade.class.getName()
              + ".class, \"cast\",      MethodType.methodType(Object.class, new Class[] { Class.class, Object.class }));}");
    }

    // castReference skips its isInstance check and always performs the cast itself

    CtMethod computedValueConversions = JavassistUtil.getDeclaredMethod(ctClass, "castReference");
    if (computedValueConversions != null) {
      // isInstance is first forced to true, and then the appended line overrides the return value.
      // For example, castReference(String.class, 5) now throws ClassCastException from Class.cast.
      computedValueConversions.instrument(new IsInstanceEditor(this));
      computedValueConversions.insertAfter("$_ = $1.cast($2);");
    }

    // The variable holds computeValueConversions. Each of the three lookups may yield null, and
    // makePairwiseConvert is matched only with the (MethodHandle, MethodType, int) parameter list.
    CtMethod isNullConversionMethod = JavassistUtil.getDeclaredMethod(ctClass, "computeValueConversions");
    instrumentNullConversion(isNullConversionMethod);
    instrumentNullConversion(JavassistUtil.getDeclaredMethod(ctClass, "valueConversion"));
    instrumentNullConversion(JavassistUtil.getDeclaredMethod(ctClass, "makePairwiseConvert", MethodHandle.class, MethodType.class, int.class));
  }

  /**
   * Does nothing for null, so callers can pass lookup results directly.
   */
  private static void instrumentNullConversion(CtMethod method) throws CannotCompileException {
    if (method == null)
      return;
    method.instrument(new NullConversionEditor());
  }


}
