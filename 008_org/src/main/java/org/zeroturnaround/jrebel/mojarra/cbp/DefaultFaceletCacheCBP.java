package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The facelet cache of newer Mojarra versions takes the refresh period from the factory before
 * DefaultFaceletFactoryCBP limits it, so the same limit is applied here: a period above one second
 * or a negative one (never refresh) becomes one second.
 */
public class DefaultFaceletCacheCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtConstructor[] constructors = ctClass.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
            CtClass[] params = constructors[i].getParameterTypes();
            if (params.length == 1 && params[0] == CtClass.longType) {
                constructors[i].insertBefore("if ($1 > 1000L || $1 < 0L) { $1 = 1000L; }");
            }
        }
    }
}
