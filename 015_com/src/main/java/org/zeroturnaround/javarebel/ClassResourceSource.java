package org.zeroturnaround.javarebel;

/**
 * Source of the class files and resources of one class loader, registered with
 * {@link Integration#registerClassLoader(ClassLoader, ClassResourceSource)}.
 */
public interface ClassResourceSource extends ResourceSource {

  /**
   * @param className dotted class name
   * @return the class file resource, or null when this source has none
   */
  Resource getClassResource(String className);

  /**
   * @return the resource found by the class loader itself (not its parents), or null
   */
  Resource getLocalResource(String name);

  /**
   * @return the resources found by the class loader itself (not its parents), or null
   */
  Resource[] getLocalResources(String name);
}
