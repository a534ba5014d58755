/*
 * Makes the processed class implement JrInterfaceModel by adding a jrRecreate method that passes
 * the instance's own fields to the class's from(...) method. The class's declared fields are
 * probed at instrumentation time, so the generated source matches whichever field layout the
 * loaded class has.
 */
package org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InterfaceModelCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // Importing the interface name lets the generated source below refer to JrInterfaceModel by
    // its simple name.
    cp.importPackage(JrInterfaceModel.class.getName());

    ctClass.addInterface(cp.get(JrInterfaceModel.class.getName()));

    // The chosen field name is spliced into the generated argument list as plain text.
    String asyncInterceptorsField = JavassistUtil.hasDeclaredField(ctClass, "asyncInterceptorFactories") ? "asyncInterceptorFactories" : "asyncInterceptors";
    
    boolean shouldPassInboundHeaderProviders = JavassistUtil.hasDeclaredField(ctClass, "inboundHeadersProviders");

    // With a context field, from takes that single argument; otherwise the longer list below is
    // built.
    if (JavassistUtil.hasDeclaredField(ctClass, "context")) {
      ctClass.addMethod(CtNewMethod.make("public JrInterfaceModel jrRecreate() {"
          + "  return from("
          + "      context"
          + "  );"
          + "}", ctClass));
    } else {
      // The inboundHeadersProviders argument, with its trailing comma, is added only when that
      // field exists; otherwise an empty string leaves the list one argument shorter.
      ctClass.addMethod(CtNewMethod.make("public JrInterfaceModel jrRecreate() {"
          + "  return from("
          + "      restClientClass,"
          + "      responseExceptionMappers,"
          + "      paramConverterProviders,"
          + "      " + (shouldPassInboundHeaderProviders ? "inboundHeadersProviders," : "")
          + "      " + asyncInterceptorsField + ","
          + "      injectionManager,"
          + "      beanManager"
          + "  );"
          + "}", ctClass));
    }
  }
}
