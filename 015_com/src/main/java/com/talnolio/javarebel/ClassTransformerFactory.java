/*
 * Picks the visitor that transforms one class by its slash-separated internal name. A set of JDK
 * core, reflection, module and method-handle classes each get a dedicated adapter,
 * InnerClassLambdaMetafactory gets the delegate itself and is left unchanged, and every other name
 * gets DefaultClassAdapter. create wraps the loader and the copyAnnotations choice in a
 * ClassLoaderContext before dispatching.
 */
package com.talnolio.javarebel;

public class ClassTransformerFactory {

  public static ClassVisitor create(ClassVisitor delegate, ClassLoader loader, String className, boolean copyAnnotations) {
    ClassLoaderContext cl = new ClassLoaderContext(loader, false, copyAnnotations);
    return createForClass(delegate, cl, className);
  }

  public static ClassVisitor createForClass(ClassVisitor delegate, ClassLoaderContext ctx, String className) {
    ClassVisitor n;
    // Most branches need an exact name match, so order matters only for the prefix branches near
    // the end.
    if (className.equals("java/lang/module/ModuleDescriptor$Builder")) {
      n = new ModuleDescriptorBuilderAdapter(className, delegate, ctx);

    } else if (className.equals("jdk/internal/module/Builder")) {
      n = new JdkModuleBuilderAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/Object")) {
      n = new ObjectAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/Class")) {
      n = new ClassAdapter(className, delegate, ctx);
    } else if (className.equals("java/lang/PublicMethods$MethodList")) {
      n = new PublicMethodsAdapter(className, delegate, ctx);
    } else if (className.equals("java/lang/Thread")) {
      n = new ThreadAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/ClassLoader")) {
      n = new ClassLoaderAdapter(className, delegate, ctx);
    } else if (className.equals("java/lang/reflect/Method")) {
      n = new MethodAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/reflect/Constructor")) {
      n = new ConstructorAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/reflect/Field")) {
      n = new FieldAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/reflect/AccessibleObject")) {
      n = new AccessibleObjectAdapter(className, delegate, ctx);

    } else if (className.equals("java/lang/reflect/Executable")) {
      n = new ExecutableAdapter(className, delegate, ctx);

    } else if (className.equals(ClassNames.SPECIAL_CLASS)) {
      // Unlike the other adapters, this one receives only the delegate and no context.
      n = new SpecialClassAdapter(delegate);

    } else if (className.equals("java/lang/invoke/InnerClassLambdaMetafactory")) {
      //left untransformed
      n = delegate;
    } else if (className.equals("java/lang/invoke/MethodType")) {
      n = new EqualsRewritingClassVisitor(delegate, ctx, className);
    } else if (className.equals("java/lang/invoke/MethodTypeForm")) {
      n = new LambdaAwareClassAdapter(delegate, ctx, className, true);
    } else if (className.equals("java/lang/invoke/MemberName")) {
      n = new LambdaAwareClassAdapter(delegate, ctx, className, true);
    }  else if (className.startsWith("sun/invoke/util")) {
      n = new LambdaAwareClassAdapter(delegate, ctx, className, true);
    } else if (className.startsWith("sun/reflect/Unsafe") && className.endsWith("FieldAccessorImpl")) {
      n = new FieldAccessorAdapter(delegate, ctx, className);
    } else {
      // Any name not matched above, including all application classes, ends up here.
      n = new DefaultClassAdapter(className, delegate, ctx);
    }
    return n;
  }


}
