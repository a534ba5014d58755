/*
 * Implements the ReloadHooks2 callbacks mostly by forwarding them to ReloadRegistry,
 * ReloadControl, VersionUtils and similar helpers; ReloadRegistry's static initializer installs an
 * instance as ReloadFacade.hooks. The methods with their own logic rewrite names and bytes:
 * special class names are mapped through the current change set, byte slices go to
 * AgentClassFileTransformer, and loaders are matched to marked names by module prefix.
 * Resource-name rewriting stays off until the first reload clears ReloadComparator.BeforeReload.
 */
package com.talnolio.javarebel;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Set;

final class ReloadHookAdapter implements ReloadHooks2 {

    @Override
    public boolean isRegistered(Class<?> reloaded) {
        return ReloadRegistry.getDefiningModule(reloaded) != null;
    }

    @Override
    public Class<?> resolveClass(Class<?> clazz) {
        return VersionUtils.getCurrentClass(clazz);
    }

    @Override
    public String getClassResourceName(Class<?> clazz) {
        return ReloadRegistry.stripMarkerFromClass(clazz);
    }

    @Override
    public Class<?> getEntryClass() {
        return ReloadEntry.class;
    }

    @Override
    public void pauseReloading() {
        ReloadControl.pause();
    }

    @Override
    public void resumeReloading() {
        ReloadControl.resume();
    }

    @Override
    public void flushReloads() {
        ReloadControl.flush();
    }

    @Override
    public void beginReload() {
        ReloadControl.begin();
    }

    @Override
    public void endReload() {
        ReloadControl.end();
    }

    @Override
    public void reset() {
        ReloadControl.reset();
    }

    @Override
    public void addClasses(Set<Class<?>> classes) {
        ReloadRegistry.reload(classes);
    }

    @Override
    public String transformName(ClassLoader loader, String name) {
        // Only names added through ReloadRegistry.addSpecialClass are rewritten; the slash-form
        // name is turned into dots to find the class this loader already holds, and the change set
        // names that class's origin. With no change set or no loaded class the name is returned as
        // is.
        if (!ReloadRegistry.isSpecialClass(name)) {
            return name;
        }

        final ChangeSet changeSet = ReloadRegistry.getCurrentChangeSet();
        if (changeSet != null) {
            final Class<?> fromType = ClassDefiner3.loadedClassOf(loader, name.replace('/', '.'));
            return fromType == null ? name : changeSet.nameOf(VersionUtils.getOriginClass(fromType));
        }

        return name;
    }

    @Override
    public boolean isEnabled() {
        return !ReloadComparator.BeforeReload;
    }

    @Override
    public byte[] transformClassBytes(ClassLoader loader, String name, byte[] originalBytes, int originalStartPos, int originalLength, ProtectionDomain protectionDomain) {
        try {
            // The array is passed on without copying only when the slice covers it exactly; for
            // example start 10 and length 200 copies bytes 10 to 209 into a new array.
            byte[] classBytes = (originalStartPos == 0 && originalLength == originalBytes.length)
                    ? originalBytes
                    : Arrays.copyOfRange(originalBytes, originalStartPos, originalStartPos + originalLength);
            return new AgentClassFileTransformer().transform(loader, name, null, protectionDomain, classBytes);
        } catch (IllegalClassFormatException e) {
            // On a format error the caller gets originalBytes back untouched.
            return originalBytes;
        }
    }

    /**
     * Maps a versioned anonymous class name to its name in the matching change set.
     */
    @Override
    public String transformResourceName(String name, ClassLoader loader) {
        if (!isEnabled()) {
            return name;
        }

        // For "a.B$1$$M$x" the original name is "a.B$1" and the postfix "$$M$x"; the anonymous
        // part is re-resolved through the change set and the postfix is appended again.
        int markerIndex = name.indexOf("$$M$");
        if (markerIndex != -1) {
            String origName = name.substring(0, markerIndex);
            String postfix = name.substring(markerIndex);

            if (InnerClassFinder.isAnonymousClassName(origName)) {
                ChangeSet changeSet = ReloadRegistry.getChangeSetByName(name.replace('.', '/'));
                return changeSet == null ? name : changeSet.resolveAnonymousName(origName.replace('.','/'), loader).replace('/', '.') + postfix;
            }
        }
        return name;
    }

    @Override
    public byte[] loadClassBytes(ClassLoader loader, String name) {
        return LoaderByteCache.getBytes(loader, name);
    }

    @Override
    public boolean hasResource(ClassLoader loader, String name) {
        ReloadModuleGroup module = ReloadRegistry.getModule(loader);
        if (module == null) {
            return false;
        }

        // Only the part from the first "$$M$" is compared; with a group prefix "$$M$_jr_7_", the
        // name "a.B$$M$_jr_7_3" counts as this loader's resource while an unmarked "a.B" does not.
        final int markerIndex = name.indexOf("$$M$");
        if (markerIndex != -1) {
            return name.substring(markerIndex).startsWith(module.getPrefix());
        }
        return false;
    }

    @Override
    public boolean isExcluded(String name) {
        return ReloadClassFilter.isExcludedClass(name);
    }

    @Override
    public Class<?> loadReloadedClass(ClassLoader loader, String name) {
        // The module is found from the marker in the name, so the loader argument plays no part; a
        // ClassNotFoundException leaves the result null.
        ReloadModule module = ReloadRegistry.findModuleByName(name);
        Class<?> clazz = module.findLoaded(name);
        if (clazz == null) {
            try {
                clazz = module.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        return clazz;
    }

    @Override
    public void addLoaders(ClassLoader... loaders) {
        ReloadManager.reload(ClassCollections.asSet(loaders));
    }

    @Override
    public void reloadClass(Class<?> clazz) {
        ReloadRegistry.flipIfNeeded(clazz);
    }

    @Override
    public void invalidateClass(Class<?> clazz) {
        ReloadRegistry.onClassDefined(clazz);
    }

    @Override
    public boolean isIgnored(String clazz) {
        return ReloadRegistry.isSpecialClass(clazz);
    }

    @Override
    public void addClassAlias(Class<?> clazz, String versionName) {
        ReloadRegistry.setClassVersion(clazz, versionName);
    }
}
