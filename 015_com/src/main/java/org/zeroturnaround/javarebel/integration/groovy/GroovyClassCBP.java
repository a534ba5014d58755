/*
 * Strips Groovy's timestamp fields from class bytes. process first runs a cheap byte search for
 * the field-name prefix and returns the input untouched when the prefix is absent, so only
 * matching classes reach the Javassist pass in TimestampRemover. That pass deletes every declared
 * field whose name starts with the prefix. It also blanks each access to such a field inside the
 * static initializer. Any Throwable is logged and the original bytes are returned, so loading goes
 * on with the unmodified class.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.nio.charset.Charset;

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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Remove unneeded "static initialization - field injection" chunk groovy inserts into classes.
 */
public class GroovyClassCBP implements ClassBytecodeProcessor
{
  private static final String TIMESTAMP_FIELD_PREFIX = "__timeStamp__239_neverHappen";
  private static final Logger log = LoggerFactory.getInstance();
  private static final Charset ASCII = Charset.forName("ASCII");
  private static final TimestampRemover timestampRemover = new TimestampRemover();
  
  public byte[] process(ClassLoader cl, String name, byte[] content)
  {
    try
    {
      // The prefix is pure ASCII, so a raw byte match is enough to rule out classes that cannot
      // hold such a field. A match may come from something other than a field, such as a string
      // constant. In that case the Javassist pass finds nothing to remove or replace.
      if (MiscUtil.indexOf(content, TIMESTAMP_FIELD_PREFIX.getBytes(ASCII)) == -1) 
        return content; // do nothing for normal classes

      return timestampRemover.process(cl, name, content); 
    }
    catch (Throwable e)
    {
      log.errorEcho("Class '" + name + "' could not be processed:", e);
    }

    return content;
  }

  public int priority()
  {
    return 1;
  }

  static class TimestampRemover extends CacheAwareJavassistClassBytecodeProcessor
  {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
    {
      CtField[] fields = ctClass.getDeclaredFields();
      for (int i = 0; i < fields.length; i++)
      {
        CtField field = fields[i];
        if (field.getName().startsWith(TIMESTAMP_FIELD_PREFIX))
        {
          ctClass.removeField(field);
        }
      }
      
      CtConstructor clinit = ctClass.getClassInitializer();
      if (clinit != null)
      {
        // Removing the fields alone would leave the static initializer touching fields that no
        // longer exist, so each such access is replaced with an empty block.
        clinit.instrument(new ExprEditor()
        {
          public void edit(FieldAccess fa) throws CannotCompileException
          {
            if (fa.getFieldName().startsWith(TIMESTAMP_FIELD_PREFIX))
            {
              fa.replace("{}");
            }
          }
        });
      }      
    }

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl)
    {
      return CachingPolicy.NEVER;
    }
  }
}
