/*
 * For each inner-class entry met during traversal, loads the named nested type through loader if
 * it qualifies. It skips null names, names outside prefix, names already visited, internal or
 * registered names, and classes already loaded. It uses the same per-thread loadingLoaders guard
 * as DependencyLoader, and other callbacks pass to the parent adapter.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;

final class NestedTypeVisitor extends ClassAdapter {
  final String prefix;
  final Set visited;
  final ClassLoader loader;
  
  NestedTypeVisitor(ClassVisitor parent, String prefix, Set visited, ClassLoader loader) { super(parent);
    this.prefix = prefix;
    this.visited = visited;
    this.loader = loader;
  }
  
  @Override
  public void visitInnerClass(String owner, String outer, String name, int access)
  {
    if (owner == null)
      return;
    if (!owner.startsWith(this.prefix))
      return;
    if (this.visited.contains(owner))
      return;
    if (ClassFilter2.isInternalClass(owner))
      return;
    if (ThreadNameRegistry.isRegistered(owner)) {
      return;
    }
    // Added before the loaded-class check, so a name already loaded is not checked again later.
    this.visited.add(owner);
    
    String dotted = owner.replace('/', '.');
    if (LoadedClassFinder.findLoadedClass(this.loader, dotted) != null) {
      return;
    }
    if (this.loader == ((Map)DependencyLoader.loadingLoaders.get()).get(owner)) {
      throw new MissingClassError(owner);
    }
    
    boolean newLoader = ((Map)DependencyLoader.loadingLoaders.get()).put(owner, this.loader) == null;
    try
    {
      // Load failures are swallowed, so a missing nested type never stops the traversal.
      Class.forName(dotted, false, this.loader);
    }
    catch (ClassNotFoundException e) {}catch (ClassDefinitionError e) {}catch (LinkageError e) {}finally
    {
      if (newLoader) {
        ((Map)DependencyLoader.loadingLoaders.get()).remove(owner);
      }
    }
  }
}
