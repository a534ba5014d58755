/*
 * Implements a Javassist class path that looks up class files through the system class loader. A
 * class name is turned into a resource path, which is opened as a stream or resolved to a URL.
 * When a security manager is installed, each lookup runs through
 * `SecurityController.doWithoutSecurityManager`. `find` is timed with a logger stopwatch, and
 * `close` does nothing because no state is held.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class RestrictedClassClassPath implements ClassPath {    
    private static final Logger jrLogger = LoggerFactory.getLogger("Util");
    
    public InputStream openClassfile(final String classname) {
      // For example, "a.b.C" becomes "a/b/C.class".
      final String resourceName = classname.replace('.', '/') + ".class";
      // Without a security manager the lookup is called directly; otherwise it is wrapped in a
      // privileged action.
      if (System.getSecurityManager() == null) {
    	  return ClassLoader.getSystemResourceAsStream(resourceName);
      } else {
    	  return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<InputStream>() {
    		  public InputStream run() {
    			  return ClassLoader.getSystemResourceAsStream(resourceName);
    		  }
    	  });
      }
    }

    public java.net.URL find(final String classname) {
      // The stopwatch may be null, so the finally block checks it before stopping.
      StopWatch sw = jrLogger.createStopWatch("RestrictedClassClassPath#find");
      try {
	        final String resourceName = classname.replace('.', '/') + ".class";
	        if (System.getSecurityManager() == null) {
	      	  return ClassLoader.getSystemResource(resourceName);
	        } else {
	      	  return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URL>() {
	      		  public URL run() {
	      			  return ClassLoader.getSystemResource(resourceName);
	      		  }
	      	  });
	        }
      } finally {
      	// Stops the timer on every return path, including one that throws.
      	if (sw != null)
      		sw.stop();
      }
    }

    public void close() {
    }

}
