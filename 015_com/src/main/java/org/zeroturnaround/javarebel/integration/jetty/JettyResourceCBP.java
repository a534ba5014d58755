/*
 * Makes a resource class implement JettyResource by adding a watcher field with a setter and
 * getter, plus a getURL built on getURI() when none is declared. It also raises newResource(URL,
 * boolean) to public so code outside the class can call it. The package imports let the added
 * source name URL and Watcher briefly.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class JettyResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtClass jettyResource = pool.get(JettyResource.class.getName());
    ctClass.addInterface(jettyResource);
    
    pool.importPackage("java.net");
    pool.importPackage(Watcher.class.getName());
    
    // Each instance starts without a watcher; getWatcher returns null until setWatcher is called.
    CtField watcherField = CtField.make("private Watcher watcher = null;", ctClass);
    ctClass.addField(watcherField);

    // Add getURL when the class doesn't declare one
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getURL")) {
      // The body relies on getURI() being available; URI.toURL throws IllegalArgumentException for
      // a URI that isn't absolute.
      CtMethod getURL = CtNewMethod.make("public URL getURL() {" +
          "  return getURI().toURL();" +
          "}", ctClass);
      ctClass.addMethod(getURL);
    }

    ctClass.addMethod(CtNewMethod.make("public void setWatcher(Watcher w) {" +
      "  watcher = w;" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Watcher getWatcher() {" +
      "  return watcher;" +
      "}", ctClass));

    // Make newResource(URL, boolean) public
    CtMethod ctMethod = JavassistUtil.getDeclaredMethod(ctClass, "newResource", "java.net.URL", "boolean");
    // Only the (URL, boolean) overload is changed; if it isn't declared, nothing happens.
    if (null != ctMethod) {
      // Modifier.setPublic sets the public bit and clears private and protected, keeping other
      // bits such as static.
      int newMod = Modifier.setPublic(ctMethod.getModifiers());
      ctMethod.setModifiers(newMod);
    }
  }
  
}
