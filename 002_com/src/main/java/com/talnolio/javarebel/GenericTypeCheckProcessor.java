package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleAccess;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Refreshes the static receiver type of VarHandleAccess handles before the generic and exact type
 * checks, so those checks compare against the current type.
 */
public class GenericTypeCheckProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtMethod method = ctClass.getDeclaredMethod("checkVarHandleGenericType");
        // Skipped during the pre-reload phase and for handles that were not made VarHandleAccess.
        method.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload() && $1 instanceof " + VarHandleAccess.class.getName() + ") {" +
                "  "+ VarHandleUtil.class.getName()+".updateStaticReceiverType($1);" +
                "}");


        // Same prologue for the exact-type check.
        method = ctClass.getDeclaredMethod("checkVarHandleExactType");
        method.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload() && $1 instanceof " + VarHandleAccess.class.getName() + ") {" +
                "  "+ VarHandleUtil.class.getName()+".updateStaticReceiverType($1);" +
                "}");
    }

}
