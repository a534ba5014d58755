package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Depending on technology, different data can matter when checking whether class structure can be safely reloaded.
 * One check cannot encompass all of such situations, so this class is used to perform actual checks.
 * ClassStructureMonitor is support class and responsible for detecting changes in classes.
 */
public interface ClassStructureChangeDetector {

  /**
   * Checks if structure changed up to the point where restart is necessary.
   *
   * @param previousVersion class version before change
   * @param newVersion new class version
   * @return true if the technology support can't reload this change
   */
  boolean isStructureChanged(Class<?> previousVersion, Class<?> newVersion);
}
