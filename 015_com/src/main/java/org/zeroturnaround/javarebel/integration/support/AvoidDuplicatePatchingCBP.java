/*
 * Wraps another Javassist processor so it patches a class at most once, recording processor names
 * in a static final String constant named jrAlreadyPatched inside the patched class. process reads
 * that constant, skips the wrapped processor when its name is already listed, and otherwise runs
 * it and then appends the name, so the mark stays with the class bytecode.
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

  private static final String FIELD = "jrAlreadyPatched";

  private final ClassBytecodeProcessor cbp;
  private final String cbpName;

  public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor cbp) {
    this(cbp, cbp.getClass().getName());
  }

  public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor cbp, String cbpName) {
    // A processor whose class has a non-bootstrap loader is bound to that loader and held weakly;
    // one from the bootstrap loader is kept directly.
    if (cbp.getClass().getClassLoader() != null) {
      this.cbp = WeakUtil.weak(ClassLoaderLocalUtil.bind(cbp));
    } else {
      this.cbp = cbp;
    }
    this.cbpName = cbpName;
  }

  /**
   * Unwraps any chain of proxy processors down to the real delegate; process returns without
   * patching when that delegate is null.
   */
  private JavassistClassBytecodeProcessor getCBP() {
    ClassBytecodeProcessor result = cbp;
    while (result instanceof ProxyClassBytecodeProcessor) {
      result = ((ProxyClassBytecodeProcessor) result).getDelegate();
    }
    return (JavassistClassBytecodeProcessor) result;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    JavassistClassBytecodeProcessor cbp = getCBP();
    if (cbp == null) {
      return;
    }

    LOG.info("Check for duplicate patching of class: " + clazz.getName() + " by: " + cbpName);
    if (!isAlreadyPatched(clazz)) {
      LOG.info("Patching class: " + clazz.getName() + " by: " + cbpName);
      cbp.process(cp, cl, clazz);
      // The mark is written only after process returns normally, so a throwing processor leaves
      // the class unmarked.
      setAlreadyPatched(clazz);
    } else {
      LOG.info("Class: " + clazz.getName() + " already patched, skipping: " + cbpName);
    }
  }

  /**
   * Matches whole names: a constant "A,B" marks processors A and B but not AB; a missing field
   * means unpatched.
   */
  private boolean isAlreadyPatched(CtClass clazz) throws Exception {
    try {
      String value = (String)clazz.getDeclaredField(FIELD).getConstantValue();
      String[] marks = value.split(",");
      for (int i = 0; i < marks.length; i++) {
        if (marks[i].equals(cbpName)) {
          return true;
        }
      }
      return false;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private void setAlreadyPatched(CtClass clazz) throws Exception {
    try {
      CtField field = clazz.getDeclaredField(FIELD);
      String value = (String) field.getConstantValue();

      // The field is removed and recreated with the name appended, so "A" becomes "A,B"; interface
      // fields must be public.
      clazz.removeField(field);

      clazz.addField(CtField.make((clazz.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" + value + "," + cbpName + "\";", clazz));
    } catch (NotFoundException e) {
      clazz.addField(CtField.make((clazz.isInterface() ? "public" : "private") + " static final String " + FIELD + " = \"" + cbpName + "\";", clazz));
    }
  }
}
