package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collections;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;

public class ParamRegisterProcessorTest {

  @Test
  public void classWithNativeMethodIsProcessed() throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass cc = pool.makeClass("sample.WithNative");
    CtMethod m = new CtMethod(CtClass.voidType, "run", new CtClass[0], cc);
    m.setModifiers(Modifier.PUBLIC | Modifier.NATIVE);
    cc.addMethod(m);
    new ParamRegisterProcessor(Collections.<String>emptyList()).process(pool, getClass().getClassLoader(), cc);
  }
}
