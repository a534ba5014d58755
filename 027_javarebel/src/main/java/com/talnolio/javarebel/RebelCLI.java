/*
 * Launches a program under a RebelClassLoader. The first argument names the class, the loader is
 * installed as the thread's context loader, and the class's public static main(String[]) receives
 * the remaining arguments. With no arguments, only a loader is created.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Command line entry point: runs the main method of the named class through a
 * RebelClassLoader, passing on the remaining arguments.
 */
public class RebelCLI {

    public static void main(String[] args) throws Throwable {
        if (args.length != 0) {
            final String path = args[0];
            // For args {"a.Main", "x"}, classArgs is {"x"}.
            final String[] classArgs = new String[args.length - 1];
            System.arraycopy(args, 1, classArgs, 0, args.length - 1);
            final RebelClassLoader classLoader = new RebelClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            Class mainClass;
            Method main = (mainClass = classLoader.loadClass(path)).getMethod("main", stringArrayClass == null ?
                    (stringArrayClass = classForName("[Ljava.lang.String;"))
                    :
                    stringArrayClass);
            try {
                // The array is wrapped so that it arrives as main's single parameter instead of
                // being spread as the argument list.
                main.invoke(null, new Object[]{classArgs});
            } catch (InvocationTargetException e) {
                // Rethrows what main itself threw instead of the reflective wrapper.
                throw e.getTargetException();
            }
        } else {
            new RebelClassLoader();
        }
    }

    private static Class stringArrayClass;

    private static Class classForName(String desc) {
        try {
            return Class.forName(desc);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
