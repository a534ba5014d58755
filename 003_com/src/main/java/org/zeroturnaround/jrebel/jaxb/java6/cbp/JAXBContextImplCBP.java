/*
 * Prepares JAXBContextImpl for proxying. It adds the JrContext interface with jrGetBeanClasses
 * returning the key set of beanInfoMap, clears the final flag on the class and its methods so it
 * can be subclassed and overridden, and makes sure a public no-argument constructor exists.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.java6.proxy.JrContext;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("JAXB");

	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
		pool.importPackage("java.util.Set");

		clazz.addInterface(pool.get(JrContext.class.getName()));
		clazz.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() {  return beanInfoMap.keySet();} ", clazz));

		// loosening the cage a bit
		clazz.setModifiers(clazz.getModifiers() & ~Modifier.FINAL);

		// getMethods also returns inherited non-private methods, so their final flag is cleared as
		// well.
		for (CtMethod method : clazz.getMethods()) {
			method.setModifiers(method.getModifiers() & ~Modifier.FINAL);
		}

		boolean constructorExists = false;
		// An existing no-argument constructor is made public by clearing private and protected and
		// setting public; the loop stops at the first one.
		for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
			if (constructor.getParameterTypes().length == 0) {
				LoggerFactory.getInstance().productPrefix("JAXB").trace("JAXBContextImpl already has a default constructor, making it public");
				constructor.setModifiers(constructor.getModifiers() & ~Modifier.PRIVATE);
				constructor.setModifiers(constructor.getModifiers() & ~Modifier.PROTECTED);
				constructor.setModifiers(constructor.getModifiers() | Modifier.PUBLIC);
				constructorExists = true;
				break;
			}
		}

		// Otherwise a public one is added; defaultConstructor generates a body that only calls
		// super().
		if (!constructorExists) {
			log.trace("Creating a default constructor for JAXBContextImpl");
			clazz.addConstructor(CtNewConstructor.defaultConstructor(clazz));
		}
	}
}
