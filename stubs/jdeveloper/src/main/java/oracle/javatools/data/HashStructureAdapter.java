// Stand-in for the JDeveloper platform class oracle.javatools.data.HashStructureAdapter (no registry serves it); JDeveloper hands in the real one.
// Base of typed views on one hash structure of a property storage.
package oracle.javatools.data;

public abstract class HashStructureAdapter {
  private final HashStructure hash;

  protected HashStructureAdapter(HashStructure hash) {
    this.hash = hash;
  }

  protected final HashStructure getHashStructure() {
    return hash;
  }

  protected static HashStructure findOrCreate(PropertyStorage storage, String key) {
    return storage.getProperties().getOrCreateHashStructure(key);
  }
}
