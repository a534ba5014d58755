/*
 * Instruments a class so each instance registers itself as a CacheCleaner when constructed. When
 * its caches are cleared, the instance is handed to SwingComponentReloader.handle. The class gets
 * the CacheCleaner interface, a registration step appended to its constructors, and a new
 * jrClearCache method.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CacheClearingClassProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // Lets the inserted source name IntegrationFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");
    cc.addInterface(cp.get(CacheCleaner.class.getName()));
    CtConstructor[] constructors = cc.getDeclaredConstructors();

    for (CtConstructor ctor : constructors) {
      // Constructors that delegate to this(...) are skipped, so each instance registers once,
      // through the constructor that calls super.
      if (!ctor.callsSuper())
        continue;
        
      // $0 is the new instance.
      String src = "IntegrationFactory.getInstance().addCacheCleaner($0);";
      
      ctor.insertAfter(src);
    }
    
    String m = SwingComponentReloader.class.getName();
    // The added jrClearCache method hands the instance to SwingComponentReloader.handle.
    String body = "public void jrClearCache() {  " + m + ".handle($0);" + "}";
    CtMethod cm = CtNewMethod.make(body, cc);
    cc.addMethod(cm);
  }
}
