/*
 * Appends one static call to copySpecialProxyState on the owner named by proxyStateCopierName. It
 * pops a single class value and, with a V return, pushes nothing, so the stack shrinks by one.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.proxyStateCopierName;

// Emits INVOKESTATIC (184) calls to the proxy state hook.
public class ProxyStateCalls {

    public static final String COPY_SPECIAL_PROXY_STATE = "copySpecialProxyState";
    public static final String COPY_SPECIAL_PROXY_STATE_DESC = "(" + classDescriptor + ")V";
    public static void emitCopySpecialProxyState(MethodVisitor mg) {
        mg.visitMethodInsn(184, proxyStateCopierName, COPY_SPECIAL_PROXY_STATE, COPY_SPECIAL_PROXY_STATE_DESC, false);
    }

}
