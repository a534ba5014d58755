package org.zeroturnaround.javarebel.jpa;

/**
 * Interface that is implemented on PersistentUnitInfo class
 *
 */
public interface JrPersistenceUnitInfoRebuilder {
  
  /**
   * rebuild the object with fresh class.
   * @return new rebuilt object
   */
  public Object jrRebuildPersistenceUnitInfo();
  
}
