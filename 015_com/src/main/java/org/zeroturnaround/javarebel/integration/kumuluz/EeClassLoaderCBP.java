/*
 * Patches a class loader's loadClass(String, boolean) so that a miss in the loaded-class cache is
 * handed to the integration. When findLoadedClass returns null, findReloadableClass is asked for
 * the class before the loader's own lookup goes on.
 */
package org.zeroturnaround.javarebel.integration.kumuluz;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EeClassLoaderCBP extends StandardClassLoaderCBP {
    @Override
    protected void patchFindClass(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
        CtMethod findClassMethod = cc.getDeclaredMethod("loadClass", new CtClass[]{pool.get(String.class.getName()), CtClass.booleanType});
        
        // In the injected code, $0 is the loader that receives the findLoadedClass call and $1 is
        // the class name passed to it. The original findLoadedClass result is kept whenever it is
        // non-null.
        findClassMethod.instrument(
            JavassistUtil.strictMethodCallReplacer(
                    "findLoadedClass",
                    "$_ = $proceed($$);" 
                    + "if ($_ == null) { " 
                    + " $_ = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + "}"));
    }
}
