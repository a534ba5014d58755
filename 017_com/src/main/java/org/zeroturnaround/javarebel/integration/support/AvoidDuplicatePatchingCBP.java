/*
 * Wraps a Javassist bytecode processor so that it patches a given class at most once per processor
 * name. Before delegating, it reads a private static String marker field in the class being
 * patched; the field holds a comma-separated list of processor names. After the delegate returns
 * normally, it appends its own name to that list. On each call the delegate is unwrapped from any
 * ClassBytecodeProcessorWrapper layers, and a null result skips processing entirely.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AvoidDuplicatePatchingCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getLogger("SDK-CBP");
  /**
   * Marker field injected into patched classes. Its constant value lists every recorded cbpName,
   * for example "A,B".
   */
  private static final String FIELD = "jrAlreadyPatched";


  private final ClassBytecodeProcessor cbp;
  /**
   * Key written into and matched against the marker. By default it is the delegate's class name,
   * so two wrappers given the same name count as the same patch.
   */
  private final String cbpName;

  public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor cbp) {
    this(cbp, cbp.getClass().getName());
  }

  public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor cbp, String cbpName) {
    // A null class loader means the delegate class came from the bootstrap loader. In that case it
    // is stored directly, without the bind and weak wrapping.
    if (cbp.getClass().getClassLoader() != null) {
      this.cbp = WeakUtil.weak(ClassLoaderLocalUtil.bind(cbp));
    } else {
      this.cbp = cbp;
    }
    this.cbpName = cbpName;
  }

  /**
   * Peels ClassBytecodeProcessorWrapper layers until a non-wrapper remains. If a delegate resolves
   * to null, instanceof fails and the cast passes null through, which process() treats as nothing
   * to do.
   */
  private JavassistClassBytecodeProcessor getCBP() {
    ClassBytecodeProcessor result = cbp;
    while (result instanceof ClassBytecodeProcessorWrapper) {
      ClassBytecodeProcessorWrapper pcbp = (ClassBytecodeProcessorWrapper) result;
      result = pcbp.getDelegate();
    }
    return (JavassistClassBytecodeProcessor) result;
  }

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    JavassistClassBytecodeProcessor cbp = getCBP();
    if (cbp == null)
      return;

    LOG.info("Check for duplicate patching of class: " + ctClass.getName() + " by: " + cbpName);
    if (!isAlreadyPatched(ctClass)) {
      LOG.info("Patching class: " + ctClass.getName() + " by: " + cbpName);
      cbp.process(pool, classLoader, ctClass);
      // The marker is written only after the delegate succeeds. If process() throws, no name is
      // recorded, so a later attempt still patches.
      setAlreadyPatched(ctClass);
    } else {
      LOG.info("Class: " + ctClass.getName() + " already patched, skipping: " + cbpName);
    }
  }

  /**
   * Matches whole entries after splitting on commas. A value of "A,B" matches cbpName "B", while
   * "AB" does not. A missing field means the class was never patched.
   */
  private boolean isAlreadyPatched(CtClass ctClass) throws Exception {
    try {
      CtField field = ctClass.getDeclaredField(FIELD);
      String value = (String) field.getConstantValue();
      String[] patches = value.split(",");
      for (int i = 0; i < patches.length; i++) {
        if (patches[i].equals(cbpName))
          return true;
      }
      return false;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private void setAlreadyPatched(CtClass ctClass) throws Exception {
    try {
      CtField field = ctClass.getDeclaredField(FIELD);
      String oldValue = (String) field.getConstantValue();
      // The existing field is dropped and re-added because its constant initializer cannot be
      // edited in place. Interfaces get "public", since interface fields must be public.
      ctClass.removeField(field);
      ctClass.addField(CtField.make(
          (ctClass.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" +
          oldValue + "," + cbpName + "\";", ctClass));
    } catch (NotFoundException e) {
      // This is the first patch of the class, so the marker holds just this processor's name.
      ctClass.addField(CtField.make(
          (ctClass.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" +
          cbpName + "\";", ctClass));
    }
  }
}
