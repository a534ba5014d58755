/*
 * Rewrites a premain class: strips its s_transformer field and replaces the premain body so it
 * stores the instrumentation argument and registers a new AspectJWeaverProcessor with the
 * integration.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AgentPremainProcessor extends JavassistClassBytecodeProcessor {

  static Class processorClass;

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // Lets the generated source name IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");

    // Accesses to s_transformer in the static initializer are removed first; removing the field
    // while they remain would leave references to a missing field.
    clazz.getClassInitializer().instrument(new TransformerFieldRemover(this));
    CtField transformerField = clazz.getDeclaredField("s_transformer");
    clazz.removeField(transformerField);

    CtMethod method = clazz.getDeclaredMethod("premain");
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    // Once s_instrumentation is set, later premain calls return here without registering the
    // processor again.
    sb.append("  "); sb.append("if (s_instrumentation != null) return;");
    sb.append("  "); sb.append("s_instrumentation = $2;");
    
    sb.append("  "); sb.append("IntegrationFactory.getInstance().addIntegrationProcessor(new ");
    sb.append((processorClass == null ? processorClass = new AspectJWeaverProcessor[0].getClass().getComponentType() : processorClass).getName());
    sb.append("(), false);");
    
    sb.append("}");

    method.setBody(sb.toString());
  }

}
