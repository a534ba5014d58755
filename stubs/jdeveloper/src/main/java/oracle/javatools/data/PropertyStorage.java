// Stand-in for the JDeveloper platform class oracle.javatools.data.PropertyStorage (no registry serves it); JDeveloper hands in the real one.
package oracle.javatools.data;

public interface PropertyStorage {
  HashStructure getProperties();
}
