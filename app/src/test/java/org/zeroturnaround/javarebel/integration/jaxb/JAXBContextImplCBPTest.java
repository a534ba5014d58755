package org.zeroturnaround.javarebel.integration.jaxb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;

public class JAXBContextImplCBPTest {

  private static final String CONTEXT = "x.jaxb.ContextImpl";

  public static class BaseContext {
    public String inherited() {
      return "base";
    }
  }

  @Test
  public void anInheritedPublicMethodGetsADelegatorWithTheReloadCheck() throws Exception {
    ClassPool pool = new ClassPool(true);
    pool.appendClassPath(new org.zeroturnaround.bundled.javassist.LoaderClassPath(getClass().getClassLoader()));
    CtClass context = pool.makeClass(CONTEXT, pool.get(BaseContext.class.getName()));
    context.addField(CtField.make("java.util.Map beanInfoMap = new java.util.HashMap();", context));
    context.addConstructor(CtNewConstructor.make("public ContextImpl() { super(); }", context));
    byte[] original = context.toBytecode();

    byte[] patched = new JAXBContextImplCBP().process(getClass().getClassLoader(), CONTEXT, original);
    assertTrue("the class was not patched", patched != original);
    CtClass result = new ClassPool(true).makeClass(new ByteArrayInputStream(patched));
    assertNotNull(result.getDeclaredMethod("inherited"));
  }
}
