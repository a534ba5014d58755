/*
 * Declares a reload operation and a boolean change query.
 */
package org.zeroturnaround.javarebel.spring.data;

public interface JrRepositories {

  public void reload();

  public boolean hasChanged();

}
