package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Javarebel added utility methods
 *
 */
public abstract class RebelUtils implements ClassTransformer2 {
    
    /** prints error and rethrows it */
    public static RuntimeException echoAndWrap(Throwable e) {
        RebelLogger.errorEcho(e);
        // rethrow never returns normally; the return type lets callers write "throw
        // echoAndWrap(e)".
        return rethrow(e);
    }
    
    /** rethrows an exception */
    public static RuntimeException rethrow(Throwable e) {
        // Errors and unchecked exceptions are rethrown as they are, and any other checked
        // exception is wrapped in RuntimeException.
        if (e instanceof Error) {
            throw (Error)e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        }
        
        // unwrap the target exception of reflective calls
        if (e instanceof InvocationTargetException) {
            // The recursive call always throws, so the wrapped target is thrown instead of its
            // InvocationTargetException.
            rethrow(((InvocationTargetException)e).getTargetException());
        }

        throw new RuntimeException(e);        
    }

    /** Returns the JavaRebel JAR file */
    public static File getJavaRebelJar() {
        // the jar is located through the resource of this class
        String packageFile = RebelUtils.class.getName().replace('.', '/') + ".class";

        // getSystemResource returns null for a class the system class loader cannot see, and the
        // getPath call then throws NullPointerException.
        String jarResolverFile = ClassLoader.getSystemResource(packageFile).getPath();
        String decodedFile = URLDecoder.decode(jarResolverFile);

        // decode jar path
        int jaraddr = decodedFile.indexOf("!/");
        if (jaraddr == -1) {
            throw new RebelRuntimeException2("Could not locate JavaRebel JAR file!");
        }

        // Example: "file:/opt/lib/a.jar!/com/talnolio/javarebel/RebelUtils.class" gives
        // "/opt/lib/a.jar", the text after the first ':' and before "!/".
        String file = decodedFile.substring(decodedFile.indexOf(":")+1, jaraddr);
        return new File(file);
    }


    /** Returns the jar file in which given class resides, or null. */
    public static File getContainingJar(Class cls) {
        String packageFile = cls.getName().replace('.', '/') + ".class";

        URL resource = cls.getResource("/" + packageFile);
        if (resource == null) {
            return null;
        }
        String jarResolverFile = resource.getPath();
        String decodedFile = URLDecoder.decode(jarResolverFile);

        // decode jar path
        int jaraddr = decodedFile.indexOf("!/");
        if (jaraddr == -1) {
            // A class loaded from a directory has no "!/" in its path.
            return null;
        }

        String file = decodedFile.substring(decodedFile.indexOf(":")+1, jaraddr);
        return new File(file);
    }

    /**
     * Prepends the object type to the arguments. Example: name "a/B" and methodDesc "(I)V" give
     * "(La/B;I)V", which is 9 chars.
     */
    public static String buildDescriptor(final String name,
            final String methodDesc) {
        // build descriptor
        char[] descChars = new char[2 + name.length() + methodDesc.length()];
        descChars[0] = '(';

        descChars[1] = 'L'; // object type of the first argument

        System.arraycopy(name.toCharArray(), 0, descChars,
                2, name.length());
        descChars[2 + name.length()] = ';';

        // append the original arguments and return type
        System.arraycopy(methodDesc.toCharArray(), 1, descChars,
                name.length() + 3, methodDesc.length() - 1);

        return new String(descChars);
    }
}
