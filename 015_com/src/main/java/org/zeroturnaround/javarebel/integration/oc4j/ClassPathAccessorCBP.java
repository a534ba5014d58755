/*
 * Adds a visited-loaders map to the processed class and prepends code to visit, so on the first
 * call for each loader passed as its second argument, the URLs the integration reports for that
 * loader are appended to the class's buffer as a class path, with lookup exceptions logged and
 * swallowed.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassPathAccessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws Exception {

    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.util");

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtField ctField = new CtField(pool.get(Map.class.getName()), "__visitedLoaders", cc);
    // IdentityHashMap compares loaders by reference, not equals().
    cc.addField(ctField, "new IdentityHashMap();");

    //@formatter:off
    CtMethod visitMethod = cc.getDeclaredMethod("visit");

    // The loader is marked visited before the lookup, so a failing or null lookup is never
    // retried; a separator precedes the path only when started or prependInitialSeparator is true,
    // so with both false the first path goes in bare.
    visitMethod.insertBefore("{"+
        "  if (!__visitedLoaders.containsKey($2)) {"+    
        "    __visitedLoaders.put($2, null);"+
        "    try {"+
        "      URL[] urls = IntegrationFactory.getInstance().getRebelURLs($2, false);" + 
        "      if (urls != null) {"+
        "        String s = ResourceUtil.toClassPath(urls);"+
        "        if ((this.started) || (this.prependInitialSeparator)) this.buffer.append(File.pathSeparatorChar);"+
        "        this.started = true;"+
        "        this.buffer.append(s);"+
        "      }"+
        "    } catch (Throwable t) {"+
        "      LoggerFactory.getInstance().error(t);"+
        "    }"+
        "  }"+
        "}"
        );
  }
}
