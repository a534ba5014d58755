/*
 * Rewrites a class loader's bytecode so each constructor registers the new instance with the
 * integration, paired with a resource source built from that instance. It also makes findClass
 * first return a class this loader has already loaded, then a reloadable class the integration
 * supplies, and only when both are null does it fall through to the original lookup.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JarClassLoaderCBP extends JavassistClassBytecodeProcessor{

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Add integration into constructor
		CtConstructor[] cc = ctClass.getConstructors();
		for (int i = 0; i < cc.length; i++) {
			// insertAfter places this code at the end of each constructor, so $0 is fully built
			// when it is registered.
			cc[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
					"  .registerClassLoader($0," +
					"     new org.zeroturnaround.javarebel.integration.confluence.ConfluenceClassResourceSource($0));");
		}

		// Add it into findClass method
		ctClass.getMethod("findClass","(Ljava/lang/String;)Ljava/lang/Class;")
			.insertBefore("{" +
					"   synchronized ($0) {" +
					"      Class result =" +
					"        findLoadedClass($1);" +
					"      if (result != null)" +
					"        return result;" +
					"      result =" +
					"         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
					"          .findReloadableClass($0, $1);" +
					"      if (result != null)" +
					"        return result;" +
					"    }" +
					"}");
	}
}
