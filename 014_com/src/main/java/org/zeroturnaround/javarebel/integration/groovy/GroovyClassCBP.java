/*
 * Removes static fields whose names begin with a fixed prefix from class bytes before the class is
 * defined. process first searches the raw bytes for the prefix and passes only matching classes to
 * the nested Javassist processor. That processor deletes the fields and empties each access to
 * them in the static initializer. Any throwable is logged, and the unchanged input bytes are
 * returned.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GroovyClassCBP implements ClassBytecodeProcessor {

  private static String TIMESTAMP_FIELD_PREFIX = "__timeStamp__239_neverHappen";

  private static final Logger log = LoggerFactory.getInstance();
  private static final TimestampRemover timestampRemover = new TimestampRemover();

  public byte[] process(ClassLoader cl, String className, byte[] b) {
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the ASCII prefix stored in the constant
      // pool is found without parsing the class.
      String instr = new String(b, "ISO-8859-1");
      if (instr.contains(TIMESTAMP_FIELD_PREFIX)) { // class has static timestamp fields
        return timestampRemover.process(cl, className, b);
      }
    } catch (Throwable t) {
      log.echoPrefix("Class '" + className + "' could not be processed:");
      log.errorEcho(t);
    }
    // Reached when the prefix is absent or processing threw; the caller then gets the same array
    // it passed in.
    return b;
  }

  private static class TimestampRemover extends JavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
      // remove static timestamp fields
      CtField[] field = cc.getDeclaredFields();
      for (int i = 0; i < field.length; i++) {
        CtField ctField = field[i];
        // Matching is by prefix, so every field starting with it is removed, whatever suffix
        // follows.
        if (ctField.getName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
          cc.removeField(ctField);
        }
      }
      // remove timestamp field initializations from class init block
      CtConstructor ctConstructor = cc.getClassInitializer();
      if (ctConstructor != null) {
        ctConstructor.instrument(new ExprEditor() {
          public void edit(FieldAccess f) throws CannotCompileException {
            // Without this the static initializer would still access the fields deleted above;
            // each such access becomes an empty block.
            if (f.getFieldName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
              f.replace("{}");
            }
          }
        });
      }
    }
  }
}
