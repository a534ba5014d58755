/*
 * Finds which '$'-named methods of a fixed kernel class loader call findLoadedClass, then rewrites
 * each call to them inside the processed class's loadClass. After the rewrite, a reloadable class
 * result becomes null, so loadClass treats that class as not yet loaded. Detection instruments
 * each candidate with an editor that throws at a findLoadedClass call and reads the exception
 * message as the signal.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Finds the accessor methods of KernelBundleClassLoader that call
 * findLoadedClass and makes loadClass treat their result as not loaded
 * when it is a reloadable class.
 */
public class VirgoThrowAwayClassLoaderCBP extends
    JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");  
    // Looked up by name alone, so only one loadClass method is edited even if several overloads
    // exist.
    final CtMethod loadClassMethod = ctClass.getDeclaredMethod("loadClass");
    
    // Candidates come from the class named here, not from ctClass.
    final CtMethod[] methods = cp.get("org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader").getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      // True for any '$' after index 0, so a name whose only '$' is its first character is
      // skipped.
      if (methods[i].getName().lastIndexOf("$") > 0){
        boolean findLoadedClass = false;

        try{
          // throws to signal that this method calls findLoadedClass
          methods[i].instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
              if ("findLoadedClass".equals(m.getMethodName())) {
                // Throwing aborts the scan at the first match; the message is what the catch block
                // checks.
                throw new CannotCompileException("findLoadedClass"); 
              }
            }
          });          

        } catch (CannotCompileException e) {
          // Compile failures with any other message leave loadClass untouched for this method.
          findLoadedClass = "findLoadedClass".equals(e.getMessage());
          if (findLoadedClass) {
            final String name = methods[i].getName();
            loadClassMethod.instrument(new ExprEditor() {
              public void edit(MethodCall m) throws CannotCompileException {
                if (name.equals(m.getMethodName())) {
                  // $proceed($$) calls the original accessor.
                  m.replace("$_ = $proceed($$);" +
                  "if (ReloaderFactory.getInstance().isReloadableClass($_)){" +
                      "  $_ = null;" +
                  "}");
                }
              }
            });
          }
        }
      }
    }
  }

}
