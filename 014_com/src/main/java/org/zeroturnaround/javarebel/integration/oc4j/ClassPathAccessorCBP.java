/*
 * Rewrites the class's visit method with Javassist so that the first time it sees a class loader
 * (the method's second argument), the URLs the integration reports for that loader become a class
 * path string appended to the instance's buffer. An added identity map field remembers the loaders
 * already seen, so a loader adds to the buffer at most once per instance.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassPathAccessorCBP
    extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass ct)
    throws Exception
  {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtField f = new CtField(cp.get(Map.class.getName()), "__visitedLoaders", ct);
    // IdentityHashMap matches loaders by reference, not equals(). Only the keys matter, and each
    // value is null.
    ct.addField(f, "new IdentityHashMap();");

    CtMethod m = ct.getDeclaredMethod("visit");

    // The loader is marked as visited before its URLs are fetched, so a failure is logged and
    // never retried. Null URLs append nothing. A path separator goes in front whenever something
    // was already appended or prependInitialSeparator is set, and started is then set so that
    // later entries are separated.
    m.insertBefore("{" +
        "  if (!__visitedLoaders.containsKey($2)) {" +
        "    __visitedLoaders.put($2, null);" +
        "    try {" +
        "      URL[] urls = IntegrationFactory.getInstance().getRebelURLs($2, false);" +
        "      if (urls != null) {" +
        "        String s = ResourceUtil.toClassPath(urls);" +
        "        if (this.started || this.prependInitialSeparator) {" +
        "          this.buffer.append(File.pathSeparatorChar);" +
        "        }" +
        "        this.started = true;" +
        "        this.buffer.append(s);" +
        "      }" +
        "    } catch (Throwable t) {" +
        "      LoggerFactory.getInstance().error(t);" +
        "    }" +
        "  }" +
        "}");
  }
}
