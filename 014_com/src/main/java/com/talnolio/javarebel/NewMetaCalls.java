/*
 * Appends a single static call to newMeta on the owner named by metaFactoryName. The call replaces
 * the class value on top of the operand stack with a value of the metaObjectFactoryDescriptor
 * type.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.metaObjectFactoryDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.metaFactoryName;

// Emits INVOKESTATIC (184) calls to the meta factory.
public class NewMetaCalls {

    public static final String NEW_META = "newMeta";
    public static final String NEW_META_DESC = "(" + classDescriptor + ")" + metaObjectFactoryDescriptor + "";
    public static void emitNewMeta(MethodVisitor mg) {
        mg.visitMethodInsn(184, metaFactoryName, NEW_META, NEW_META_DESC, false);
    }

}
