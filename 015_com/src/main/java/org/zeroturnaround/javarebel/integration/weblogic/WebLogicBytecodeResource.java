/*
 * Adapts a JrSource, passed in as Object and cast in the constructor, to the Resource interface
 * and names it with the jrbytecode: prefix. toURL builds a URL whose handler serves reads from
 * this same resource, so the URL works without a registered protocol handler.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedActionException;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedExceptionAction;

public class WebLogicBytecodeResource implements Resource {
  
  protected final Logger log = LoggerFactory.getLogger("Weblogic");
  
  private static final String JRBYTECODE_URL_PREFIX = "jrbytecode:";
  
  final JrSource wrapped;
  final String name;
  
  public WebLogicBytecodeResource(Object wrapped, String name) {
    // An argument that is not a JrSource fails here with a ClassCastException.
    this.wrapped = (JrSource) wrapped;
    this.name = name;
  }
  
  public byte[] getBytes() {
    try {
      return wrapped.getBytes();
    } catch (IOException e) {
      // A read failure is reported as null rather than as an exception.
      return null;
    } 
  }

  public long lastModified() {
    return wrapped.lastModified();
  }
  
  public String toString() {
    return JRBYTECODE_URL_PREFIX + name;
  }

  @Override
  public URL toURL() {
    try {
      // Creating a URL with a custom handler can be checked by a security manager, so it runs
      // through SecurityController; a failure is logged and rethrown unchecked.
      return SecurityController.doWithoutSecurityManager(new PrivilegedExceptionAction<URL>() {
        @Override
        public URL run() throws MalformedURLException {
          return new URL(null, JRBYTECODE_URL_PREFIX + name + ".class", new BytecodeURLStreamHandler(WebLogicBytecodeResource.this));
        }
      });
    } catch (PrivilegedActionException e) {
      log.errorEcho(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }
}
