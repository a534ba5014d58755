/*
 * Rewrites an OSGi default class loader so that it serves as its own class resource source. The
 * class is made to implement the resource-source interface, and each constructor registers the
 * instance with the integration. The class-lookup method first asks the integration for a
 * reloadable class. Three added methods find resources by scanning the loader's own classpath
 * entries and then its fragment classpaths. A bundle entry that is found is turned into its local
 * URL, which becomes a file resource for the file protocol and a URL resource otherwise.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Eclipse301DefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  /**
   * Lazily filled cache, shared by all instances, of the interface Class found through
   * classForName; only its name is used, to fetch the matching CtClass from the pool.
   */
  static Class classResourceSource;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Class.forName resolves the interface through this processor's own loader, and cp.get then
    // fetches the class of that name from the pool the loader is being rewritten in.
    ctClass.addInterface(cp.get((classResourceSource != null ? classResourceSource : (classResourceSource = classForName("org.zeroturnaround.javarebel.ClassResourceSource"))).getName()));

    CtConstructor[] cc = ctClass.getConstructors();
    for (int i = 0; i < cc.length; i++) {
      // Runs after each constructor body and registers the loader as its own resource source,
      // relying on the interface added above and on the methods added below that implement it.
      cc[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader($0, (org.zeroturnaround.javarebel.ClassResourceSource)$0);");
    }

    // findClassImpl takes a class name and a classpath entry; the prefix holds the loader's lock
    // and returns the integration's reloadable class for $1 when one exists, otherwise the
    // original body runs.
    ctClass.getMethod("findClassImpl", "(Ljava/lang/String;Lorg/eclipse/osgi/framework/internal/defaultadaptor/DefaultClassLoader$ClasspathEntry;)Ljava/lang/Class;")
      .insertBefore("{" +
          "   synchronized ($0) {" +
          "      Class result = " +
          "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
          "          .findReloadableClass($0, $1);\n" +
          "      if (result != null)" +
          "        return result;\n" +
          "    }" +
          "}\n");

    // Returns the first match for name: own classpath entries are scanned in order, skipping null
    // slots, and fragment classpaths are scanned only if none of them matched, stopping at the
    // first fragment hit. For example, if entries 2 and 3 both hold the name, entry 2 wins. No
    // match, or a match without a local URL, gives null.
    ctClass.addMethod(
        CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
            "     org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
            "     for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
            "         if (classpathEntries[i] != null) {\r\n" +
            "             entry = classpathEntries[i].getBundleFile().getEntry(name);" +
            "             if (entry != null) {\r\n" +
            "                 break;\r\n" +
            "             }\r\n" +
            "         }\r\n" +
            "     }" +
            "     if (entry == null) {" +
            "     if (fragClasspaths != null) {\r\n" +
            "         int size = fragClasspaths.size();\r\n" +
            "         for (int i = 0; entry == null && i < size; i++) {\r\n" +
            "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
            "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
            "                 entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
            "                 if (entry != null) {\r\n" +
            "                     break;\r\n" +
            "                 }\r\n" +
            "             }\r\n" +
            "         }\r\n" +
            "     }" +
            "}" +
            "     if (entry == null) return null;\n" +
            "    java.net.URL url = entry.getLocalURL();" +
            "    if (url == null)" +
            "      return null;" +
            "    if (url.getProtocol().equals(\"file\")) {" +
            "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
            "    }" +
            "    else {" +
            "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
            "    }" +
            "  }", ctClass));

    // Collects every match from all own classpath entries and then from all fragment classpaths,
    // in that order, so the same name found in several entries yields several resources. No match
    // at all gives null rather than an empty array. A match whose local URL is null is skipped, so
    // an empty array comes back when every match lacks one.
    ctClass.addMethod(
      CtNewMethod.make("public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
          "     java.util.List entries = new java.util.ArrayList();" +
          "     for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
          "         if (classpathEntries[i] != null) {\r\n" +
          "             org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = classpathEntries[i].getBundleFile().getEntry(name);" +
          "             if (entry != null) {\r\n" +
          "                 entries.add(entry);\r\n" +
          "             }\r\n" +
          "         }\r\n" +
          "     }" +
          "     if (fragClasspaths != null) {\r\n" +
          "         int size = fragClasspaths.size();\r\n" +
          "         for (int i = 0; i < size; i++) {\r\n" +
          "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
          "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
          "                 org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
          "                 if (entry != null) {\r\n" +
          "                     entries.add(entry);\r\n" +
          "                 }\r\n" +
          "             }\r\n" +
          "         }\r\n" +
          "     }" +
          "     if (entries.isEmpty()) return null;\n" +
          "    java.util.List resources = new java.util.ArrayList();" +
          "    java.util.Iterator it = entries.iterator();" +
          "    while (it.hasNext()) {" +
          "      java.net.URL url = ((org.eclipse.osgi.framework.adaptor.core.BundleEntry) it.next()).getLocalURL();" +
          "      if (url == null) continue;" +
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

    // Turns the dotted class name ($1) into a class file path, for example a.b.C into a/b/C.class.
    // It then searches like getLocalResource: own entries first, and fragments only when those
    // miss.
    ctClass.addMethod(
      CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
          "\t\tString filename = $1.replace('.', '/').concat(\".class\");\n" +
          "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
          "\t\tfor (int i = 0; i < classpathEntries.length; i++) {\r\n" +
          "\t\t\tif (classpathEntries[i] != null) {\r\n" +
          "\t\t\t\tentry = classpathEntries[i].getBundleFile().getEntry(filename);" +
          "\t\t\t\tif (entry != null) {\r\n" +
          "\t\t\t\t\tbreak;\r\n" +
          "\t\t\t\t}\r\n" +
          "\t\t\t}\r\n" +
          "\t\t}" +
          "\t\tif (entry == null) {" +
          "\t\tif (fragClasspaths != null) {\r\n" +
          "\t\t\tint size = fragClasspaths.size();\r\n" +
          "\t\t\tfor (int i = 0; entry == null && i < size; i++) {\r\n" +
          "\t\t\t\torg.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
          "\t\t\t\tfor (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
          "\t\t\t\t\tentry = fragCP.classpathEntries[j].getBundleFile().getEntry(filename);\r\n" +
          "\t\t\t\t\tif (entry != null) {\r\n" +
          "\t\t\t\t\t\tbreak;\r\n" +
          "\t\t\t\t\t}\r\n" +
          "\t\t\t\t}\r\n" +
          "\t\t\t}\r\n" +
          "\t\t}" +
          "}" +
          "\t\tif (entry == null) return null;\n" +
          "    java.net.URL url = entry.getLocalURL();" +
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
	 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that keeps it as the
	 * cause, so process can call this inline inside an expression.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch(ClassNotFoundException e) {
			// initCause returns Throwable, so the result is cast back before being thrown.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

}
