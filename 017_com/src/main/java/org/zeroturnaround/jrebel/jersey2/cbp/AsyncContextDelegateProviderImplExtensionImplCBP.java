/*
 * Instruments the complete method of the processed class so that every getAndSet call inside it
 * makes complete return early whenever that call yields null.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AsyncContextDelegateProviderImplExtensionImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    
    CtMethod m = cc.getDeclaredMethod("complete");
    m.instrument(new MyExprEditor());
  }
  
  static class MyExprEditor extends ExprEditor{
    @Override
    public void edit(MethodCall m) throws CannotCompileException {    
      if("getAndSet".equals(m.getMethodName())){
        // $proceed($$) runs the original getAndSet with its arguments and stores its result in $_.
        // If the result is null, the injected return leaves complete before any of its later
        // statements run.
        m.replace(
          "{"
            + "   $_ = $proceed($$);"
            + "   if ($_ == null)"
          + "     return;"
          + " }"
        );
      }
    }
  } 
  
}
