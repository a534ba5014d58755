// Stand-in for the JDeveloper platform class oracle.jdeveloper.runner.JavaOptionProvider (no registry serves it); JDeveloper hands in the real one.
// Gives extra JVM options for a process that JDeveloper starts.
package oracle.jdeveloper.runner;

public abstract class JavaOptionProvider {
  public abstract String[] getJavaOptions(JRunProcess process);
}
