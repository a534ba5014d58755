package org.zeroturnaround.javarebel.integration.websphere;

import static org.junit.Assert.assertSame;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** Checks that a class file transformer that changes nothing leaves the class bytes as they were. */
public class WasAppClassLoaderCBPTest {

  private static final String LOADER = "com.ibm.ws.classloader.CompoundLoader";

  @Test
  @SuppressWarnings("unchecked")
  public void aTransformerReturningNullKeepsTheBytes() throws Exception {
    ClassPool pool = new ClassPool(true);
    final CtClass api = pool.makeInterface("com.ibm.wsspi.classloading.ClassTransformer");
    api.addMethod(CtNewMethod.make("public abstract byte[] transformClass(String n, byte[] b, java.security.CodeSource s, ClassLoader l);", api));
    CtClass loader = pool.makeClass(LOADER, pool.get("java.lang.ClassLoader"));
    loader.addField(CtField.make("public java.util.List transformers = new java.util.ArrayList();", loader));
    loader.addField(CtField.make("static java.security.ProtectionDomain PROTECTION_DOMAIN;", loader));
    loader.addConstructor(CtNewConstructor.make("public CompoundLoader() { super(); }", loader));
    loader.addMethod(CtNewMethod.make("void internalFindClass() {}", loader));
    loader.addMethod(CtNewMethod.make("protected Class findClass(String n) { return defineClass(n, new byte[0], 0, 0); }", loader));
    new WasAppClassLoaderCBP().process(pool, getClass().getClassLoader(), loader);
    final byte[] apiBytes = api.toBytecode();
    final byte[] patched = loader.toBytecode();
    Class<?> patchedClass = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        defineClass(api.getName(), apiBytes, 0, apiBytes.length);
        return defineClass(LOADER, patched, 0, patched.length);
      }
    }.define();
    Object was = patchedClass.getDeclaredConstructor().newInstance();
    ((List<Object>) patchedClass.getDeclaredField("transformers").get(was)).add(new ClassFileTransformer() {});

    byte[] bytes = new byte[] {1, 2, 3};
    assertSame(bytes, ((ClassBytecodeProcessor) was).process((ClassLoader) was, "a/B", bytes));
  }
}
