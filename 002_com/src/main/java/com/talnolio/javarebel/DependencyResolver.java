/*
 * Serves as the name remapper while onClassLoad visits a class's bytes. Each referenced type
 * passed to map is resolved as a side effect and reported to ReloadModuleGroup; every name is left
 * unchanged. The type is loaded through the module group's loader or, inside a field or method
 * instruction, through the loader of the instruction's owner. visitedNames is shared with the
 * caller, so each name is handled at most once per walk.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.util.Map;
import java.util.Set;

class DependencyResolver extends NameRemapper {

    ReloadModuleGroup reloadLoader;
    ClassVersions changeSet;
    String rootName;
    Set<String> visitedNames;
    /**
     * Owner type of the field or method instruction being visited, set by RemappingVisitor; null
     * outside instructions.
     */
    String parentName = null;

    DependencyResolver(ReloadModuleGroup reloadLoader, String rootName, ClassVersions changeSet, Set<String> visitedNames) {
        super(Opcodes.ASM9);

        this.reloadLoader = reloadLoader;
        this.rootName = rootName;
        this.changeSet = changeSet;
        this.visitedNames = visitedNames;
    }

    /** forces resolution of the referenced type; names are never remapped */
    @Override
    public String map(String className) {
        if (className == null || visitedNames.contains(className)) {
            return null;
        }
        // skip the boot class path
        if (BootstrapFilter.isJavaBootClass(className)) {
            return null;
        }
        if (ThreadNameRegistry.isRegistered(className)) {
            return null;
        }

        // insert before possible recursion
        visitedNames.add(className);

        String vmName = className.replace('/', '.');

        // A non-null result means the group already has the class, so it is only reported to the
        // loader.
        Class<?> innerClass = reloadLoader.loadClass(vmName);

        // already loaded
        if (innerClass != null) {
            ReloadModuleGroup.notifyLoader(reloadLoader.getClassLoader(), rootName, innerClass);
            return null;
        }

        Map<String, ClassLoader> activeLoaders = ClassLoadingHooks.loadingLoaders.get();
        // guard against duplicate loading of same class
        if (reloadLoader.getClassLoader() == activeLoaders.get(className)) {
            throw new RebelClassLoadingError(className);
        }

        // A type already mapped to another module group for the current generation is only
        // reported as a reload, not loaded here.
        ReloadModuleGroup relatedLoader = reloadLoader.getModuleGroup(className, ReloadSupport.getReloadGeneration());
        if (relatedLoader != null) {
            ReloadModuleGroup.notifyReload(reloadLoader.getClassLoader(), rootName, relatedLoader, vmName);
            return null;
        }

        ClassLoader referenceLoader = reloadLoader.getClassLoader();
        // prefer the loader of the referencing owner type
        if (parentName != null && !className.equals(parentName) && !rootName.equals(parentName)) {
            Class<?> parentClass = reloadLoader.loadClass(parentName.replace('/', '.'));
            if (parentClass != null && parentClass.getClassLoader() != null) {
                referenceLoader = parentClass.getClassLoader();
            } else {
                ReloadModuleGroup parentModule = reloadLoader.getModuleGroup(parentName, ReloadSupport.getReloadGeneration());
                if (parentModule != null) {
                    referenceLoader = parentModule.getClassLoader();
                }
            }
        }
        // mark this type as being checked in this thread
        boolean guardPushed = (ClassLoadingHooks.checkingLoaders.get().put(className, referenceLoader) == null);
        boolean added = (activeLoaders.put(className, referenceLoader) == null);
        try {
            innerClass = Class.forName(vmName, false, referenceLoader);

            ReloadModuleGroup.notifyLoader(referenceLoader, rootName, innerClass);

            // When the owner's loader differs, the type is loaded again through the group's own
            // loader, so both loaders get notified.
            if (reloadLoader.getClassLoader() != referenceLoader) {
                innerClass = Class.forName(vmName, false, reloadLoader.getClassLoader());

                ReloadModuleGroup.notifyLoader(reloadLoader.getClassLoader(), rootName, innerClass);
            }
        } catch (ClassDefinitionError e) {
            ReloadModuleGroup matchedLoader = ReloadSupport.forLoader(e.getLoader());
            if (matchedLoader != null) {
                reloadLoader.addModuleGroup(className, matchedLoader);
                // As in isReloadedHierarchy, the type is promoted only when it or a direct
                // supertype needs reloading; both loaders are still told about the reload.
                if (ClassLoadingHooks.needsReload(changeSet, e.getLoader(), e.getBytes())) {
                    ClassLoadingHooks.promoteDependency(changeSet, className, matchedLoader, e.getBytes());
                }
                ReloadModuleGroup.notifyReload(reloadLoader.getClassLoader(), rootName, matchedLoader, vmName);
                if (reloadLoader.getClassLoader() != referenceLoader) {
                    ReloadModuleGroup.notifyReload(referenceLoader, rootName, matchedLoader, vmName);
                }
            }
        } catch (ClassNotFoundException e) {
            // must cope with optional dependencies
        } catch (IllegalStateException e) {
            // must cope with optional dependencies
        } catch (LinkageError e) {
            // must handle bad dependencies
        } finally {
            if (added) {
                activeLoaders.remove(className);
            }
            if (guardPushed) {
                ClassLoadingHooks.checkingLoaders.get().remove(className);
            }
        }
        // Always null, so the visited bytes keep their original names.
        return null;
    }

    @Override
    public String mapSignature(String name, boolean includeInheritColor) {
        return name;
    }

}
