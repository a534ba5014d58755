/*
 * Wraps the policy's implies method with a reentrancy guard built from two volatile flags. The
 * original body is copied to _implies, and implies delegates to it. If implies is not declared,
 * only the two fields are added.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GaeProxyPolicyCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	private static final String FIELD_INITING = "_initializing";
	private static final String FIELD_INITED = "_initialized";
	
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
  	pool.importPackage("org.zeroturnaround.javarebel");
  	clazz.addField(CtField.make("private volatile boolean " + FIELD_INITING + " = false;", clazz));
    clazz.addField(CtField.make("private volatile boolean " + FIELD_INITED + " = false;", clazz));
    try {
    	CtMethod method =  clazz.getDeclaredMethod("implies");
    	// The copy must be made before setBody, or _implies would get the delegating body and call
    	// itself.
    	clazz.addMethod(CtNewMethod.copy(method, "_implies", clazz, null));
    	// Trace: a first call sets _initializing, so a nested call made inside _implies returns
    	// true at once. The outer call's finally block sets _initialized and clears _initializing.
    	// A third call then skips the flag and just runs _implies.
    	method.setBody(
  				  "{"
  				+ "  if (_initializing)"
  				+ "    return true;"
  				+ "  if (!_initialized)"
  				+ "    _initializing = true;"
  				+ "  try {"
  				+ "    boolean result = _implies($$);"
  				+ "    return result;"
  				+ "  } finally {"
  				+ "    _initialized = true;"
  				+ "    _initializing = false;"
  				+ "  }"
  				+ "}"
    	);
    } catch (NotFoundException ex) {	
    }
  }
}
