/*
 * Resolves class names that contain the "$$M$" marker by loading them from the resource of the
 * class named before the marker. tryCreate requires the facade to know the full name, then looks
 * up the base class resource through the facade and, failing that, through the context. loadClass
 * passes the full name, the base name and that resource to the context.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class LambdaClassRef implements ResolvedClass {
  private final String baseName;
  private final String lambdaName;
  private final Resource resource;

  public LambdaClassRef(String baseName, String lambdaName, Resource resource) {
    this.baseName = baseName;
    this.lambdaName = lambdaName;
    this.resource = resource;
  }

  public String getName() {
    return baseName;
  }

  @SuppressWarnings({"unchecked"})
  public Class<?> loadClass(ClassLoaderContext context) throws ClassNotFoundException {
    return context.loadClass(lambdaName, baseName, resource);
  }

  static LambdaClassRef tryCreate(ClassLoaderContext context, String name) {
    Resource resource;

    int markPos = name.indexOf("$$M$");
    if (markPos != -1) {
      if (!ReloadFacade.hasResource(context.getLoader(), name)) {
        return null;
      }

      String mapped = ReloadFacade.transformResourceName(name, context.getLoader());
      // A name that the facade maps elsewhere counts as anonymous, and the context search then
      // uses the mapped name with the marker stripped.
      boolean anonymous = !mapped.equals(name);

      // For example "a.B$$M$1" gives the base class "a.B" and the resource name "a/B".
      String baseClass = name.substring(0, markPos);
      String baseResourceName = baseClass.replace('.', '/');

      resource = ReloadFacade.getResource(context.getLoader(), baseResourceName);

      if (resource == null) {
        try {
          String searchedName = anonymous ? MethodNames.stripMarker(mapped): baseClass;

          if (anonymous) {
            ClassResolver.coreLogger.info("{} replaced anonymous class '{}' with '{}'.", context.getLoaderName(), baseClass, searchedName);
          }

          resource = context.findResource(searchedName);
        } catch (ResourceNotFoundException ignore) {
        }
      }

      if (resource == null) {
        return null;
      }

      return new LambdaClassRef(baseClass, name, resource);
    }
    return null;
  }
}
