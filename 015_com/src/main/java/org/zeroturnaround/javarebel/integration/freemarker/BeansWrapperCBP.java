/*
 * Turns the bean wrapper into a priority-0 class event listener that holds a weak listener
 * wrapping itself. The getClassKeyMap/introspectClassInternal layout is tried first, then the
 * getClassIntrospectionData layout. In either case a lookup first checks the class for reload, and
 * the class gets the weak listener registered. A later class event drops that class's cached
 * introspection data.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes BeansWrapper check classes for reloads and drop their cached introspection data when they change.
 */
public class BeansWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception
  {
  	pool.importPackage("org.zeroturnaround.javarebel");
  	pool.importPackage("org.zeroturnaround.javarebel.integration.util");
  	
  	clazz.addInterface(pool.get(ClassEventListener.class.getName()));
    clazz.addMethod(CtNewMethod.make("public int priority() { return 0; }", clazz));
    // The WeakUtil wrapper, not this, is what gets passed to addClassReloadListener below.
    clazz.addField(CtField.make("private final ClassEventListener weakCel = WeakUtil.weakCEL(this);", clazz));
  	// Layout with getClassKeyMap and introspectClassInternal
    boolean modified = false;
    try {
    	// Both lookups must succeed before modified is set; a NotFoundException from either leaves
    	// it false, and the second layout is tried.
    	clazz.getDeclaredMethod("getClassKeyMap").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    	clazz.getDeclaredMethod("introspectClassInternal").insertAfter("ReloaderFactory.getInstance().addClassReloadListener($1, weakCel);");
    	modified = true;
    	// removeIntrospectionInfo is added only if absent; it clears classCache and
    	// cachedClassNames under the classCache lock, then clears modelCache while also holding
    	// this.
    	if (!JavassistUtil.hasDeclaredMethod(clazz, "removeIntrospectionInfo")) {
    		clazz.addMethod(CtNewMethod.make(
	    		  "void removeIntrospectionInfo(Class clazz) {"
	    		+ "  synchronized(classCache) {"
	    		+ "    classCache.remove(clazz);"
	    		+ "    cachedClassNames.remove(clazz.getName());"
	    		+ "    synchronized(this) {"
	    		+ "      modelCache.clearCache();"
	    		+ "    }"
	    		+ "  }"
	    		+ "}", clazz
	    ));
    	}
    	// The event type is ignored: any event for a class removes its introspection data.
    	clazz.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {  removeIntrospectionInfo(klass);}", clazz));
    } catch (NotFoundException e) {}
		// Otherwise the layout with getClassIntrospectionData
    if (!modified) {
    	try {
    		// Each insertBefore goes ahead of code inserted earlier, so at run time the listener
    		// is registered before the reload check.
    		clazz.getDeclaredMethod("getClassIntrospectionData").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    		clazz.getDeclaredMethod("getClassIntrospectionData").insertBefore("ReloaderFactory.getInstance().addClassReloadListener($1, weakCel);");
    		// The class must declare removeFromClassIntrospectionCache(Class) for this source to
    		// compile.
    		clazz.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {  removeFromClassIntrospectionCache(klass);}", clazz));
      } catch (NotFoundException e) {}
    }
  }
}
