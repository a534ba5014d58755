/*
 * Launches a main class through a StandaloneClassLoader and passes it the remaining command-line
 * arguments.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RebelCLI {

	public static void main(String[] args) throws Throwable {
		// With no arguments, a loader is created and nothing is run.
		if (args.length != 0) {
			String mainClassName = args[0];
			String[] params = new String[args.length - 1];
			System.arraycopy(args, 1, params, 0, args.length - 1);

			StandaloneClassLoader loader = new StandaloneClassLoader();
			// The context loader is set before loading, so the launched program sees the
			// standalone loader.
			Thread.currentThread().setContextClassLoader(loader);
			Class mainClass = loader.loadClass(mainClassName);
			Method mainMethod = mainClass.getMethod("main", new Class[] { String[].class });

			try {
				mainMethod.invoke(null, new Object[] {params});
			} catch(InvocationTargetException ex) {
				// Rethrows what main itself threw instead of the reflective wrapper.
				throw ex.getTargetException();
			}
		} else {
			new StandaloneClassLoader();
		}
	}
}
