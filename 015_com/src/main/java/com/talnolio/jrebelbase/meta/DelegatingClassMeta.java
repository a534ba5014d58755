/*
 * FieldClassMeta for a class that may be a version of an origin class. Constructing one registers
 * it with VmAccess and shares the origin meta's resolvedMeta. It also points the origin's resolved
 * class at this version when this version is newer. The change set and the loader context record
 * the class as well. register is the entry point and discards the instance, which stays reachable
 * through VmAccess.registerMeta.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassOrigin;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ClassInfo;
import com.talnolio.reload.ChangeSet;

public class DelegatingClassMeta extends FieldClassMeta {
    private final ClassOrigin origin;

    DelegatingClassMeta(Class<?> type, ClassInfo info, ChangeSet changeSet,
            ClassOrigin origin) {
        super(type, info);
        VmAccess.registerMeta(type, this);

        this.origin = origin;
        // With no origin, or when the class is its own origin, the meta resolves to itself.
        // Otherwise the origin's resolved value is replaced when it is unset or when this info's
        // version is higher than that of its current resolved class.
        if (origin == null || origin.getOriginClass() == type) {
            resolvedMeta = this;
        } else {
            DelegatingClassMeta originMeta = delegatingMetaOf(origin.getOriginClass());
            resolvedMeta = originMeta.resolvedMeta;
            if (originMeta.resolved == null ||
                    info.getVersion() > forClass(originMeta.resolved.getResolvedClass()).getInfo().getVersion()) {
                originMeta.resolved = getResolved();
            }
        }

        // Initial versions are not added to the change set.
        if (changeSet != null && !info.isInitialVersion()) {
            changeSet.addClass(type);
            setChangeSet(changeSet);
        }
        info.getLoaderContext().addClassName(type.getName());
    }

    public static void register(Class<?> type, ClassInfo info,
            ChangeSet changeSet, ClassOrigin origin) {
        new DelegatingClassMeta(type, info, changeSet, origin);
    }

    public ClassOrigin getOrigin() {
        return origin;
    }

    /**
     * A class that has not been reloaded resolves to itself. Otherwise the meta of the origin
     * class for the loader context's current generation is looked up, and the resolved class is
     * taken from resolvedMeta.
     */
    @Override
    protected ResolvedClass computeResolved() {
        if (!VmAccess.isReloaded(type)) {
            return newResolved(info, type);
        }
        delegatingMetaOf(origin.getClassFor(info.getLoaderContext().getGeneration()));
        resolved = ((FieldClassMeta) resolvedMeta).getResolved();
        return resolved;
    }
}
