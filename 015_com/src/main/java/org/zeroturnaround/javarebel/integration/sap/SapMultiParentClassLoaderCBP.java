/*
 * Rewrites a class loader's bytecode with Javassist so that it unregisters itself from
 * IntegrationFactory in prepareForRemove, and so that four lookup methods read the jarResourceSet
 * field as false for any name that SapResourceUtil.isRebelResource accepts. Each hook is optional:
 * a method the class does not declare is skipped without error.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SapMultiParentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Unregistering runs before the loader's own removal code; the empty catch skips classes that
    // have no prepareForRemove.
    try {
      ctClass.getDeclaredMethod("prepareForRemove").insertBefore("{"
          + "  IntegrationFactory.getInstance().unregisterClassLoader($0);"
          + "}");
    } catch (NotFoundException e) {}

    processRebelResourceDelegation(pool, ctClass, "findClassInLoaderGraph");
    
    processRebelResourceDelegation(pool, ctClass, "getResourceAsStream");
    processRebelResourceDelegation(pool, ctClass, "getResource");
    processRebelResourceDelegation(pool, ctClass, "findResources");
  }
  
  private void processRebelResourceDelegation(ClassPool pool, CtClass ctClass, String methodName) throws CannotCompileException {
    try {
      CtMethod meth = ctClass.getDeclaredMethod(methodName);
      // Saving $1 in a new local at entry lets the replacement expression below refer to the
      // requested name wherever the field read occurs in the body.
      meth.addLocalVariable("__name", pool.get(String.class.getName()));
      meth.insertBefore("__name = $1;");
      
      meth.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          // Only reads of jarResourceSet are rewritten: for a name isRebelResource accepts, the
          // expression yields false even when the field is true, while other names see the field's
          // value unchanged.
          if (f.isReader() && "jarResourceSet".equals(f.getFieldName())) {
            f.replace("$_ = $proceed($$) && !" + SapResourceUtil.class.getName() + ".isRebelResource(__name);");
          }
        }
      });
    } catch (NotFoundException e) {
      // ignore
    }
  }

}
