package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.ClassVersions;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Holds a member name together with its owner class and its type.
 */
public class MemberTypeRef {
    /**
     * resolveChanges true means resolveOwner keeps the type unchanged.
     */
    private final String memberName;
    private final boolean resolveChanges;

    private Class<?> owner;
    private Class<?> type;

    MemberTypeRef(Class<?> owner, String memberName, Class<?> type, boolean resolveChanges) {
        this.memberName = memberName;
        this.resolveChanges = resolveChanges;
        this.owner = owner;
        this.type = type;
    }

    String getMemberName() {
        return memberName;
    }

    /**
     * Always replaces owner. Only when resolveChanges is false, and the member's owning class is
     * found and has a single version, is type replaced by its reloaded class. A missing change set then
     * throws IllegalStateException and leaves owner already set.
     */
    synchronized Class<?> resolveOwner(Class<?> targetType) {
        owner = targetType;
        if (!resolveChanges) {
            ClassChange declaringClass = FieldRedirector.findOwnerField(targetType, memberName, type);
            if (declaringClass != null && !declaringClass.getOwner().getLoader().hasMultipleVersions()) {
                ClassVersions changeSet = ClassVersions.resolve(targetType, declaringClass);
                if (changeSet != null) {
                    type = changeSet.getReloadedClass(type);
                } else {
                    throw new IllegalStateException("no change set for class " + declaringClass.getName());
                }
            }
        }
        return type;
    }

    Class<?> getOwner() {
        return owner;
    }

    Class<?> getType() {
        return type;
    }

    boolean isResolveDisabled() {
        return resolveChanges;
    }

    /**
     * Converts against whatever owner is now, so the result depends on whether resolveOwner has
     * run.
     */
    Object convertArgument(Object arg) {
        return ValueConverter.convertArgument(arg, owner);
    }

    @Override
    public String toString() {
        return MiscUtil.identityToString(owner) + "." + memberName + " type " + MiscUtil.identityToString(type);
    }
}
