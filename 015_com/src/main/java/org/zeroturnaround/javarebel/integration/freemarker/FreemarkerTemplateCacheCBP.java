/*
 * Rewrites constructor writes to a field named updateDelay or delay, then prepends a clamp to
 * setDelay. In constructors the stored value is forced to 1000 rather than capped, so a written 5
 * also becomes 1000. Only setDelay keeps values at or below 1000.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Caps the TemplateCache update delay at 1000, both where constructors write the
 * delay field directly and in setDelay.
 */
public class FreemarkerTemplateCacheCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception
  {
    for (CtConstructor constructor: clazz.getDeclaredConstructors())
    {
      // Constructors delegating to this(...) are skipped; the chain they call still reaches a
      // super-calling constructor that is edited.
      if (constructor.callsSuper())
      {
        constructor.instrument(
          new ExprEditor() {
              @Override
              public void edit(FieldAccess m) throws CannotCompileException
              {
                if (m.isWriter() && ("updateDelay".equals(m.getFieldName()) || "delay".equals(m.getFieldName())))
                  m.replace("$1 = 1000;$proceed($1);");
              }
          }
        );
      }
    }

    // If setDelay is missing, process throws after the constructors have already been edited.
    CtMethod delayMethod = clazz.getDeclaredMethod("setDelay");
    delayMethod.insertBefore("if ($1 > 1000)  $1 = 1000;");
  }
}
