/*
 * Lets the integration serve reloaded classes and replaced resources ahead of the loader's own
 * lookups. process imports short package names and adds ClassResourceSource with a single compiled
 * method, getLocalResources. It then prepends checks to loadClassDirect, findResource and, when
 * declared, findResourcesDirect. hasFindResourcesDirect is the shared test that decides both which
 * call the generated lookup makes and whether the third hook is inserted. No constructor
 * registration happens here.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * For classworlds RealmClassLoaders which define own URL stack.
 */
public class UberJarRealmClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    implementClassResourceSource(pool, cc);
    
    // While holding the loader's lock, the hook returns an already loaded class first, then any
    // class the integration supplies; the original body runs only when both are null. The class
    // must declare loadClassDirect itself, or getDeclaredMethod throws and process fails.
    cc.getDeclaredMethod("loadClassDirect").insertBefore(
      "{" +
      "  synchronized ($0) {" +
      "    Class result = findLoadedClass($1);" +
      "    if (result != null)" +
      "      return result;" +      
      "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" +
      "      return result;" +      
      "  }" +
      "}");
    
    // For a name that the integration reports as replaced for this loader, the integration
    // answers; any other name falls through to the original body.
    cc.getDeclaredMethod("findResource").insertBefore(
    		"{" +
    		"  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced($0, $1))" +
                "    return integration.findResource($0, $1);" +
                "}");
    
    // Guarded because findResourcesDirect may be absent, unlike loadClassDirect and findResource
    // above.
    if (hasFindResourcesDirect(cc)) {
    	cc.getDeclaredMethod("findResourcesDirect").insertBefore(
    		"{" +
    		"  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced($0, $1))" +
                "    return integration.findResources($0, $1);" +
                "}");
    }
  }
  
  private void implementClassResourceSource(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    // Only getLocalResources is compiled here; a null or empty enumeration gives null.
    cc.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) { " +
      "  Enumeration en = " + findResources(cc) + "; " +
      "  if (en == null || !en.hasMoreElements()) { " +
      "    return null;" +
      "  }" +
      "  return ResourceUtil.asResources(en);" +
      "}", cc));

  }
  
  /**
   * The fallback is a plain findResources call, not super, so it dispatches to the loader's own
   * override if it has one.
   */
  private String findResources(CtClass cc) {
  	if (hasFindResourcesDirect(cc)) {
  		return "findResourcesDirect(resourcePath)";
  	}
  	
  	return "findResources(resourcePath)";
  }
  
  /**
   * True only when cc itself declares findResourcesDirect; NotFoundException marks absence.
   */
  private boolean hasFindResourcesDirect(CtClass cc) {
	  try {
	    cc.getDeclaredMethod("findResourcesDirect");
	    return true;
	  } catch (NotFoundException e) {
		return false;
	  }
  }
}
