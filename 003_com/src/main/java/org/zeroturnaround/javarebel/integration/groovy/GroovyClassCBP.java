/*
 * Strips Groovy timestamp fields from class bytes as they load. process first does a cheap byte
 * scan for the field prefix and hands only matching classes to the nested Javassist processor,
 * which deletes the fields and empties their writes in the static initializer. Any failure is
 * logged and the unchanged bytes are returned, so loading goes on.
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
  
  private static final String TIMESTAMP_FIELD_PREFIX = "__timeStamp__239_neverHappen";
  
  private static final Logger log = LoggerFactory.getInstance();
  
  private static final TimestampRemover timestampRemover = new TimestampRemover();
  
  public GroovyClassCBP() {
  }
  
  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the ASCII field name stored in the
      // constant pool shows up as a substring without parsing the class.
      String clazz = new String(bytes, "ISO-8859-1");
      if (!clazz.contains(TIMESTAMP_FIELD_PREFIX)) {
        return bytes;
      }
      return timestampRemover.process(loader, className, bytes);
    } catch (Throwable t) {
      log.errorEcho("Class '" + className + "' could not be processed:", t);
    }
    return bytes;
  }
  
  /**
   * Removes the Groovy timestamp fields and their initialization in the static initializer.
   */
  private static class TimestampRemover extends JavassistClassBytecodeProcessor {
    
    private TimestampRemover() {}
    
    @SuppressWarnings("restriction")
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
      CtField[] fields = cc.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        CtField field = fields[i];
        if (field.getName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
          cc.removeField(field);
        }
      }
      CtConstructor cl_init = cc.getClassInitializer();
      if (cl_init != null) {
        cl_init.instrument(new ExprEditor() {
          @Override
          public void edit(FieldAccess f) throws CannotCompileException {
            if (f.getFieldName().startsWith(TIMESTAMP_FIELD_PREFIX)) {
              // Replacing the access with an empty block drops the write to a field that was just
              // removed; otherwise the initializer would still reference it.
              f.replace("{}");
            }
          }
        });
      }
    }
    
  }
  
}
