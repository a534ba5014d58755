/*
 * Resolves static method handles once, when the class initializes. They map a reflected element, a
 * Class or a generic declaration to its current version, and filter annotation arrays.
 * ReflectionTransformer.wrapMethodHandle splices them into reflective method handles as argument
 * and return-value filters.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.GenericDeclaration;

import com.talnolio.jrebelbase.facade.CurrentElements;
import com.talnolio.jrebelbase.facade.JaveleonFacade;

class AnnotationHandles extends MethodHandleSupport {
  /**
   * A receiver filter typed on AnnotatedElement; callers adapt it with asType to each handle's
   * exact receiver type before use.
   */
  static final MethodHandle ANNOTATED_ELEMENT_HANDLE =
    findStatic(CurrentElements.class, "getCurrentAnnotatedElement",
      MethodType.methodType(AnnotatedElement.class, AnnotatedElement.class));
  static final MethodHandle CLASS_HANDLE =
      findStatic(CurrentElements.class, "getCurrentClass",
        MethodType.methodType(Class.class, Class.class));
  static final MethodHandle GENERIC_DECLARATION_HANDLE =
      findStatic(CurrentElements.class, "getCurrentGenericDeclaration",
        MethodType.methodType(GenericDeclaration.class, GenericDeclaration.class));
  static final MethodHandle FILTER_ANNOTATIONS_HANDLE =
      findStatic(JaveleonFacade.class, "filterAnnotations",
        MethodType.methodType(Annotation[].class, Annotation[].class));
}
