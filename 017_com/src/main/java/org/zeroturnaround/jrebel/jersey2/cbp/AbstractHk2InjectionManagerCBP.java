/*
 * Javassist processor that ORs the public flag into the processed class's existing modifiers.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the processed class public.
 */
public class AbstractHk2InjectionManagerCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Bitwise OR keeps abstract, final and every other existing modifier bit, and applying it
        // to an already public class changes nothing.
        cc.setModifiers(cc.getModifiers() | Modifier.PUBLIC);
    }

}
