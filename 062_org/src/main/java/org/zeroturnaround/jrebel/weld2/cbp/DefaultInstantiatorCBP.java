package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrDefaultInstantiator: jrReload() finds the bean constructor again (from the latest
 * annotated type), and the instantiator is registered with the reloader of its bean manager.
 */
public class DefaultInstantiatorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrDefaultInstantiator"));
    JavassistUtil.removeFinalModifer(ctClass, "constructor");
    ctClass.addField(CtField.make("private org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType _jrType;", ctClass));
    ctClass.addField(CtField.make("private javax.enterprise.inject.spi.Bean _jrBean;", ctClass));
    ctClass.addField(CtField.make("private org.jboss.weld.manager.BeanManagerImpl _jrManager;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      c.insertAfter("{ _jrType = $1; _jrBean = $2; _jrManager = $3;"
          + "  org.zeroturnaround.jrebel.weld2.Weld2Reloader reloader = org.zeroturnaround.jrebel.weld2.Weld2Reloader.getInstance($3);"
          + "  if (reloader != null) reloader.registerDefaultInstantiator($1.getJavaClass(), this); }");
    }
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {"
        + "  if (_jrType instanceof org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType) {"
        + "    _jrType = ((org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType) _jrType).getLatest();"
        + "  }"
        + "  this.constructor = org.jboss.weld.injection.InjectionPointFactory.instance().createConstructorInjectionPoint(_jrBean,"
        + "      _jrType.getJavaClass(), org.jboss.weld.util.Beans.getBeanConstructor(_jrType), _jrManager);"
        + "}", ctClass));
  }
}
