// Stand-in for the JDeveloper platform class oracle.ide.config.Preferences (no registry serves it); JDeveloper hands in the real one.
// The IDE-wide preferences, a property storage of hash structures.
package oracle.ide.config;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

public class Preferences implements PropertyStorage {
  private static final Preferences preferences = new Preferences();
  private final HashStructure properties = new HashStructure();

  public static Preferences getPreferences() {
    return preferences;
  }

  public HashStructure getProperties() {
    return properties;
  }
}
