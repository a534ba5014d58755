/*
 * Per-class reload metadata that maps a loaded class to the class currently implementing it.
 * getResolved caches a ResolvedClass and recomputes it when the cached class has itself been
 * reloaded. computeResolved uses the newest change set to find the target ClassInfo, asks it for
 * the matching implementation, and falls back to the class itself. Other derived state is filled
 * lazily in volatile fields without locks, so racing threads may each compute it.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassLoading;
import com.talnolio.javarebel.ClassNames;
import com.talnolio.javarebel.ClassStructure;
import com.talnolio.javarebel.ClassSlots;
import com.talnolio.javarebel.InterfaceImplementations;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.CallSiteHandle;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassInfo;
import com.talnolio.reload.ClassInfos;
import com.talnolio.reload.ReloadStatus;
import com.talnolio.reload.ChangeSet;

public class FieldClassMeta extends VersionedMeta {
    private final ReloadStatus reloadState;

    /**
     * Base meta this class resolves to. It is set to this before any reload; otherwise it is
     * filled on the first resolveBase call.
     */
    protected volatile ClassMeta resolvedMeta;

    protected volatile ResolvedClass resolved;

    private volatile ChangeSet changeSet;

    /**
     * A value of -1 means not yet computed.
     */
    private volatile int slotCount = -1;

    private volatile Class<?> implementationClass;

    private final FieldClassMeta superMeta;

    private volatile ClassStructure classNode;

    private volatile CallSiteCache callSiteCache;

    FieldClassMeta(Class<?> type, ClassInfo info) {
        super(type, info);

        reloadState = new ReloadStatus(type, info);
        if (ReloadState.beforeReload()) {
            resolvedMeta = this;
        }
        Class<?> superClass = null;
        // A class whose name contains $$D$ mirrors the class named without that marker in the same
        // loader; for example, Foo$$D$Bar looks up FooBar. If that class is not found, superMeta
        // stays null.
        if (type.getName().contains("$$D$")) {
            String name = type.getName().replace("$$D$", "");
            superClass = ClassLoading.findClass(type.getClassLoader(), name);
        }
        this.superMeta = superClass != null
                ? fieldMetaOf(superClass)
                : null;
    }

    /**
     * Returns null without info. Otherwise the structure is fetched from the loader context once
     * and then cached.
     */
    public ClassStructure getClassNode() {
        if (info == null) {
            return null;
        }
        if (classNode == null) {
            classNode = info.getLoaderContext().getStructure(type.getName());
        }
        return classNode;
    }

    public ReloadStatus getReloadState() {
        return reloadState;
    }

    /**
     * Computed once. A class with no slot data gets 0, which makes the call-site array of each
     * ResolvedClass empty.
     */
    private int computeSlotCount() {
        if (slotCount < 0) {
            ClassSlots staticSlots = ClassSlots.forClass(type);
            slotCount = staticSlots != null
                    ? staticSlots.getSlotCount()
                    : 0;
        }
        return slotCount;
    }

    protected ResolvedClass computeResolved() {
        // A mirroring class reuses the info and resolved class of the class it mirrors, but gets a
        // fresh call-site array sized by its own slot count.
        if (superMeta != null) {
            PredefinedResolver superResolved = (PredefinedResolver) superMeta.getResolved();
            return newResolved(superResolved.info, superResolved.resolvedClass);
        }
        if (!VmAccess.isReloaded(type)) {
            return newResolved(info, type);
        }

        // For a reloaded class, the newest change set finds the change set that holds the target
        // type. That change set's name for the type gives the target ClassInfo; if either lookup
        // finds nothing, an IllegalStateException is thrown.
        ChangeSet newest = ClassInfos.getNewestChangeSet();
        ChangeSet target = newest.findChangeSetFor(getTargetType());
        if (target == null) {
            throw new IllegalStateException("failed to find changeset for '" + getTargetType().getName() + "' newest=" + newest.getId());
        }
        String targetName = target.getClassName(getTargetType());
        ClassInfo targetInfo = ClassInfos.getInfoByName(targetName);
        if (targetInfo == null) {
            throw new IllegalStateException("failed to build info for '" + type.getName()
                    + "' newest=" + newest.getId()
                    + " target=" + target.getId()
                    + " target name is '" + targetName + "'");
        }

        // look up by the mapped key first, then by the class itself
        Class<?> implementationClass = targetInfo.findClass(targetInfo.getCounterpartKey(type));

        // The lookup by class can lead back into this meta. The guard lets only the outermost call
        // try it; a nested call falls straight through to the fallback below.
        if (implementationClass == null && !RecursionGuard.isInProgress(this)) {
            try {
                RecursionGuard.markInProgress(this);
                implementationClass = targetInfo.findClass(type);
            } finally {
                RecursionGuard.clearInProgress(this);
            }
        }

        // fallback to the current version
        if (implementationClass == null) {
            return newResolved(info, type);
        }
        return newResolved(targetInfo, implementationClass);
    }

    /**
     * Every ResolvedClass made here gets a call-site array sized by computeSlotCount.
     */
    protected ResolvedClass newResolved(ClassInfo info, Class<?> implementationClass) {
        return new PredefinedResolver(info, implementationClass, computeSlotCount());
    }

    /**
     * @see #computeResolved()
     */
    @Override
    public ResolvedClass getResolved() {
        // Recomputed when unset, when it holds no class, or when its class has since been
        // reloaded.
        if (resolved == null
                || resolved.getResolvedClass() == null
                || VmAccess.isReloaded(resolved.getResolvedClass())) {
            resolved = computeResolved();
        }
        return resolved;
    }

    @Override
    public Class<?> getTargetType() {
        // The target type comes from the base meta, which may belong to another class.
        return (resolveBase()).type;
    }

    @Override
    public Class<?> getCurrentType() {
        // Until this class is reloaded its current type is itself; after that it is the resolved
        // class.
        if (!VmAccess.isReloaded(type)) {
            return type;
        }
        return getResolved().getResolvedClass();
    }

    @Override
    public boolean isFieldMeta() {
        return true;
    }

    private ClassMeta resolveBase() {
        // Missing info, initial versions and ignored class names resolve to this meta. Other
        // versions ask the loader context's base resolver for their base class.
        if (resolvedMeta == null) {
            if (info == null || info.isInitialVersion()
                    || ClassNames.isIgnored(type.getName())) {
                resolvedMeta = this;
            } else {
                resolvedMeta = forClass(info.getLoaderContext().getBaseResolver().resolve(type));
            }
        }
        return resolvedMeta;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    public CallSiteHandle getCallSite(int id) {
        // The cache is rebuilt from this type and the current type when it is missing or when its
        // current class has been reloaded, so handles from an older version are dropped.
        if (callSiteCache == null
                || callSiteCache.currentClass == null
                || VmAccess.isReloaded(callSiteCache.currentClass)) {
            callSiteCache = new CallSiteCache(type, getCurrentType());
        }
        return callSiteCache.getCallSite(id);
    }

    public Class<?> getImplementationClass() {
        // Types that need no generated implementation return themselves. Others fetch the
        // implementation from InterfaceImplementations once and cache it.
        if (!InterfaceImplementations.needsImplementation(type.isInterface(), type.getModifiers())) {
            return type;
        }
        if (implementationClass == null) {
            implementationClass = InterfaceImplementations.getImplementation(type);
        }
        return implementationClass;
    }
}
