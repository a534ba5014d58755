/*
 * Adapts a plain ClassLoader to RebelClassLoader3 by calling its protected defineClass,
 * getPackage, definePackage and findLoadedClass methods through reflection. The static block looks
 * these up once and makes them accessible; if any is missing, class initialization fails with a
 * RuntimeException. Each instance owns a ClassLoaderState built from the loader and a resource
 * source, and all reflective calls target that state's loader. defineRebelClass defines the
 * package first, taking its attributes from the jar manifest where it can, then the class.
 * defineInternalClass wraps the same work in MonitorLock enter and exit calls.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Exposes the protected class and package defining methods of an ordinary
 * class loader through reflection.
 */
class ReflectiveRebelClassLoader implements RebelClassLoader3 {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  /**
   * Shared by all instances and set only in the static block below.
   */
  private static Method defineMethod;
  private static Method definePackageMethod;
  private static Method getPackageMethod;
  private static Method findLoadedClassMethod;

  private ClassLoaderState runtime;

  static {
    try {
      defineMethod = ClassLoader.class.getDeclaredMethod(
          "defineClass",
          new Class[] { String.class, byte[].class, Integer.TYPE, Integer.TYPE, ProtectionDomain.class });
      defineMethod.setAccessible(true);

      getPackageMethod = ClassLoader.class.getDeclaredMethod("getPackage", new Class[] { String.class });
      getPackageMethod.setAccessible(true);

      definePackageMethod = ClassLoader.class.getDeclaredMethod(
          "definePackage",
          new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, String.class,
              URL.class });
      definePackageMethod.setAccessible(true);

      findLoadedClassMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[] { String.class });
      findLoadedClassMethod.setAccessible(true);
    } catch (NoSuchMethodException err) {
      throw new RuntimeException(err);
    }
  }

  public ReflectiveRebelClassLoader(URLClassLoader loader) {
    // A URLClassLoader that itself implements ClassResourceSource serves as its own source; any
    // other is wrapped in a UrlClassResourceSource.
    this(loader, (loader instanceof ClassResourceSource) ? (ClassResourceSource) loader : new UrlClassResourceSource(loader));
  }

  public ReflectiveRebelClassLoader(ClassLoader loader, ClassResourceSource classpath) {
    runtime = new ClassLoaderState(loader, classpath);
  }

  public Class defineRebelClass(String className, byte[] byteCode, ProtectionDomain domain) {
    try {
      // Classes in the default package skip package definition. For "a.b.C" the package is "a.b".
      if (className.lastIndexOf('.') != -1) {
        final String packageName = className.substring(0, className.lastIndexOf('.'));
        // Only one thread at a time may check and define the package in this class loader.
        synchronized (runtime.getClassLoader()) {
          // Define the package if the class loader does not know it yet.
          if (getPackageMethod.invoke(runtime.getClassLoader(), new Object[] { packageName }) == null) {
            definePackageFromManifest(className, packageName);
          }
        }
      }

      // Defines the whole array, from offset 0 to byteCode.length, in the given protection domain.
      Class rebelClass = (Class) defineMethod.invoke(runtime.getClassLoader(), new Object[] { className, byteCode, new Integer(0),
          new Integer(byteCode.length), domain });

      return rebelClass;
    } catch (InvocationTargetException err) {
      // RebelClassNotFoundError is rethrown without being logged.
      if (!(err.getTargetException() instanceof RebelClassNotFoundError)) {
        CORE_LOG.error(err.getTargetException());
      }
      // The exception thrown by the invoked method itself, not the reflection wrapper, is passed
      // to callers.
      throw ClassPathUtil.rethrow(err.getTargetException());
    } catch (Throwable err) {
      // Failures of the reflective call itself, such as access errors, are always logged before
      // being rethrown.
      CORE_LOG.error(err);
      throw ClassPathUtil.rethrow(err);
    }
  }

  public Class defineInternalClass(String className, byte[] byteCode, ProtectionDomain domain) {
    // MonitorLock takes the slash form of the name. The exit runs in finally, so it is paired with
    // the enter even when defining throws.
    MonitorLock.enterInstrument(className.replace('.', '/'));
    try {
      return defineRebelClass(className, byteCode, domain);
    } finally {
      MonitorLock.exitInstrument(className.replace('.', '/'));
    }
  }

  private void definePackageFromManifest(String className, String packageName) throws IllegalAccessException,
      InvocationTargetException {
    String specTitle = null;
    String specVersion = null;
    String specVendor = null;
    String implTitle = null;
    String implVersion = null;
    String implVendor = null;

    // All six attributes stay null when the class resource is not found or is not inside a jar;
    // the package is still defined, just without them.
    Resource classResource = runtime.getResources().getResourceSource().getClassResource(className);
    URL classUrl = (classResource == null) ? null : classResource.toURL();
    if (classUrl != null && ResourceUtils.isJarURL(classUrl)) {
      JarFile classJarFile = null;
      try {
        classJarFile = new JarFile(ResourceUtils.getFile(ResourceUtils.extractJarFileURL(classUrl)));
        Manifest manifest = classJarFile.getManifest();
        if (manifest != null) {
          // A manifest's per-package section is named by the package path with a trailing slash,
          // for example "a/b/". Its values take precedence, and the main attributes below fill
          // only the ones still null.
          Attributes specificEntry = manifest.getAttributes(packageName.replace('.', '/').concat("/"));
          if (specificEntry != null) {
            specTitle = specificEntry.getValue(Attributes.Name.SPECIFICATION_TITLE);
            specVersion = specificEntry.getValue(Attributes.Name.SPECIFICATION_VERSION);
            specVendor = specificEntry.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            implTitle = specificEntry.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            implVersion = specificEntry.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            implVendor = specificEntry.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
          }
          Attributes mainEntry = manifest.getMainAttributes();
          if (mainEntry != null) {
            if (specTitle == null) {
              specTitle = mainEntry.getValue(Attributes.Name.SPECIFICATION_TITLE);
            }
            if (specVersion == null) {
              specVersion = mainEntry.getValue(Attributes.Name.SPECIFICATION_VERSION);
            }
            if (specVendor == null) {
              specVendor = mainEntry.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            }
            if (implTitle == null) {
              implTitle = mainEntry.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            }
            if (implVersion == null) {
              implVersion = mainEntry.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            if (implVendor == null) {
              implVendor = mainEntry.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
          }
        }
      } catch (IOException err) {
        // A failure to read the jar is logged, not thrown. The package is still defined with
        // whatever attributes were read before the failure.
        CORE_LOG.error(err);
      } finally {
        try {
          if (classJarFile != null) {
            classJarFile.close();
          }
        } catch (IOException err) {
          CORE_LOG.error(err);
        }
      }
    }
    // The last argument, the seal base URL, is passed as null.
    definePackageMethod.invoke(runtime.getClassLoader(), new Object[] { packageName, specTitle, specVersion, specVendor, implTitle, implVersion,
        implVendor, null });
  }

  public Class findLoaded(String className) {
    try {
      // Gives null when the loader has not loaded the class, as ClassLoader.findLoadedClass does.
      return (Class) findLoadedClassMethod.invoke(runtime.getClassLoader(), new Object[] { className });
    } catch (InvocationTargetException err) {
      CORE_LOG.error(err.getTargetException());
      throw ClassPathUtil.rethrow(err.getTargetException());
    } catch (Throwable err) {
      CORE_LOG.error(err);
      throw ClassPathUtil.rethrow(err);
    }
  }

  public ClassLoaderState getRebelRuntime() {
    return runtime;
  }

}
