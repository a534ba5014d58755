/*
 * Turns an Eclipse OSGi class loader into its own ClassResourceSource. It adds the interface and
 * registers each new instance with the integration. It unregisters the instance in close when that
 * method exists, and lets the integration answer class and resource lookups first. The added
 * getLocalResource, getLocalResources and getClassResource methods search the loader's
 * classpathEntries and then its fragment classpaths. Each found entry's local URL becomes a
 * FileResource for file URLs or a URLResource otherwise.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Eclipse301DefaultClassLoaderClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
	  // The interface is added before the constructor code is compiled, so the cast of $0 to
	  // ClassResourceSource compiles; the methods added at the end implement it.
	  cc.addInterface(pool.get(ClassResourceSource.class.getName()));
	  // Lets the injected source name IntegrationFactory without its package.
	  pool.importPackage("org.zeroturnaround.javarebel");
	  CtConstructor[] constructors = cc.getConstructors();
	  for (int i = 0; i < constructors.length; i++) {
	    constructors[i].insertAfter("{" +
	        "  IntegrationFactory.getInstance().registerClassLoader($0, (org.zeroturnaround.javarebel.ClassResourceSource)$0);" +
	    "}");
	  }
	  // getDeclaredMethod throws NotFoundException when close is not declared, and such loaders
	  // stay registered.
	  try {
      cc.getDeclaredMethod("close").insertBefore("{" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
      "}");
	  } catch (NotFoundException e) {
	    // Skip when the class has no close method
	  }
    // A non-null reloadable class returns before the original findClassImpl body; null falls
    // through to it. Unlike findClass in JarClassLoaderCBP, no findLoadedClass check is made here.
    cc.getDeclaredMethod("findClassImpl").insertBefore(
        "{" +
            "   synchronized ($0) {" +
            "      Class result = " +
            "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
            "          .findReloadableClass($0, $1);\n" +
            "      if (result != null)" +
            "        return result;\n" +
            "    }" +
            "}\n"
    );
    // The parameter list selects the findResource(String) overload.
    CtMethod method = cc.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
    // The integration answers only names it reports as replaced for this loader; all other names
    // continue into the original method.
    method.insertBefore("{" +
    		"  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
    		"  if (integration.isResourceReplaced($0, $1))" +
    	    "    return integration.findResource($0, $1);" +
    	"}"
    );
    
    // findLocalResources gets the same redirection, answered by the integration's findResources.
    method = cc.getDeclaredMethod("findLocalResources", pool.get(new String[] {String.class.getName()}));
    method.insertBefore("{" +
        "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1))" +
        "    return integration.findResources($0, $1);" +
    "}"
);
    
    // The class name builds the nested FragmentClasspath type the generated source must name
    // fully; for a loader class p.L the casts target p.L$FragmentClasspath.
    String name = cc.getName();
    // Returns the first hit: the first non-null classpath entry holding the name, or else the
    // first fragment entry holding it. The outer fragment loop also tests entry == null because
    // break only leaves the inner loop. It returns null when nothing matches or when the matched
    // entry has no local URL.
    cc.addMethod(CtNewMethod.make(
    
        "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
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
        "             " + name + "$FragmentClasspath fragCP = (" + name + "$FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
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
        "  }"
    , cc));
    
    // Collects every match across the main and then the fragment classpaths. It returns null when
    // no entry matches. An entry whose local URL is null is skipped, so the array is empty when
    // every match lacks a URL.
    cc.addMethod(CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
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
        "             " + name + "$FragmentClasspath fragCP = (" + name + "$FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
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
        "    }" +
        "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);" +
        "  }"
      , cc));
    
		// Runs the same first-hit search as getLocalResource on the class file path: $1 is
		// className, so a.b.C is looked up as a/b/C.class.
		cc.addMethod(CtNewMethod.make(
	
				"public org.zeroturnaround.javarebel.Resource getClassResource(String className) {"
						+ "\t\tString filename = $1.replace('.', '/').concat(\".class\");\n"
						+ "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;"
						+ "\t\tfor (int i = 0; i < classpathEntries.length; i++) {\r\n"
						+ "\t\t\tif (classpathEntries[i] != null) {\r\n"
						+ "\t\t\t\tentry = classpathEntries[i].getBundleFile().getEntry(filename);"
						+ "\t\t\t\tif (entry != null) {\r\n"
						+ "\t\t\t\t\tbreak;\r\n"
						+ "\t\t\t\t}\r\n"
						+ "\t\t\t}\r\n"
						+ "\t\t}"
						+ "\t\tif (entry == null) {"
						+ "\t\tif (fragClasspaths != null) {\r\n"
						+ "\t\t\tint size = fragClasspaths.size();\r\n"
						+ "\t\t\tfor (int i = 0; entry == null && i < size; i++) {\r\n"
						+ "\t\t\t\t"
						+ name
						+ "$FragmentClasspath fragCP = ("
						+ name
						+ "$FragmentClasspath) fragClasspaths.elementAt(i);\r\n"
						+ "\t\t\t\tfor (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n"
						+ "\t\t\t\t\tentry = fragCP.classpathEntries[j].getBundleFile().getEntry(filename);\r\n"
						+ "\t\t\t\t\tif (entry != null) {\r\n"
						+ "\t\t\t\t\t\tbreak;\r\n"
						+ "\t\t\t\t\t}\r\n"
						+ "\t\t\t\t}\r\n"
						+ "\t\t\t}\r\n"
						+ "\t\t}"
						+ "}"
						+ "\t\tif (entry == null) return null;\n"
						+ "    java.net.URL url = entry.getLocalURL();"
						+ "    if (url == null)"
						+ "      return null;"
						+ "    if (url.getProtocol().equals(\"file\")) {"
						+ "      return new org.zeroturnaround.javarebel.support.FileResource(url);"
						+ "    }"
						+ "    else {"
						+ "      return new org.zeroturnaround.javarebel.support.URLResource(url);"
						+ "    }" + "  }",
				cc));
	}
}
