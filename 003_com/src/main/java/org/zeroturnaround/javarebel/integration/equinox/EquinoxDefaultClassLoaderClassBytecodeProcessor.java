/*
 * Rewrites the OSGi base-adaptor default class loader so that each instance registers itself with
 * the integration, both as a class loader and as its own class resource source. The class is made
 * to implement the resource-source interface and gains three lookup methods that all delegate to
 * the loader's classpath manager. They find one local entry, all local entries, and the entry for
 * a class file. A matching bundle entry becomes its local URL, wrapped as a file resource for the
 * file protocol and as a URL resource otherwise.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  /**
   * Lazily filled cache of the interface Class found by classForName; only its name is used, to
   * fetch the CtClass from the pool.
   */
  static Class classResourceSource;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] cc = ctClass.getConstructors();
    for (int i = 0; i < cc.length; i++) {
      // Inserted at the end of every constructor, so the loader is fully built before it is handed
      // to the integration.
      cc[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (org.zeroturnaround.javarebel.ClassResourceSource) $0);");
    }
    // Declares the interface that the three methods added below implement.
    ctClass.addInterface(cp.get((classResourceSource != null ? classResourceSource : (classResourceSource = classForName("org.zeroturnaround.javarebel.ClassResourceSource"))).getName()));

    // Returns null when the classpath manager has no local entry for name, or when that entry has
    // no local URL.
    ctClass.addMethod(
        CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
                          "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = " +
                          "      $0.getClasspathManager()" +
                          "        .findLocalEntry(name);" +
                          "    if (be == null)" +
                          "      return null;" +
                          "    java.net.URL url = be.getLocalURL();" +
                          "    if (url == null)" +
                          "      return null;" +
                          "    if (url.getProtocol().equals(\"file\")) {" +
                          "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
                          "    }" +
                          "    else {" +
                          "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
                          "    }" +
                          "  }", ctClass));

    // Returns null only when the enumeration itself is null; otherwise each entry becomes a
    // resource in enumeration order, so an empty enumeration yields an empty array.
    ctClass.addMethod(
        CtNewMethod.make("public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
                          "    java.util.Enumeration en = " +
                          "      $0.getClasspathManager()" +
                          "        .findLocalEntries(name);" +
                          "    if (en == null)" +
                          "      return null;" +
                          "    java.util.List resources = new java.util.ArrayList();" +
                          "    while (en.hasMoreElements()) {" +
                          "      java.net.URL url = ((org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry) en.nextElement()).getLocalURL();" +
                          "      org.zeroturnaround.javarebel.Resource resource;" +
                          "      if (url.getProtocol().equals(\"file\")) {" +
                          "        resource = new org.zeroturnaround.javarebel.support.FileResource(url);" +
                          "      }" +
                          "      else {" +
                          "        resource = new org.zeroturnaround.javarebel.support.URLResource(url);" +
                          "      }" +
                          "      resources.add(resource);" +
                          "          }" +
                          "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);" +
                          "  }", ctClass));
    // Converts the dotted name into a class file path, for example a.b.C into a/b/C.class, and
    // then does the same single-entry lookup as getLocalResource.
    ctClass.addMethod(
        CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
                          "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = " +
                          "      $0.getClasspathManager()" +
                          "        .findLocalEntry(className.replace('.', '/') + \".class\");" +
                          "    if (be == null)" +
                          "      return null;" +
                          "    java.net.URL url = be.getLocalURL();" +
                          "    if (url == null)" +
                          "      return null;" +
                          "    if (url.getProtocol().equals(\"file\")) {" +
                          "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
                          "    }" +
                          "    else {" +
                          "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
                          "    }" +
                          "  }", ctClass));

  }

	/**
	 * Wraps ClassNotFoundException in a NoClassDefFoundError that carries it as the cause, so the
	 * lookup can sit inline in an expression.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch(ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

}
