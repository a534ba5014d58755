// Stand-in for the JDeveloper platform class oracle.jdeveloper.runner.JStarter (no registry serves it); JDeveloper hands in the real one.
// Starts Java processes; asks every registered option provider for extra JVM options.
package oracle.jdeveloper.runner;

import java.util.ArrayList;
import java.util.List;

public class JStarter {
  private static final List<JavaOptionProvider> providers = new ArrayList<JavaOptionProvider>();

  public static void addJavaOptionProvider(JavaOptionProvider provider) {
    providers.add(provider);
  }

  public static List<JavaOptionProvider> getJavaOptionProviders() {
    return providers;
  }
}
