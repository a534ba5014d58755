package org.zeroturnaround.javarebel;

/**
 * Is notified when a web resource of a servlet context is added, changed or removed.
 */
public interface ResourceEventListener {

  void onResourceAdd(String path);

  void onResourceChange(String path);

  void onResourceRemove(String path);

}
