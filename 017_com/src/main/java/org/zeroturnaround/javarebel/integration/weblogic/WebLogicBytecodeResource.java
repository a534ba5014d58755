/*
 * Presents a JrSource as a Resource that supplies the class bytes, a modification time and a URL.
 * The URL uses its own stream handler, and its connections read from the same JrSource.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

public class WebLogicBytecodeResource implements Resource {

  protected final Logger log = LoggerFactory.getLogger("Weblogic");
  private final static String JRBYTECODE_URL_PREFIX = "jrbytecode:";

  private final JrSource wrapped;
  private final String name;

  /**
   * Any object that does not implement JrSource fails here with a ClassCastException.
   */
  public WebLogicBytecodeResource(Object byteSource, String name) {
    this.wrapped = (JrSource)byteSource;
    this.name = name;
  }

  public byte[] getBytes() {
    try {
      return wrapped.getBytes();
    } catch (IOException e) {}
    return null;
  }

  public long lastModified() {
    return wrapped.lastModified();
  }

  public String toString() {
    return JRBYTECODE_URL_PREFIX + name;
  }

  public URL toURL() {
    try {
      return (URL)AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws MalformedURLException {
          // For example, the name "com/x/Foo" gives "jrbytecode:com/x/Foo.class". The URL carries
          // its own handler, so the scheme needs no registration. Under a security manager,
          // supplying a handler needs a permission, which is why this runs in doPrivileged.
          return new URL(null, JRBYTECODE_URL_PREFIX + name + ".class", new BytecodeURLStreamHandler());
        }
      });
    } catch (PrivilegedActionException e) {
      // The failure is logged, then rethrown unchecked.
      log.errorEcho(e.getMessage(), e);
      throw  new RuntimeException(e);
    }
  }

  class BytecodeURLConnection extends URLConnection {
    protected BytecodeURLConnection(URL url) {
      super(url);
    }

    /**
     * There is nothing to open; getInputStream reads straight from the wrapped source.
     */
    public void connect() throws IOException {
    }

    public InputStream getInputStream() throws IOException {
      return wrapped.getInputStream();
    }

    public int getContentLength() {
      long length = wrapped.length();
      // A length that cannot fit in an int is rejected instead of being truncated.
      if (Integer.MAX_VALUE >= length && length >= Integer.MIN_VALUE) {
        return (int) length;
      } else {
        throw new IllegalArgumentException("Not safe to cast from long to int");
      }
    }
  }

  class BytecodeURLStreamHandler extends URLStreamHandler {
    protected URLConnection openConnection(URL u) {
      return new BytecodeURLConnection(u);
    }
  }
}
