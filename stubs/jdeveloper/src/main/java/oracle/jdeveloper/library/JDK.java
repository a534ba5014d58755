// Stand-in for the JDeveloper platform class oracle.jdeveloper.library.JDK (no registry serves it); JDeveloper hands in the real one.
// A JDK definition of the IDE; the IDE implements its members.
package oracle.jdeveloper.library;

import java.io.File;

public class JDK {
  public File getJavaExecutable() {
    throw new UnsupportedOperationException();
  }

  public Object getJavaVersion() {
    throw new UnsupportedOperationException();
  }
}
