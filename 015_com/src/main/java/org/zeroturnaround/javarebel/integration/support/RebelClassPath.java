package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

/**
 * A class path that finds nothing and traces each lookup, so the classes a processor's pool asks
 * for show in the trace log.
 */
class RebelClassPath implements org.zeroturnaround.bundled.javassist.ClassPath {

  public InputStream openClassfile(String classname) {
    JavassistClassBytecodeProcessor.log.trace("Opening class file of {}", classname);
    return null;
  }

  public URL find(String classname) {
    JavassistClassBytecodeProcessor.log.trace("Looking up {}", classname);
    return null;
  }
}
