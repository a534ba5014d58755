package org.zeroturnaround.javarebel;

/**
 * Finds resources by name.
 */
public interface ResourceSource {

  /**
   * @param name resource name, e.g. <code>com/acme/Foo.class</code>.
   * @return the resource or <code>null</code> if there is none.
   */
  Resource getLocalResource(String name);

  /**
   * @param name resource name.
   * @return all resources of that name or <code>null</code> if there are none.
   */
  Resource[] getLocalResources(String name);

}
