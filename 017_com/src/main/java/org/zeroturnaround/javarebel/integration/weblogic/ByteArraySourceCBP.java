/*
 * Makes the patched class declare the JrSource interface. It loads that interface by name the
 * first time and caches it, then uses its name to fetch the matching class from the pool.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds JrSource interface to ByteArraySource. Simply modifies bytecode.
 *
 */
public class ByteArraySourceCBP extends JavassistClassBytecodeProcessor {

  /**
   * Filled on the first call to process and reused after that.
   */
  static Class jrSourceClass;
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
      throws Exception {
		ctClass.addInterface(cp.get((jrSourceClass != null ? jrSourceClass : (jrSourceClass = classForName("org.zeroturnaround.javarebel.integration.weblogic.JrSource"))).getName()));
  }
	static Class classForName(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			// A missing interface class is rethrown as an Error, with the lookup failure kept as
			// its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
