/*
 * Acts as a name remapper that force-loads each class name it is shown, for the dependency walk in
 * DependentTypeLoader.loadDependentTypes. For each name it records the loader and bumps the load
 * count in per-thread maps, then tries Class.forName through the target loader. Failures go into
 * the shared errors map and into DependentTypeLoader.failedNames under rootName.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;

final class DependencyNameVisitor extends NameRemapper {
  final Set visitedNames;
  final boolean checkAll;
  final Set dependencyNames;
  final ClassLoader loader;
  final Map errors;
  final String rootName;

  DependencyNameVisitor(Set visited, boolean checkAll, Set dependencies, ClassLoader loader, Map errors, String rootName) {
    this.visitedNames = visited;
    this.checkAll = checkAll;
    this.dependencyNames = dependencies;
    this.loader = loader;
    this.errors = errors;
    this.rootName = rootName;
  }

  @Override
  public String map (String name) {
    // Each name is handled once per walk. With checkAll set, only the root's own name, its
    // interfaces and versioned names pass this test.
    if (name != null && !visitedNames.contains(name) && (!checkAll || dependencyNames.contains(name) || ReloadRegistry.isVersionedName(name))
    ) {
      visitedNames.add(name);
      boolean rem = false;
      if (loader != DependentTypeLoader.LOADER_BY_NAME.get().get(name)) {
        // rem is true only when this call adds the entry. For example, the first recording stores
        // a count of 0 and a later one stores 1; loadDependentTypes gives up once the count
        // exceeds 1.
        rem = DependentTypeLoader.LOADER_BY_NAME.get().put(name, loader) == null;
        Integer i = (Integer)DependentTypeLoader.LOAD_COUNTS.get().get(name);
        DependentTypeLoader.LOAD_COUNTS.get().put(name, i == null ? 0 : ++i);
      }
      ResourceRuntime rebelClassLoader = null;
      try {
        rebelClassLoader = ClassLoaderRuntimeRegistry.getRuntime(loader);
        if (rebelClassLoader == null || rebelClassLoader.getPackageDefiner().findLoadedClass(name) == null) {
          // Without a fresh entry, the name is already being loaded on this thread, so loading it
          // again would recurse.
          if (!rem || ReentryGuard2.isActive(name)) {
            // the dependency cannot be loaded here
            errors.put(name, new java.lang.Exception());
            DependentTypeLoader.failedNames.put(rootName, name);
          }
          else {
            // let's try to load class using loaders this dependency would use
            Class c = Class.forName(name.replace('/', '.'), false, loader);
            // now that new class is loaded, we need to call onloaded callbacks
            ReloadRegistry.onClassDefined(c);
          }
        }
      }
      catch (ClassNotFoundException e) {
        errors.put(name, e);
        DependentTypeLoader.failedNames.put(rootName, name);
      }
      catch (LinkageError e) {
        // could not forceload the dependency
        if (rebelClassLoader != null && rebelClassLoader.getPackageDefiner().findLoadedClass(name) == null) {
          errors.put(name, e);
          DependentTypeLoader.failedNames.put(rootName, name);
        }
      }
      finally {
        if (rem) {
          DependentTypeLoader.LOADER_BY_NAME.get().remove(name);
        }
      }
    }
    return null;
  }

  @Override
  public String mapSignature (String original, boolean debug) { return original; }
}
