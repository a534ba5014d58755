/*
 * Resolves and caches the eleven reflective Method handles that VfsWrapper invokes on its wrapped
 * object, once per VirtualFile class. forClass checks the concurrent cache, builds an instance on
 * a miss and stores it with putIfAbsent. The handles are final and are shared by all wrappers of
 * that class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

class VirtualFileMethods {
  static ConcurrentHashMap<Class<?>, VirtualFileMethods> cache = new ConcurrentHashMap<Class<?>, VirtualFileMethods>();

  public final Method isFileMethod;

  public final Method isDirectoryMethod;

  public final Method getParentMethod;

  public final Method getNameMethod;

  public final Method toUrlMethod;

  public final Method getChildMethod;

  public final Method getChildrenMethod;

  public final Method getPathNameRelativeToMethod;

  public final Method openStreamMethod;

  public final Method getPhysicalFileMethod;

  public final Method getPathNameMethod;

  public static VirtualFileMethods forClass(Class<?> virtualFileClass) {
    VirtualFileMethods w = cache.get(virtualFileClass);
    if (w == null) {
      w = new VirtualFileMethods(virtualFileClass);
      // When two threads race, the first stored instance wins, and the other caller still returns
      // its own equally built instance.
      cache.putIfAbsent(virtualFileClass, w);
    }
    return w;
  }

  private VirtualFileMethods(Class<?> virtualFileClass) {
    isFileMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "isFile");
    isDirectoryMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "isDirectory");
    getParentMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getParent");
    getNameMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getName");
    toUrlMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "toURL");
    // Only getChild and getPathNameRelativeTo take a parameter: a String name, and an object of
    // the same VirtualFile class as the receiver; the rest are looked up as no-argument methods.
    getChildMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getChild", String.class);
    getChildrenMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getChildren");
    getPathNameRelativeToMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getPathNameRelativeTo", virtualFileClass);
    openStreamMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "openStream");
    getPhysicalFileMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getPhysicalFile");
    getPathNameMethod = ReflectionUtil.getDeclaredMethod(virtualFileClass, "getPathName");
  }
}
