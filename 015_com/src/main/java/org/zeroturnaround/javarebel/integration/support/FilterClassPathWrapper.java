package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * A class path that answers only for the class names its filter accepts, from the wrapped path.
 */
public class FilterClassPathWrapper implements ClassPath {
  private final ClassPath delegate;
  private final ClassFilter filter;

  public FilterClassPathWrapper(ClassPath delegate, ClassFilter filter) {
    this.delegate = delegate;
    this.filter = filter;
  }

  public InputStream openClassfile(String classname) throws NotFoundException {
    return filter.accept(classname) ? delegate.openClassfile(classname) : null;
  }

  public URL find(String classname) {
    return filter.accept(classname) ? delegate.find(classname) : null;
  }

  public String toString() {
    return "filtered[" + delegate + "]";
  }
}
