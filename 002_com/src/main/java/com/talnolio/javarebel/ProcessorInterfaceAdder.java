package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * A processor that makes a class implement the ClassBytecodeProcessor interface by adding a process method
 * that delegates to its transform method, and registers the class itself instead of calling addTransformer in premain.
 */
public class ProcessorInterfaceAdder extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The class must already have a matching five-argument transform method, since the added
    // process body calls it.
    CtClass iface = cp.get(ClassBytecodeProcessor.class.getName());
    ctClass.addInterface(iface);

    // A null result keeps the input bytes. new Integer is written out because the Javassist
    // compiler does not autobox.
    CtMethod metod = CtNewMethod.make(
          "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  byte[] transformedBytes = this.transform(cl, classname, null, null, bytecode);" +
          // if bytecode was really transformed
        "  if (transformedBytes != null) {" +
          // logging
        "    LoggerFactory.getLogger(\"Ebean\").trace(\"Retransformed {}, result: {} bytes\", classname, new Integer(transformedBytes.length));" +
        "    bytecode = transformedBytes;" +
        "  }" +
        "  return bytecode;" +
        " }", ctClass);
    ctClass.addMethod(metod);

    // premain now registers the transformer argument as a processor instead of adding it.
    CtMethod addSourceMethod = ctClass.getDeclaredMethod("premain");
    addSourceMethod.instrument(new AddTransformerInterfaceEditor(this));
  }
}
