/*
 * Both emit methods append a static call to the owner named by instanceStateName, and each call
 * returns an instanceStateDescriptor value. create pops one rebelTypeDescriptor value from the
 * operand stack, and share pops two. The bytecode before share must therefore push two such
 * values.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.instanceStateDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.instanceStateName;
import static com.talnolio.javarebel.ClassNameConstants.rebelTypeDescriptor;

// Emits INVOKESTATIC (184) calls to the proxy factory.
public class ProxyFactoryCalls {

    public static final String CREATE = "create";
    public static final String CREATE_DESC = "(" + rebelTypeDescriptor + ")" + instanceStateDescriptor + "";
    public static void emitCreate(MethodVisitor mg) {
        mg.visitMethodInsn(184, instanceStateName, CREATE, CREATE_DESC, false);
    }

    public static final String SHARE = "share";
    public static final String SHARE_DESC = "(" + rebelTypeDescriptor + "" + rebelTypeDescriptor + ")" + instanceStateDescriptor + "";
    public static void emitShare(MethodVisitor mg) {
        mg.visitMethodInsn(184, instanceStateName, SHARE, SHARE_DESC, false);
    }

}
