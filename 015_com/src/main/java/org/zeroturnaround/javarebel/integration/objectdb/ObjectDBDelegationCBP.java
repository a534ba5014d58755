/*
 * Filters classes by a fixed internal-form package prefix and a byte search for loadClass, passing
 * matches to a nested Javassist processor and returning all others unchanged. That processor
 * prepends a guard to loadClass(String, boolean) which hands names under four fixed package
 * prefixes to the superclass's loadClass. Classes lacking that method, or whose direct superclass
 * is java.lang.ClassLoader, are left as they are, and each patch is logged.
 */
package org.zeroturnaround.javarebel.integration.objectdb;

import java.nio.charset.Charset;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ObjectDBDelegationCBP implements ClassBytecodeProcessor {
  
  private static final Charset ASCII = Charset.forName("ASCII");
  private final JavassistClassBytecodeProcessor processor = new Processor();

  public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {


    if (!className.startsWith("com/objectdb/o/")) {
      return classfileBuffer;
    }

    // A raw byte search avoids parsing most classes: a method named loadClass must appear as text
    // in the constant pool, whose encoding of an ASCII name has the same bytes. A hit without the
    // method ends at the early return in the nested processor.
    if (MiscUtil.indexOf(classfileBuffer, "loadClass".getBytes(ASCII)) != -1) {
      return this.processor.process(loader, className, classfileBuffer);
    }

    return classfileBuffer;
  }

  public int priority() {
    return 1;
  }

  private class Processor extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool pool, ClassLoader loader, CtClass cc)
        throws Exception {

      CtMethod m = JavassistUtil.getDeclaredMethod(cc, "loadClass", String.class, Boolean.TYPE);
      if (m == null)
      {
        return;
      }
      
      if (ClassLoader.class.getName().equals(cc.getClassFile().getSuperclass())) 
      {
        return;
      }

      LoggerFactory.getLogger("Integration").info("patching objectdb class loader '" + cc.getName() + "'.");

      // delegate JRebel's own classes to the parent loader
      m.insertBefore("if (" +
          "  $1.startsWith(\"com.talnolio.javarebel.\") || " +
          "  $1.startsWith(\"org.zeroturnaround.javarebel.\") || " +
          "  $1.startsWith(\"com.talnolio.jrebelbase.\") || " +
          " $1.startsWith(\"com.talnolio.reload.\")" +
          ") { " +
          " return super.loadClass($1, $2);" +
          "}");
    }

    @Override
    protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader classLoader) {
      // Overrides the caching policy to NEVER for every pool and loader.
      return CachingPolicy.NEVER;
    }
  }
}
