/*
 * Patches a field member class so that, after a reload, its flags come from
 * VarHandleUtil.fixChangedFieldModifiers, computed from clazz, name and type. The fix runs at the
 * end of the (Field, boolean) constructor. It also runs at the end of initResolved, but only when
 * its first argument is true and the member is a field. Before a reload, neither method touches
 * flags.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FieldConstructorProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // insertAfter code runs on normal return, after the constructor body has already set
        // flags, clazz, name and type.
        ctClass.getDeclaredConstructor(classPool.get(new String[]{Field.class.getName(), "boolean"}))
                .insertAfter(
                "if (!"+ReloadState.class.getName()+".beforeReload()) {" +
                "  flags = " + VarHandleUtil.class.getName()+".fixChangedFieldModifiers(flags, clazz, name, (Class)type);" +
                "}");

        ctClass.getDeclaredMethod("initResolved")
                .insertAfter("if ($1 && isField() && !" + ReloadState.class.getName()+".beforeReload()) {" +
                "  flags = " + VarHandleUtil.class.getName()+".fixChangedFieldModifiers(flags, clazz, name, (Class)type);" +
                "}");

    }

    @Override
    protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
        // Keys the bytecode cache on the VarHandles flag, so output produced under one setting is
        // kept apart from output produced under the other.
        return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(RebelFlags.isVarHandles());
    }
}
