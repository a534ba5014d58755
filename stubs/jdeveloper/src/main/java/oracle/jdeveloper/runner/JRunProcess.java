// Stand-in for the JDeveloper platform class oracle.jdeveloper.runner.JRunProcess (no registry serves it); JDeveloper hands in the real one.
// A process that JDeveloper runs; the IDE implements its members.
package oracle.jdeveloper.runner;

import oracle.jdeveloper.library.JDK;

public class JRunProcess {
  public Object getStarter() {
    throw new UnsupportedOperationException();
  }

  public boolean canStart() {
    throw new UnsupportedOperationException();
  }

  public boolean canTerminate() {
    throw new UnsupportedOperationException();
  }

  public JDK getJdkDefinition() {
    throw new UnsupportedOperationException();
  }
}
