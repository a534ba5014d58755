/*
 * Declares reset() and a change query; RepositoryExporterResetter calls reset() when
 * repositoriesChanged() returns true.
 */
package org.zeroturnaround.javarebel.spring.data;

public interface JrRepositoryResetter {

  public void reset();

  public boolean repositoriesChanged();

}
