/*
 * Picks the class visitor that wraps a downstream visitor for a class, given the class's internal
 * name. createVisitor builds a TypeCache from the loader and passes it to selectVisitor.
 * selectVisitor matches a fixed list of JDK class names to dedicated adapters and gives every
 * other name a MemberTrackingVisitor.
 */
package com.talnolio.javarebel;

public class ClassVisitorFactory {
  public static ClassVisitor createVisitor(ClassVisitor downstream, ClassLoader loader, String name,
                                           boolean chainedVisitor) {
    // A new TypeCache is created on each call, so visitors from separate calls never share one;
    // its second argument is always false here.
    TypeCache cache = new TypeCache(loader, false, chainedVisitor);
    return selectVisitor(downstream, cache, name);
  }

  public static ClassVisitor selectVisitor(ClassVisitor downstream, TypeCache cache, String name) {
    ClassVisitor visitor;
    // Names are in internal form, with slashes and $, so "java.lang.Object" would not match and
    // would get the default visitor. Branches are tested top to bottom, and the first match wins.
    if (name.equals("java/lang/module/ModuleDescriptor$Builder")) {
      visitor = new ModuleClassAdapter(name, downstream, cache);
    } else if (name.equals("jdk/internal/module/Builder")) {
      visitor = new ModuleClassAdapter2(name, downstream, cache);
    } else if (name.equals("java/lang/Object")) {
      visitor = new ObjectMethodsClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/Class")) {
      visitor = new ReflectionClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/Enum")) {
      visitor = new EnumClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/PublicMethods$MethodList")) {
      visitor = new MostSpecificClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/Thread")) {
      visitor = new ThreadInterruptClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/VirtualThread")) {
      visitor = new ThreadCurrentClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/ClassLoader")) {
      visitor = new ClassLoaderClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/reflect/Method")) {
      visitor = new MethodClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/reflect/Constructor")) {
      visitor = new ConstructorAccessorClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/reflect/Field")) {
      visitor = new FieldAccessorClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/reflect/AccessibleObject")) {
      visitor = new CurrentMemberClassAdapter(name, downstream, cache);
    } else if (name.equals("java/lang/reflect/Executable")) {
      visitor = new ReflectionClassAdapter2(name, downstream, cache);
    } else if (name.equals(ClassSetHolder.VM_ACCESS_NAME)) {
      visitor = new HolderClassAdapter(downstream);
    } else if (name.equals(ClassSetHolder.BASE_FIELD_ACCESSOR_NAME)) {
      visitor = new BaseFieldAccessorAdapter(downstream);
    } else if (name.equals(ClassSetHolder.METHOD_ACCESSOR_FACTORY_NAME)) {
      visitor = new MethodAccessorClassAdapter(downstream);
    } else if (name.equals("java/lang/invoke/InnerClassLambdaMetafactory")) {
      // InnerClassLambdaMetafactory gets no adapter: the downstream visitor is returned unchanged,
      // which also keeps the class out of the default MemberTrackingVisitor.
      visitor = downstream;
    } else if (name.equals("java/lang/invoke/MethodType")) {
      visitor = new EqualsMethodAdapter(downstream, cache, name);
    } else if (name.equals("java/lang/invoke/MethodTypeForm")) {
      visitor = new HiddenClassAdapter(downstream, cache, name, true);
    } else if (name.equals("java/lang/invoke/MemberName")) {
      visitor = new HiddenClassAdapter(downstream, cache, name, true);
    } else if (name.startsWith("sun/invoke/util")) {
      visitor = new HiddenClassAdapter(downstream, cache, name, true);
    } else if (name.startsWith("sun/reflect/Unsafe") && name.endsWith("FieldAccessorImpl")) {
      visitor = new WrappingClassAdapter(downstream, cache, name);
    } else {
      visitor = new MemberTrackingVisitor(name, downstream, cache);
    }
    return visitor;
  }

}
