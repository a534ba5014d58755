/*
 * Adds a lazily cached base-file URL getter to the processed class. When the class declares
 * containsDir, it also puts a per-instance memo in front of that method. The original containsDir
 * body is first copied to __containsDir. Then containsDir is rewritten to check the map, time the
 * delegated call with a stop watch, and store the answer.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ZipBundleFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, final CtClass cc)
  throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("java.util");
    CtField baseFileUrlField = CtField.make(
      "private String jrBaseFileURL = null;", cc);
    // The field must exist before the getter below is compiled, because the getter's body refers
    // to it.
    cc.addField(baseFileUrlField);
    String body = "public String jrGetBasefileURL() throws Exception {" +
      "  if (jrBaseFileURL == null) {" +
      "    jrBaseFileURL = basefile.toURL().toString();" +
      "  }" +
      "  return jrBaseFileURL;" +
      "}";
    CtMethod m = CtNewMethod.make(body, cc);
    cc.addMethod(m);

    final CtMethod containsDirMethod = JavassistUtil.getDeclaredMethod(cc, "containsDir");
    if (containsDirMethod == null) return;

    cc.addField(CtField.make("private static final Logger jrLogger = LoggerFactory#getLogger(\"Equinox\");", cc));
    cc.addField(CtField.make(
        "private final Map __containsDirCache = Collections.synchronizedMap(new HashMap());", cc));
    // The copy must come before setBody; otherwise __containsDir would receive the caching body
    // and call itself.
    cc.addMethod(CtNewMethod.copy(containsDirMethod, "__containsDir", cc, null));

    // The first containsDir("x/") runs __containsDir and stores TRUE. Later calls with "x/" return
    // the stored value from the map without timing. If __containsDir throws, the watch still stops
    // and nothing is stored.
    containsDirMethod.setBody(
        "{" +
        "  Boolean cached = (Boolean) __containsDirCache.get($1);" +
        "  if (cached != null)" + 
        "    return cached.booleanValue();" +
        "  boolean result;" +
        "  StopWatch sw = jrLogger.createStopWatch(\"Equinox#containsDir\");" +
        "  try {" +
        "    result = __containsDir($1);" +
        "  }" +
        "  finally {" +
        "    sw.stop();" +
        "  }" +
        "  __containsDirCache.put($1, Boolean.valueOf(result));" +
        "  return result;" +
        "}");
  }
}
