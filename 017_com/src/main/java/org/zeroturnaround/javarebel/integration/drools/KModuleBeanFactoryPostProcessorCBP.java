/*
 * Finds the class's declared setApplicationContext method and walks every method call in its body
 * with an ExprEditor; each matching call is replaced in place, passing the receiver loader ($0)
 * and the resource name ($1) along and storing the returned value as the call's result ($_).
 */
package org.zeroturnaround.javarebel.integration.drools;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes <code>setApplicationContext</code> look up resources through
 * <code>IntegrationFactory.getTransparentResources</code> instead of
 * <code>ClassLoader.getResources</code>.
 */
public class KModuleBeanFactoryPostProcessorCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(final ClassPool classPool, final ClassLoader classLoader, CtClass ctClass) throws Exception {
    
    // The replacement source names IntegrationFactory without its package, so the import must be
    // in the pool before instrument compiles it.
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtMethod setApplicationContextMethod = ctClass.getDeclaredMethod("setApplicationContext");

    ExprEditor exprEditor = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Compares against the exact name java.lang.ClassLoader, so a call whose reference names a
        // ClassLoader subclass is not rewritten.
        if ("getResources".equals(m.getMethodName()) && ClassLoader.class.getName().equals(m.getClassName())) {
          m.replace("$_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);");
        }
      }
    };

    setApplicationContextMethod.instrument(exprEditor);
    
  }
}
