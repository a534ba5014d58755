/*
 * Makes BeanELResolver a CacheCleaner and gives it a jrClearCache that empties its property cache,
 * trying two layouts in order. patchPropertyMethod handles a resolver with property(ELContext,
 * Object, Object) whose cache is a ConcurrentCache with eden and longterm maps.
 * patchPropertiesField handles one with getBeanProperty(ELContext, Object, Object) and a
 * properties field. Each returns false on any exception, so a failed first attempt falls through
 * to the second, and a class matching neither only gains the interface.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Customizes BeanELResolver so its property cache can be flushed.
 */
public class BeanELResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage(cc.getPackageName());
    cp.importPackage("org.zeroturnaround.javarebel");

    // adds an interface
    cc.addInterface(cp.get(CacheCleaner.class.getName()));

    if (patchPropertyMethod(cp, cc)) return;
    if (patchPropertiesField(cp, cc)) return;
  }
  
  /**
   * Any exception, including NotFoundException when property is not declared, yields false.
   */
  private boolean patchPropertyMethod(ClassPool cp, CtClass cc) {
    try {
      cc.getDeclaredMethod("property", cp.get(new String[] {
        cc.getPackageName() + ".ELContext",
        Object.class.getName(),
        Object.class.getName()
        }));
      
      // add an implemented method
      cc.addMethod(CtNewMethod.make(
          "public void jrClearCache() {" +
          "  try {" +
          "    Field eden = BeanELResolver$ConcurrentCache.class.getDeclaredField(\"eden\");" +
          "    eden.setAccessible(true);" +
          "    ((java.util.Map) eden.get(cache)).clear();" +
          "    Field longterm = BeanELResolver$ConcurrentCache.class.getDeclaredField(\"longterm\");" +
          "    longterm.setAccessible(true);" +
          "    ((java.util.Map) longterm.get(cache)).clear();" +
          "  } catch (Exception e) {" +
          "    LoggerFactory.getInstance().error(e);" +
          "  }" +
          "}", cc));
      
      // Only constructors that call super register the instance, so an object built through
      // this(...) chaining is not registered twice.
      for (CtConstructor constructor : cc.getDeclaredConstructors()) {
        if (!constructor.callsSuper()) continue;
        
        constructor.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
      
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean patchPropertiesField(ClassPool cp, CtClass cc) {
    try {
      cc.getDeclaredMethod("getBeanProperty", cp.get(new String[] {
        cc.getPackageName() + ".ELContext",
        Object.class.getName(), Object.class.getName()}));
      CtField field = cc.getDeclaredField("properties");
      String oldTypeName = cc.getPackageName() + ".BeanELResolver$SoftConcurrentHashMap";
      
      // When properties has the SoftConcurrentHashMap type, nothing is added here and false is
      // returned.
      if (oldTypeName.equals(field.getType().getName())) return false;
        
      // add an implemented method
      cc.addMethod(CtNewMethod.make(
          "public void jrClearCache() {" +
          "  properties.clear();" +
          "}", cc));
      
      // Requires an accessible no-argument constructor. The single static instance made at class
      // initialization is the object registered as cleaner, so jrClearCache clears properties as
      // seen from that instance.
      cc.addField(CtField.make(
          "private static " + cc.getName() + " _instance = new " + cc.getName() + "();", cc));
      
      cc.makeClassInitializer().insertAfter(
          "IntegrationFactory.getInstance().addCacheCleaner(_instance);");
      
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
