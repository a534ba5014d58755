/*
 * Wraps an org.jboss.vfs.VirtualFile instance, matched by exact class name. Its methods are called
 * reflectively through Method objects that VirtualFileMethods.forClass supplies for the target's
 * class. Methods that return files, such as getParent, getChild and getChildren, wrap their
 * results again, so callers deal only in wrappers; unwrap gives back the raw object. Every
 * reflective failure surfaces as an unchecked RuntimeException wrapping the cause.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the complexity of dealing with reflected {@code VirtualFile}
 * objects using method invocations.
 * 
 */
public class VirtualFileWrapper {
  private Object target;
  private VirtualFileMethods accessors;

  /**
   * Only the exact VirtualFile class passes, so a subclass is rejected as well.
   */
  public VirtualFileWrapper(Object target) {
    if (!isVirtualFile(target)) {
      throw new IllegalArgumentException("Object is an instance of an unsupported class: " + target.getClass());
    }
    this.target = target;
    this.accessors = VirtualFileMethods.forClass(target.getClass());
  }

  /**
   * A URL whose protocol is not vfs returns false before getContent is called. For a vfs URL, an
   * IOException from getContent gives false rather than propagating.
   */
  public static boolean hasVfsContent(URL url) {
    try {
      return url != null && "vfs".equals(url.getProtocol()) && isVirtualFile(url.getContent());
    } catch (IOException e) {
      return false;
    }
  }

  private static boolean isVirtualFile(Object pathObject) {
    return pathObject != null && pathObject.getClass().getName().equals("org.jboss.vfs.VirtualFile");
  }

  public VirtualFileWrapper getParent() {
    final Object parent = invokeNoArgs(accessors.getParentMethod);
    // A root file has no parent, which gives null here rather than a wrapper.
    if (parent == null) return null;
    return new VirtualFileWrapper(parent);
  }

  public boolean isFile() {
    // The reflected result is a boxed Boolean, so it is compared with Boolean.TRUE to produce a
    // primitive.
    return invokeNoArgs(accessors.isFileMethod).equals(Boolean.TRUE);
  }

  public boolean isDirectory() {
    return invokeNoArgs(accessors.isDirectoryMethod).equals(Boolean.TRUE);
  }

  public URL toURL() {
    return (URL) invokeNoArgs(accessors.toUrlMethod);
  }

  @SuppressWarnings("unchecked")
  public List<VirtualFileWrapper> getChildren() {
    // Each child must itself be a VirtualFile; otherwise the wrapper constructor throws
    // IllegalArgumentException.
    List<Object> children = (List<Object>) invokeNoArgs(accessors.getChildrenMethod);
    List<VirtualFileWrapper> wrappers = new ArrayList<VirtualFileWrapper>();
    for (Object child : children) {
      wrappers.add(new VirtualFileWrapper(child));
    }
    return wrappers;
  }

  public String getPathNameRelativeTo(VirtualFileWrapper o) {
    // Passes the other wrapper's raw target, because the reflected method takes a VirtualFile
    // rather than a wrapper.
    return (String) invoke(accessors.getPathNameRelativeToMethod, o.target);
  }

  public String getName() {
    return (String) invokeNoArgs(accessors.getNameMethod);
  }

  public InputStream openStream() {
    return (InputStream) invokeNoArgs(accessors.openStreamMethod);
  }

  public File getPhysicalFile() {
    return (File) invokeNoArgs(accessors.getPhysicalFileMethod);
  }

  public String getPathName() {
    return (String) invokeNoArgs(accessors.getPathNameMethod);
  }

  public Object unwrap() {
    return target;
  }

  public VirtualFileWrapper getChild(String name) {
    final Object returnValue = invoke(accessors.getChildMethod, name);
    // A null result means there is no child with that name.
    if (returnValue == null) return null;
    return new VirtualFileWrapper(returnValue);
  }

  private Object invokeNoArgs(Method method) {
    // The empty array is taken as the whole varargs array, so the method is invoked with no
    // arguments.
    return invoke(method, new Object[0]);
  }

  private Object invoke(Method method, Object... args) {
    try {
      return method.invoke(target, args);
    } catch (Exception e) {
      // Reflection exceptions are wrapped unchecked, including an InvocationTargetException that
      // carries the target's own failure.
      throw new RuntimeException(e);
    }
  }

}
