/*
 * Rewrites reads of rawModifiers in every constructor of a member class, through
 * RawModifiersFieldEditor, so that modifiers read there are recomputed after a reload. Classes
 * whose superclass lacks getReferenceClass are left untouched.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FieldModifiersProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtClass superClass = ctClass.getSuperclass();
        // The rewritten code calls getReferenceClass, so that method must exist on the superclass
        // for the edit to compile.
        if (JavassistUtil.hasDeclaredMethod(superClass, "getReferenceClass")) {
            CtConstructor[] constructors = ctClass.getDeclaredConstructors();
            for (CtConstructor c : constructors) {
                c.instrument(new RawModifiersFieldEditor(this));
            }
        }
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
        // Keys the bytecode cache on the VarHandles flag, as FieldConstructorProcessor does.
        return CachingPolicy.keyOnFlags(RebelFlags.isVarHandles());
    }
}
