/*
 * Patches a class loader's loadClass(String, boolean) so that names under the listed JRebel
 * package prefixes go to the superclass implementation before the loader's own logic runs.
 */
package org.zeroturnaround.javarebel.integration.objectdb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

class ObjectDBDelegationCBP$Processor extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // JavassistUtil returns null when no such declared method exists, and the class is then left
    // unchanged.
    CtMethod loadClass = JavassistUtil.getDeclaredMethod(cc, "loadClass", new Class[]{
        String.class,
        Boolean.TYPE
        });
    if ((loadClass == null))
      return; // not a loader
    // Loaders whose direct superclass is java.lang.ClassLoader are skipped; only loaders extending
    // another class are patched and logged.
    if (ClassLoader.class.getName().equals(cc.getSuperclass().getName()))
      return;
    LoggerFactory.getLogger("Integration").info(new StringBuffer().append("patching objectdb class loader '").append(cc.getName()).append("'.").toString());
    // JRebel classes are delegated to the super implementation
    loadClass.insertBefore("if (  $1.startsWith(\"com.talnolio.javarebel.\") ||   $1.startsWith(\"org.zeroturnaround.javarebel.\") ||   $1.startsWith(\"com.talnolio.jrebelbase.\") ||  $1.startsWith(\"com.talnolio.reload.\")) {  return super.loadClass($1, $2);}");
  }

  private final ObjectDBDelegationCBP owner;

  ObjectDBDelegationCBP$Processor(ObjectDBDelegationCBP owner) {
    super();
    this.owner = owner;
  }
}
