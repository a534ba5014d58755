/*
 * Rewrites a method into a public static (access 9) form. Constructors become __init__, and
 * instance methods keep their name; for both, the descriptor is passed through
 * TypeUtil.prependReceiverType with the class name. <clinit> becomes __rebel_clinit, and static
 * methods keep their descriptor but are renamed by RebelNames.markRsSuffix unless the name is
 * special. Exceptions, signature and the original access are not carried over.
 */
package com.talnolio.javarebel;

public class MethodConverter implements ReservedNames, Opcodes {
    public static MethodInfo toReloadableMethod(String className, MethodInfo method) {
        // 9 = public static
        if (method.getName().equals("<init>")) {
            String reloadDesc = TypeUtil.prependReceiverType(className, method.getDescriptor());
            return new MethodInfo(9, "__init__", reloadDesc);
        } else if (method.getName().equals("<clinit>")) {
            return new MethodInfo(9, "__rebel_clinit", method.getDescriptor());
        } else {
            String descriptor = method.getDescriptor();
            String methodName = method.getName();
            // 8 = static
            if ((method.getAccess() & 8) == 0) {
                descriptor = TypeUtil.prependReceiverType(className, descriptor);
            } else if (!RebelNames.isSpecialName(methodName)) {
                methodName = RebelNames.markRsSuffix(methodName);
            }
            return new MethodInfo(9, methodName, descriptor);
        }
    }
}
