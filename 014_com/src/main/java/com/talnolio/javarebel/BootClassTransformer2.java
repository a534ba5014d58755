/*
 * Transforms classes loaded by the bootstrap loader (a null loader) or the extension loader in two
 * stages, and writes any changed result to a ClassOutput instead of returning it. transform
 * filters by loader, runs BootClassTransformer.transform and then instrumentBytes, and records the
 * result only when its length differs from the input. instrumentBytes reads the class once through
 * a visitor chain that ends in a writer. It picks one adapter by exact internal class name and
 * dumps both the original and the instrumented bytes.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.javarebel.LoggerFactory;

public class BootClassTransformer2 {
  /**
   * Shared by every call to transform; BootstrapManager uses one instance from several pool
   * threads.
   */
  private final ClassOutput output;

  public BootClassTransformer2(ClassOutput output) {
    this.output = output;
  }

  public byte[] transform(ClassLoader loader, String className, byte[] bytecode) {
    boolean bootLoaded = loader == null;
    boolean extLoaded = loader == null ? false : loader.getClass().getName().equals("sun.misc.Launcher$ExtClassLoader");

    // Classes from any other loader pass through unchanged, and nothing is written for them.
    if (!(bootLoaded || extLoaded)) {
      return bytecode;
    }

    byte[] result = bytecode;
    try {
      // If either stage throws JavaRebelException, result keeps the last value assigned, which can
      // still be the original bytes.
      result = BootClassTransformer.transform(loader, className, bytecode);
      result = instrumentBytes(loader, className, result);
    } catch (JavaRebelException e) {}

    try {
      // A change is detected by length alone: a 1000-byte class instrumented to 1400 bytes is
      // written, while a rewrite that keeps exactly 1000 bytes is not.
      if (result.length != bytecode.length) {
        if (bootLoaded) {
          output.write(className + ".class", result);
        } else {
          // The prefix keeps extension-loaded entries apart from boot-loaded ones, for example
          // ExtLoader@a/B.class beside a/B.class.
          output.write("ExtLoader@" + className + ".class", result);
        }
      }
      // the transformed bytes only go to the output; the caller gets the original ones
      return bytecode;
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Returns the input unchanged for a null or system class name; otherwise it rewrites the class
   * with one class-specific adapter, or with ClassReloadAdapter when no name matches.
   */
  private byte[] instrumentBytes(ClassLoader loader, String className, byte[] bytecode) {
    if (className == null) {
      return bytecode;
    }
    if (SystemClasses.isSystemClass(className)) {
      return bytecode;
    }

    ClassDumper.getInstance().dumpClass(className, bytecode, ClassStage.ORIGINAL, loader);

    VersionedClassReader versionedCR = new VersionedClassReader(bytecode);
    ClassWriter writer = SuperClassResolvingWriter.create(loader, versionedCR);
    // Events flow from reader to adapter, CountingClassVisitor, the optional BytecodeCheckVisitor
    // and then the writer, so the check sees what is actually written.
    ClassVisitor writerVisitor = writer;

    if (FeatureSettings.isCheckBytecode()) {
      writerVisitor = new BytecodeCheckVisitor(writerVisitor, false);
    }

    CountingClassVisitor cv = new CountingClassVisitor(writerVisitor);
    ClassVisitor classAdapter = null;
    if (className.equals("java/io/ObjectStreamClass$FieldReflector")) {
      classAdapter = new FieldReflectorVisitor(cv, className, loader);
    } else if (className.equals("java/io/ObjectInputStream")) {
      classAdapter = new ResolveClassVisitor(cv, className, loader);
    } else if (className.equals("java/lang/Object")) {
      classAdapter = new ToStringSkippingVisitor(className, cv, loader);
    } else if (className.equals("java/lang/Class")) {
      classAdapter = new ClassReflectionAdapter(className, cv, loader);
    } else if (className.equals("java/lang/ClassLoader")) {
      classAdapter = new ClassLoaderConstructorAdapter(className, cv, loader);
    } else if (className.equals("java/lang/reflect/Method") && JRebelBootstrap.reflectionEnabled) {
      classAdapter = new MethodReflectionVisitor(className, cv, loader);
    } else if (className.equals("java/lang/reflect/Constructor") && JRebelBootstrap.reflectionEnabled) {
      classAdapter = new NewInstanceVisitor(className, cv, loader);
    } else if (className.equals("java/lang/reflect/Field") && JRebelBootstrap.reflectionEnabled) {
      classAdapter = new FieldAccessorVisitor(className, cv, loader);
    } else if (className.equals("java/lang/reflect/AccessibleObject") && JRebelBootstrap.reflectionEnabled && FeatureSettings.isUnusedFlag()) {
      classAdapter = new SetAccessibleVisitor(className, cv, loader);
    } else if (className.equals("sun/reflect/annotation/AnnotationType")) {
      classAdapter = new AnnotationTypeClassAdapter(className, cv, loader);
    } else if (className.equals(ClassNameConstants.definingClassName)) {
      classAdapter = new ReloadModuleClassAdapter(cv);
    } else if (className.equals("java/lang/invoke/InnerClassLambdaMetafactory")) {
      classAdapter = new LambdaMetafactoryClassVisitor(cv);
    } else if (className.equals("java/lang/invoke/MethodType")) {
      classAdapter = new ArraysEqualsClassVisitor(cv);
    } else if (className.equals("java/lang/invoke/MethodTypeForm")) {
      classAdapter = new PassThroughClassVisitor(cv);
    } else if (className.equals("java/lang/invoke/MemberName")) {
      classAdapter = new NoopClassVisitor(cv);
    } else {
      classAdapter = new ClassReloadAdapter(className, cv, loader);
    }

    byte[] result = bytecode;
    try {
      // MethodInterceptingVisitor goes outermost and receives the inner adapter both as its
      // delegate and as its ReloadableClassVisitor2.
      if (classAdapter instanceof ReloadableClassVisitor2) {
        classAdapter = new MethodInterceptingVisitor(classAdapter, className, loader, (ReloadableClassVisitor2)classAdapter);
      }
      versionedCR.accept(classAdapter);
      result = writer.toByteArray();
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable t) {
      LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, t);
    }
    ClassDumper.getInstance().dumpClass(className, result, ClassStage.INSTRUMENTED, loader);
    return result;
  }

}
