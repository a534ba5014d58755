/*
 * Adds a prologue to each declared method of a field handle class, except those that call
 * operationNotSupported, taking the last parameter as the handle. The prologue acts only after
 * boot, and only when the handle's defining class is reloadable. After a reload, the receiver in
 * $1 is first replaced by the choice of VarHandleUtil.pickTarget. The receiver is then cast
 * through ReflectionFacade to the defining class, and up to two value arguments to fieldType.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VarHandleReceiverProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The prologue names ReloaderFactory without its package.
        classPool.importPackage("org.zeroturnaround.javarebel");
        CtMethod[] methods = ctClass.getDeclaredMethods();

        for (CtMethod m : methods) {
            if (JavassistUtil.callsMethod(m, "operationNotSupported")) {
                continue;
            }
            // The count locates the handle as the last parameter and decides how many value
            // arguments are cast.
            int nr = m.getParameterTypes().length;
            // Example: with four parameters the handle is $4. After a reload, $1 becomes
            // pickTarget($4, $1); then $2 and $3 are cast to $4.fieldType, and $1 to
            // $4.getDefiningClass(). With two parameters only $1 is cast. pickTarget runs before
            // the cast, so the cast checks the chosen object.
            m.insertBefore("if (" +
                    VmBooted.class.getName()+".booted && ReloaderFactory.getInstance().isReloadableClass($"+ nr + ".getDefiningClass())) {" +
                    "  if (!" + ReloadState.class.getName() + ".beforeReload()) {" +
                    "    $1 = " + VarHandleUtil.class.getName()+".pickTarget($" + nr + ", $1);" +
                    "  }" +
                    ( (m.getParameterTypes().length >= 3) ? (ReflectionFacade.class.getName() + ".cast($" + nr + ".fieldType, $2);"): "") +
                    ( (m.getParameterTypes().length >= 4) ? (ReflectionFacade.class.getName() + ".cast($" + nr + ".fieldType, $3);"): "") +
                    ReflectionFacade.class.getName() + ".cast($" + nr + ".getDefiningClass(), $1);" +
                    "}");
        }
    }

}
