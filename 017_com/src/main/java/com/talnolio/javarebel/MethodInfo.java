/*
 * Describes one method: its access flags, its name and descriptor interned as a single SymbolTable
 * index, its exceptions and signature as StringCache indices, and a mutable reload order. Identity
 * is the name-descriptor index alone, so methods match across class versions regardless of flags;
 * rewriteForClass hands the method to MethodConverter for its reloadable form.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public final class MethodInfo {

    private final int access;

    /**
     * Shared index for the name and descriptor pair; getName and getDescriptor resolve it through
     * SymbolTable on every call instead of keeping the strings.
     */
    private final Integer nameDescKey;
    private final Integer[] exceptionKeys;
    private final Integer signatureKey;

    /** Reload order of this method, -1 when not set */
    private int reloadOrder = -1;

    /**
     * Null exceptions or a null signature keep a null key; the shorter constructors pass null for
     * one or both, and the two-argument form uses access 0.
     */
    public MethodInfo(int access, String name, String descriptor, String signature, String[] exceptions) {
        this.nameDescKey = SymbolTable.getOrAddIndex(name, descriptor);
        this.access = access;
        this.exceptionKeys = exceptions == null ? null : StringCache.getIndices(exceptions);
        this.signatureKey = signature == null ? null : StringCache.getIndex(signature);
    }

    public MethodInfo(String name, String descriptor) {
        this(0, name, descriptor, null, null);
    }

    public MethodInfo(int access, String name, String descriptor) {
        this(access, name, descriptor, null, null);
    }

    public MethodInfo(int access, String name, String descriptor, String[] exceptions) {
        this(access, name, descriptor, null, exceptions);
    }

    public String getDescriptor() {
        return SymbolTable.getThirdPart(nameDescKey);
    }

    public String getName() {
        return SymbolTable.getSecondPart(nameDescKey);
    }

    public int getAccess() {
        return access;
    }

    public String[] getExceptions() {
        return StringCache.getStrings(exceptionKeys);
    }

    public String getSignature() {
        return StringCache.getString(signatureKey);
    }

    public int getNameDescKey() {
        return nameDescKey.intValue();
    }

    public MethodInfo rewriteForClass(String className) {
        return MethodConverter.toReloadableMethod(className, this);
    }

    public int getReloadOrder() {
        return reloadOrder;
    }

    /**
     * Not part of equals or hashCode, so changing it does not disturb hash-based collections;
     * ClassFileEntry compares it between versions and treats -1 as unset.
     */
    public void setReloadOrder(int reloadOrder) {
        this.reloadOrder = reloadOrder;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append(Modifier.toString(access));
        sb.append(" ");
        sb.append(TypeDescriptor.getReturnType(getDescriptor()));
        sb.append(" ");
        sb.append(getName());
        sb.append("(");
        TypeDescriptor[] params = TypeDescriptor.getArgumentTypes(getDescriptor());
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if (i != params.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        // Exception names follow the closing parenthesis directly, separated by commas, and a set
        // reload order is appended in the form " 3b".
        String[] exceptions = getExceptions();
        if (exceptions != null) {
            for (int i = 0; i < exceptions.length; i++) {
                sb.append(exceptions[i]);
                if (i != exceptions.length - 1) {
                    sb.append(", ");
                }
            }
        }
        if (reloadOrder != -1) {
            sb.append(" ");
            sb.append(reloadOrder);
            sb.append("b");
        }
        return sb.toString();
    }

    // access flags are ignored
    public int hashCode() {
        // Exceptions, signature and reload order are ignored as well, matching equals below.
        return nameDescKey.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        final MethodInfo other = (MethodInfo) obj;

        if (this.nameDescKey == null) {
            if (other.nameDescKey != null) 
                return false;
        } else if (!this.nameDescKey.equals(other.nameDescKey)) 
            return false;

        return true;
    }
}
