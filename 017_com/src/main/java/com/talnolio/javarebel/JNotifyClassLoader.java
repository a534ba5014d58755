/*
 * Class loader for the JNotify jar that also provides JNotify's native library.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class JNotifyClassLoader extends UrlClassLoaderBase {

  public JNotifyClassLoader(URL u) throws IOException {
    super(u);
  }

  /**
   * Maps the name to the platform file name, such as "libjnotify.so" for "jnotify" on Linux. It
   * finds that file under "jnotify/" through the system class loader, copies it to a temp file
   * deleted at exit and returns that path. It returns null, leaving the default library search,
   * when the resource is missing or copying fails.
   */
  protected String findLibrary(String name) {
    String libname = System.mapLibraryName(name);
    URL u = ClassLoader.getSystemClassLoader().getResource(
        "jnotify/" + libname);
    if (u != null) {
      try {
        File f = File.createTempFile("jrtmp" + name, null);
        f.deleteOnExit();
        RebelFileUtil.copyStreamToFileAndClose(u.openStream(), f);
        return f.getCanonicalPath();

      } catch (IOException e) {
        LoggerFactory.getInstance().echo("Failed to load JNotify native library " + name);
        LoggerFactory.getInstance().errorEcho(e);
      }
    }
    return null;
  }
}
