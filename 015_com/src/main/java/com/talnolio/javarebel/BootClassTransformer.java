/*
 * Rewrites the bytes of boot classes and of classes from loaders that ExtClassLoaderBootSupport
 * handles, and returns every other class unchanged. transform filters with ClassFilter2 and the
 * loader check, then runs BootProcessor, then the SDK bytecode processors for non-boot loaders,
 * and finally the visitor chain built in transformWithProcessors. That chain picks one adapter by
 * internal class name, wraps it with InstrumentationClassAdapter and writes through
 * CommonSuperWriter, dumping the class before and after.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

public class BootClassTransformer {

  /**
   * Name of the attribute that InstrumentationClassAdapter adds at the end of each class it marks.
   */
  public static final String MARKER_NAME = "GriffinBoot";

  /**
   * A null loader means the boot loader. Each stage's result replaces output only when the stage
   * returns, so a TransformSkipException keeps the last completed stage: if it is thrown inside
   * runBytecodeProcessors, the method returns BootProcessor's output.
   */
  public static byte[] transform(
    ClassLoader loader,
    String className,
    byte[] bytes) {
    if (!ClassFilter2.isTransformable(loader, className)) {
      return bytes;
    }

    boolean isBootClass = loader == null;
    boolean isHandledClass =
      loader != null && ExtClassLoaderBootSupport.isHandled(loader);
    if (!isBootClass && !isHandledClass) {
      return bytes;
    }

    byte[] output = bytes;
    try {
      output = BootProcessor.process(loader, className, bytes);

      if (!isBootClass) {
        // only classes not loaded by the boot loader go through the bytecode processors
        output =
          SDKIntegrationImpl.runBytecodeProcessors(loader, className, output, false);
      }

      output = transformWithProcessors(loader, className, output);
    }

    catch (TransformSkipException ignored) {
    }
    return output;
  }

  /**
   * Returns bytes untouched for a null name or an internal class. Events flow from the reader
   * through the chosen adapter, ClassEventVisitor, FrameBufferingClassVisitor and
   * ClassBuilderWrapper into the writer, which produces the result.
   */
  private static byte[] transformWithProcessors(
    ClassLoader loader,
    String className,
    byte[] bytes) {
    if (className == null) {
      return bytes;
    }

    if (ClassFilter2.isInternalClass(className)) {
      return bytes;
    }

    ClassDumper.getInstance()
      .dumpClass(className, bytes, DumpStage.ORIGINAL, loader);

    ClassFileReader2 reader = new ClassFileReader2(bytes);
    ClassWriter writer = CommonSuperWriter.create(loader, reader);
    ClassVisitor wrapper = writer;
    // With RebelFlags.isCheckBytecode set, a VerifyingClassBuilder sits between
    // ClassBuilderWrapper and the writer; otherwise the writer is the innermost visitor.
    if (RebelFlags.isCheckBytecode()) {
      wrapper = new VerifyingClassBuilder(wrapper, false);
    }
    ClassBuilderWrapper builderWrapper = new ClassBuilderWrapper(wrapper);

    FrameBufferingClassVisitor frameVisitor = new FrameBufferingClassVisitor(builderWrapper);
    ClassEventVisitor eventVisitor = new ClassEventVisitor(frameVisitor);
    ClassAdapter adapter;

    // Adapters are chosen by exact internal name, checked in this order; only sun/invoke/util is a
    // prefix match, and any class without a match gets BaseClassLoaderTransformer.
    if (className.equals("java/lang/module/ModuleDescriptor$Builder") ||
      className.equals("jdk/internal/module/Builder")) {
      // The name is passed twice; the last argument becomes the owner used in the exports code
      // that ExportsMethodAdapter emits.
      adapter = new BuilderClassAdapter(className, eventVisitor, loader, className);
    } else if (className.equals("java/lang/Object")) {
      adapter = new ToStringSafeClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/Class")) {
      adapter = new ReflectionAwareClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/ClassLoader")) {
      adapter = new BootstrapClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/reflect/Method")) {
      adapter = new MethodAccessClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/reflect/Constructor")) {
      adapter = new NewInstanceGuardClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/reflect/Field")) {
      adapter = new FieldAccessorClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/reflect/AccessibleObject")) {
      adapter = new ExecutableAccessClassLoader(className, eventVisitor, loader);
    } else if (className.equals("java/lang/reflect/Executable")) {
      adapter = new PlainClassLoader(className, eventVisitor, loader);
    } else if (className.equals(KnownNames.GET_DEFINING_CLASS_INTERNAL)) {
      adapter = new RelFieldContext(eventVisitor);
    } else if (className.equals(
      "java/lang/invoke/InnerClassLambdaMetafactory")) {
      // no extra adapter for this class
      adapter = eventVisitor;
    } else if (className.equals("java/lang/invoke/MethodType")) {
      adapter =
        new EqualsRewritingClassVisitor(eventVisitor, className, loader);
    }
    else if (className.equals("java/lang/invoke/MethodTypeForm")) {
      adapter =
        new UnreloadableClassVisitor(eventVisitor, className, loader, true);
    } else if (className.equals("java/lang/invoke/MemberName")) {
      adapter =
        new UnreloadableClassVisitor(eventVisitor, className, loader, true);
    } else if (className.startsWith("sun/invoke/util")) {
      adapter =
        new UnreloadableClassVisitor(eventVisitor, className, loader, true);
    } else {
      adapter =
        new BaseClassLoaderTransformer(className, eventVisitor, loader);
    }

    byte[] result = bytes;
    try {
      if (adapter instanceof AbstractClassInfo) {
        adapter = new WrappingClassAdapter(
          adapter,
          className,
          loader,
          (AbstractClassInfo) adapter);
      }
      // InstrumentationClassAdapter is added last, so it is the outermost visitor, and the marker
      // attribute it adds at visitEnd passes through every inner adapter to the writer.
      adapter = new InstrumentationClassAdapter(adapter);
      reader.accept(adapter);
      result = writer.toByteArray();
    }

    catch (RuntimeException e) {
      // Runtime exceptions reach transform's caller and skip the instrumented dump; any other
      // Throwable is logged, and result stays the original bytes, which are then dumped as
      // instrumented.
      throw e;
    }

    catch (Throwable e) {
      LoggerFactory.getInstance()
        .errorEcho("Failed to transform class " + className, e);
    }

    ClassDumper.getInstance()
      .dumpClass(className, result, DumpStage.INSTRUMENTED, loader);
    return result;
  }

}
