/*
 * Resolves four static method handles once, when the class is initialized. Three take and return
 * one type each (an annotated element, a class, a generic declaration); the fourth maps an
 * annotation array to an annotation array. ReflectAnnotationHook.bindHandle composes them with
 * resolved targets. A failed lookup surfaces as an IllegalStateException during initialization.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.GenericDeclaration;

class AnnotationMethodHandles extends MethodHandleSupport {
  static final MethodHandle ANNOTATED_ELEMENT_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ReloadReflection.class, "getCurrentAnnotatedElement", MethodType.methodType(AnnotatedElement.class, AnnotatedElement.class));
  static final MethodHandle CURRENT_CLASS_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ReloadReflection.class, "getCurrentClass", MethodType.methodType(Class.class, Class.class));
  static final MethodHandle GENERIC_DECLARATION_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ReloadReflection.class, "getCurrentGenericDeclaration", MethodType.methodType(GenericDeclaration.class, GenericDeclaration.class));

  static final MethodHandle FILTER_ANNOTATIONS_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.MemberFilter.class, "filterAnnotations", MethodType.methodType(Annotation[].class, Annotation[].class));
}
