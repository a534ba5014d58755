/*
 * Makes each processed class implement AccessorUser by adding a public jrUseGeneratedAccessor
 * method that writes the class's numInvocations field.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.AccessorUser;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JrUseGeneratedAccessorInjector extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        ctClass.addInterface(pool.get(AccessorUser.class.getName()));
        // 2147483646 is Integer.MAX_VALUE minus one; the body compiles only if the class has a
        // numInvocations field that accepts an int.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrUseGeneratedAccessor() {" +
                        "  numInvocations = 2147483646;" +
                        "}", ctClass));
    }

}
