package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs the main method of a given class through a Rebel class loader.
 */
public class RebelCLI {

  private static Class stringArrayClass;

  /**
   * With no arguments, this only constructs a RebelClassLoader. Otherwise args[0] names the class
   * and the remaining arguments go to its main.
   */
  public static void main(String[] args) {
    try {
      if (args.length == 0) {
        new RebelClassLoader();
        return;
      }

      // Get the Class name
      String name = args[0];

      // Parse this into the arguments array
      String[] s = new String[args.length-1];
      System.arraycopy(args, 1, s, 0, args.length-1);

      // Get the classloader
      ClassLoader cl = new RebelClassLoader();

      // Set the context classloader
      Thread.currentThread().setContextClassLoader(cl);

      // Get the class to run
      Class i = cl.loadClass(name);

      // Get a reference to the main method
      Method m = i.getMethod("main", stringArrayClass==null?(stringArrayClass=classForName("[Ljava.lang.String;")):stringArrayClass);

      // If found run the method
      try {
        // The receiver is null because main is static. The array is wrapped so it arrives as one
        // argument.
        m.invoke(null, new Object[]{s});
      } catch (InvocationTargetException ite) {
        // This unwraps the exception so callers see what main itself threw.
        throw ite.getTargetException();
      }
    } catch (Throwable t) {
      // This never returns normally. The return form only satisfies the compiler.
      throw sneakyThrow(t);
    }
  }

  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
