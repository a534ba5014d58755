/*
 * Adds the MethodAccessor2 interface, looked up in the given pool, to each processed class; no
 * methods are added, so the class itself must declare that interface's methods.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.MethodAccessor2;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JrebelBaseInterfaceInjector extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        ctClass.addInterface(pool.get(MethodAccessor2.class.getName()));
    }

}
