package com.talnolio.xrebel.cbp;

import java.io.ByteArrayInputStream;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.LoaderClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * The request-interception processors' base, on the javassist that they import: the class is read
 * into a pool over its own loader and the system classes, handed to process, and written back. A
 * processor given a type to patch the implementations of leaves every other class alone. A
 * failure is logged and the class is left as it was.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private String implementedType;

  /**
   * From then on only the classes (not interfaces) that implement or extend the type are processed.
   */
  public void setImplementedType(String typeName) {
    implementedType = typeName;
  }

  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    try {
      ClassPool pool = new ClassPool(true);
      if (loader != null) {
        pool.insertClassPath(new LoaderClassPath(loader));
      }
      CtClass clazz = pool.makeClass(new ByteArrayInputStream(bytes));
      if (implementedType != null) {
        CtClass type = pool.getOrNull(implementedType);
        if (type == null || clazz.isInterface() || clazz.getName().equals(implementedType) || !clazz.subtypeOf(type)) {
          return bytes;
        }
      }
      process(pool, loader, clazz);
      return clazz.toBytecode();
    } catch (Exception e) {
      LoggerFactory.getLogger("XRebel").error("Could not process " + className, e);
      return bytes;
    }
  }

  public abstract void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException;
}
