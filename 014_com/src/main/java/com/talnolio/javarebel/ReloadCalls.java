/*
 * Appends static calls to beforeReload and afterReload on the owner named by reloadStateName.
 * Neither takes arguments, so both can be emitted with nothing prepared on the stack. beforeReload
 * leaves a boolean as an int, and afterReload leaves nothing.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.reloadStateName;

// Emits INVOKESTATIC (184) calls to the reload hooks.
public class ReloadCalls {

    public static final String BEFORE_RELOAD = "beforeReload";
    public static final String BEFORE_RELOAD_DESC = "()Z";
    public static void emitBeforeReload(MethodVisitor mg) {
        mg.visitMethodInsn(184, reloadStateName, BEFORE_RELOAD, BEFORE_RELOAD_DESC, false);
    }

    public static final String AFTER_RELOAD = "afterReload";
    public static final String AFTER_RELOAD_DESC = "()V";
    public static void emitAfterReload(MethodVisitor mg) {
        mg.visitMethodInsn(184, reloadStateName, AFTER_RELOAD, AFTER_RELOAD_DESC, false);
    }

}
