/*
 * Handles names containing "$$M$" whose text from the marker starts with the loader's module
 * prefix. locate first reads cached bytecode for the part before the marker. Failing that, it
 * looks up a resource under that base name, or under the normalized versioned name when the reload
 * support maps the full name elsewhere. loadClass passes the full name as the internal name and
 * the base name as the class name.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassBytesCache;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.util.BytecodeResource;

class MarkedClassLocator implements ClassLocator {
  private final String className;
  private final String internalName;
  private final Resource resource;

  public MarkedClassLocator(String className, String internalName, Resource resource) {
    this.className = className;
    this.internalName = internalName;
    this.resource = resource;
  }

  @Override
  public String getName() {
    return className;
  }

  @Override
  public Resource getResource() {
    return resource;
  }

  @Override
  public Class<?> loadClass(ClassLoaderRegistration reg) throws ClassNotFoundException {
    return reg.loadManagedClass(internalName, className, resource);
  }

  static MarkedClassLocator locate(ClassLoaderRegistration reg, String className) {
    int ind = className.indexOf("$$M$");
    if (ind != -1) {
      if (!matchesMarker(reg.getClassLoader(), className)) {
        return null;
      }

      String anonymous = ReloadSupport.resolveVersionedName(className, reg.getClassLoader());
      boolean anonymousFound = !anonymous.equals(className);

      Resource resource = null;

      String name = className.substring(0, ind);
      // The cache key uses slashes, so a.b.C$$M$x is looked up as a/b/C.
      resource = readBytecode(reg.getClassLoader(), name.replace('.', '/'));

      if (resource == null) {
        try {
          if (anonymousFound) {
            name = NameUtil.normalize(anonymous);
          }
          if (anonymousFound) {
            ClassLocators.LOG.info("{} replaced anonymousx class '{}' with '{}'.", reg.getName(), className.substring(0, ind), name);
          }
          // A StacklessRuntimeException leaves resource null, which rejects the name below.
          resource = reg.lookupResource(name);
        } catch (StacklessRuntimeException e) {
        }
      }

      if (resource == null) {
        return null;
      }

      // The base name goes first and is what getName returns; the full marked name becomes the
      // internal name.
      return new MarkedClassLocator(className.substring(0, ind), className, resource);
    }

    return null;
  }

  private static Resource readBytecode(ClassLoader cl, String resourceName) {
    byte[] bytes = ClassBytesCache.getBytes(cl, resourceName);
    if (bytes == null) {
      return null;
    }

    return new BytecodeResource(resourceName, bytes);
  }

  /**
   * Returns false for a missing module group, a missing marker, or a suffix that does not start
   * with the prefix.
   */
  private static boolean matchesMarker(ClassLoader cl, String className) {
    ReloadModuleGroup module = ReloadSupport.forLoader(cl);
    if (module == null) {
      return false;
    }

    int ind = className.indexOf("$$M$");
    if (ind != -1) {
      return className.substring(ind).startsWith(module.getPrefix());
    }

    return false;
  }

}
