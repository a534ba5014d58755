/*
 * When the JAXWS22 Spring endpoint class is missing, which isCxf31 treats as CXF 3.1, deletes
 * every setService call inside reset. Otherwise the class is left unchanged.
 */
package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class ReflectionServiceFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, final ClassLoader loader, CtClass ct) throws Exception {
    if (isCxf31(cp)) {
      ct.getDeclaredMethod("reset").instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall call) throws CannotCompileException {
          if (call.getMethodName().equals("setService")) {
            // An empty replacement removes the call, so reset no longer calls setService.
            call.replace("");
          }
        }
      });
    }
  }

  private boolean isCxf31(ClassPool cp) {
    return cp.getOrNull("org.apache.cxf.jaxws22.spring.JAXWS22SpringEndpointImpl") == null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
    // Cached output is keyed on the same presence flag, so the two class-pool shapes get separate
    // cache entries.
    return CachingPolicy.keyOnFlags(isCxf31(cp));
  }
}
