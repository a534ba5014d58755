package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that can be used to access JBoss VirtualFile data without causing
 * it to depend on VirtualFile class directly.
 */
public class VfsWrapper {
  /**
   * Always an object whose class is named org.jboss.vfs.VirtualFile. It is only reached through
   * reflection, so no JBoss class is needed to compile this.
   */
  private Object target;

  /**
   * Method handles shared per VirtualFile class through the VirtualFileMethods cache.
   */
  private VirtualFileMethods accessor;

  private VfsWrapper(Object virtualFile) {
    if (!isVirtualFile(virtualFile)) {
      throw new IllegalArgumentException("Object is an instance of an unsupported class: " + virtualFile.getClass());
    }
    this.target = virtualFile;
    this.accessor = VirtualFileMethods.forClass(virtualFile.getClass());
  }

  /**
   * Wraps URL that represents JBoss VFS resource.
   *
   * @param vfsUrl URL with "vfs" protocol.
   * @return A wrapped instance of VirtualFile.
   * @throws IllegalArgumentException If the URL's connection is not a JBoss VFS connection.
   */
  public static VfsWrapper wrap(URL vfsUrl) {
    try {
      URLConnection uc = vfsUrl.openConnection();
      if (!isVfsConnection(uc)) {
        throw new IllegalArgumentException("connection is an instance of an unsupported class: " + uc.getClass());
      }
      VirtualFileFields sm = VirtualFileFields.forClass(uc.getClass());
      // The VirtualFile is read from the connection's "file" field. An IOException is rethrown as
      // a RuntimeException.
      return new VfsWrapper(readField(sm.fileField, uc));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean isVfsConnection(URLConnection uc) {
    if (uc == null) {
      return false;
    }
    // Compared by class name, so a class from any loader matches.
    return uc.getClass().getName().equals("org.jboss.vfs.protocol.VirtualFileURLConnection");
  }

  /**
   * @param url URL to test.
   * @return true if url represents a VFS resource, false otherwise.
   */
  public static boolean isVfsUrl(URL url) {
    try {
      // The protocol is checked first, so a non-vfs URL never opens a connection. An IOException
      // counts as false.
      return url != null && "vfs".equals(url.getProtocol()) && isVfsConnection(url.openConnection());
    }
    catch (IOException e) {
      return false;
    }
  }

  private static boolean isVirtualFile(Object o) {
    return o != null && o.getClass().getName().equals("org.jboss.vfs.VirtualFile");
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getParent()
   */
  public VfsWrapper getParent() {
    Object parent = callNoArg(accessor.getParentMethod);
    if (parent == null) {
      return null;
    }
    return new VfsWrapper(parent);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#isFile()
   */
  public boolean isFile() {
    return callNoArg(accessor.isFileMethod).equals(true);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#isDirectory()
   */
  public boolean isDirectory() {
    return callNoArg(accessor.isDirectoryMethod).equals(true);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#toURL()
   */
  public URL toURL() {
    return (URL)callNoArg(accessor.toUrlMethod);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getChildren()
   */
  public List<VfsWrapper> getChildren() {
    // Each child is wrapped. A child of any other class makes the constructor throw
    // IllegalArgumentException.
    List args = (List)callNoArg(accessor.getChildrenMethod);
    List<VfsWrapper> result = new ArrayList<VfsWrapper>();
    for (Object v : args) {
      result.add(new VfsWrapper(v));
    }
    return result;
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getPathNameRelativeTo(org.jboss.vfs.VirtualFile)
   */
  public String getPathNameRelativeTo(VfsWrapper other) {
    // other must be non-null. Its VirtualFile is passed as the only argument.
    return (String)invokeMethod(accessor.getPathNameRelativeToMethod, other.target);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getName()
   */
  public String getName() {
    return (String)callNoArg(accessor.getNameMethod);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#openStream()
   */
  public InputStream openStream() {
    return (InputStream)callNoArg(accessor.openStreamMethod);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getPhysicalFile()
   */
  public File getPhysicalFile() {
    return (File)callNoArg(accessor.getPhysicalFileMethod);
  }

  /**
   * @see org.jboss.vfs.VirtualFile#getPathName()
   */
  public String getPathName() {
    return (String)callNoArg(accessor.getPathNameMethod);
  }

  /**
   * @return Java object representing JBoss Virtual File.
   */
  public Object unwrap() {
    return target;
  }

  public VfsWrapper getChild(String name) {
    // A missing child comes back as null and is returned as null, not wrapped.
    Object result = invokeMethod(accessor.getChildMethod, name);
    if (result == null) {
      return null;
    }
    return new VfsWrapper(result);
  }

  private Object callNoArg(Method m) {
    // An empty array, not one null element, so the method is called with no arguments.
    return invokeMethod(m, new Object[0]);
  }

  private Object invokeMethod(Method m, Object... args) {
    try {
      // Any failure, including one thrown by the VFS method itself, is rethrown wrapped in a
      // RuntimeException.
      return m.invoke(target, args);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Object readField(Field file, Object o) {
    try {
      return file.get(o);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
