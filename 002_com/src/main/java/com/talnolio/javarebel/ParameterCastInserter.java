/*
 * Adds a prologue to each declared method of an array handle class, except computeOffset and
 * methods that call operationNotSupported. After a reload, a non-null first argument is swapped
 * for the result of ArrayForwarder.arrayOriginal. After boot, if the handle's varType is
 * reloadable, arguments are cast through ReflectionFacade: the first to the handle's array type,
 * and the third and fourth, when present, to its component type.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ParameterCastInserter extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The prologue names ReloaderFactory without its package.
        classPool.importPackage("org.zeroturnaround.javarebel");
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if ("computeOffset".equals(m.getName()) || JavassistUtil.callsMethod(m, "operationNotSupported")) {
                continue;
            }
            // The handle is taken as the last parameter. Example: with five parameters the handle
            // is $5; $3 and $4 are cast to the component type of $5.coordinateTypes[0], then $1 to
            // coordinateTypes[0]. With four parameters only $3 and $1 are cast, and with three
            // only $1. The arrayOriginal swap happens first, so the cast checks the swapped array.
            m.insertBefore("if (!" + ReloadState.class.getName()+".beforeReload() && $1 != null) {  $1 = " +
                    ArrayForwarder.class.getName() + ".arrayOriginal((Object[])$1);" +
                    "}" +
                    "if (" +
                    VmBooted.class.getName() + ".booted && ReloaderFactory.getInstance().isReloadableClass($" +
                            m.getParameterTypes().length + ".varType())) {" +
                    ((m.getParameterTypes().length > 3) ?
                        (ReflectionFacade.class.getName() + ".cast($" + m.getParameterTypes().length + ".coordinateTypes[0].getComponentType(), $3);"): "") +
                    ((m.getParameterTypes().length > 4) ?
                        (ReflectionFacade.class.getName() + ".cast($" + m.getParameterTypes().length + ".coordinateTypes[0].getComponentType(), $4);"): "") +
                    ReflectionFacade.class.getName() + ".cast($" + m.getParameterTypes().length + ".coordinateTypes[0], $1);" +
                    "}");
        }

    }

}
