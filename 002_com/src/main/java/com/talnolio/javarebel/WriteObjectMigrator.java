/*
 * At the start of each processed class's declared writeObject0, replaces the first argument with
 * what FieldStateAccess.forceStateMigrate returns for it with true, so the rest of the method
 * works on that value.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WriteObjectMigrator extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("writeObject0").insertBefore("$1 = " + FieldStateAccess.class.getName() + "#forceStateMigrate($1, true);");
    }

}
