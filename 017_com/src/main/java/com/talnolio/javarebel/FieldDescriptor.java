/*
 * Describes one field by its access flags plus its name and descriptor, the last two stored as a
 * single SymbolTable index, with the generic signature kept as a StringCache index. Equality and
 * hashing use only that index, so access flags and signature are ignored; this lets ClassFileEntry
 * match fields across class versions by name and type.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public final class FieldDescriptor {

    private final int access;
    private final Integer nameDescKey;
    private final Integer signatureKey;

    public FieldDescriptor(int access, String name, String descriptor) {
        this(access, name, descriptor, null);
    }

    public FieldDescriptor(int access, String name, String descriptor, String signature) {
        this.access = access;
        this.nameDescKey = SymbolTable.getOrAddIndex(name, descriptor);
        this.signatureKey = signature == null ? null : StringCache.getIndex(signature);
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

    public String getSignature() {
        return StringCache.getString(signatureKey);
    }

    /**
     * Modifiers come from Modifier.toString, e.g. access 10 renders as "private static".
     */
    public String toString() {
        return Modifier.toString(access) + " " + TypeDescriptor.getType(getDescriptor()) + " " + getName();
    }

    @Override
    public int hashCode() {
        return nameDescKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final FieldDescriptor other = (FieldDescriptor) obj;

        // Two instances with the same name and descriptor are equal even when one is static and
        // the other is not.
        if (this.nameDescKey == null) {
            if (other.nameDescKey != null)
                return false;
        } else if (!this.nameDescKey.equals(other.nameDescKey))
            return false;

        return true;
    }
}
