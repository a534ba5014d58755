/*
 * Hooks reflective annotation and type-parameter calls in three ways. rewriteInvoke edits call
 * sites in bytecode, invoke redirects a call described by a Method and its arguments, and
 * wrapMethodHandle adapts method handles. Each path swaps the receiver, and any Class argument,
 * for its current version from CurrentElements, and passes returned annotation arrays through
 * JaveleonFacade.filterAnnotations. All three cover the same method names and report false or null
 * for any other call.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;

import com.talnolio.jrebelbase.facade.CurrentElements;
import com.talnolio.jrebelbase.facade.JaveleonFacade;

/**
 * Redirects reflective annotation and type parameter lookups to the current
 * versions of the reflected elements.
 */
class ReflectionTransformer implements ReflectionHook {
  @Override
  public boolean rewriteInvoke(MethodVisitor mb, int opcode, String owner, String name, String desc, LambdaRewriteContext context) {
    // 182 is INVOKEVIRTUAL, 185 is INVOKEINTERFACE
    if (opcode != 182 && opcode != 185) {
      return false;
    }
    // Only owners in java.lang.reflect are rewritten; a user class with its own getAnnotations
    // method is left alone.
    if (!owner.startsWith("java/lang/reflect")) {
      return false;
    }
    if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
      // Replaces the receiver with its current element and calls through the AnnotatedElement
      // interface, so any reflect receiver type works; the returned array is then filtered.
      ReflectionBytecode.emitCurrentAnnotatedElement(mb);
      mb.visitMethodInsn(185, ClassNames.ANNOTATED_ELEMENT, name, desc, true);
      AnnotationBytecode.emitFilterAnnotations(mb);
      return true;
    } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") ||
        name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
      // The stack holds the receiver, then the Class argument. The first conversion applies to the
      // argument, SWAP lifts the receiver for its conversion, and the second SWAP restores the
      // order for the interface call.
      ReflectionBytecode.emitCurrentClass(mb);
      // 95 is SWAP
      mb.visitInsn(95);
      ReflectionBytecode.emitCurrentAnnotatedElement(mb);
      mb.visitInsn(95);
      mb.visitMethodInsn(185, ClassNames.ANNOTATED_ELEMENT, name, desc, true);
      return true;
    } else if (name.equals("getTypeParameters")) {
      ReflectionBytecode.emitCurrentGenericDeclaration(mb);
      mb.visitMethodInsn(185, ClassNames.GENERIC_DECLARATION, name, desc, true);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public InvocationRedirect invoke(Method method, Object receiver, Object[] args) {
    Class<?> klass = method.getDeclaringClass();
    String name = method.getName();
    // Checked first because getTypeParameters goes through the current GenericDeclaration, not the
    // AnnotatedElement lookup.
    if (GenericDeclaration.class.isAssignableFrom(klass) && name.equals("getTypeParameters")) {
      return InvocationRedirect.redirect(CurrentElements.getCurrentGenericDeclaration((GenericDeclaration)receiver), args);
    }
    if (klass == Method.class || klass == Constructor.class || klass == Field.class ||
        klass == AnnotatedElement.class || klass == GenericDeclaration.class) {
      AnnotatedElement recv = CurrentElements.getCurrentAnnotatedElement((AnnotatedElement)receiver);
      if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        // The array returned by the redirected call is mapped through filterAnnotations, matching
        // the bytecode path.
        return InvocationRedirect.redirectMapped(recv, a -> JaveleonFacade.filterAnnotations((Annotation[])a), args);
      } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") ||
          name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
        // When the arguments do not match a single Class parameter, nothing is redirected and the
        // method returns null.
        if (ArgumentTypes.matches(args, Class.class)) {
          args[0] = CurrentElements.getCurrentClass((Class<?>)args[0]);
          return InvocationRedirect.redirect(recv, args);
        }
      }
    }
    return null;
  }

  @Override
  public MethodHandle wrapMethodHandle(MethodHandle methodHandle, Class<?> klass, String name, MethodType type, boolean bind) {
    if (klass == Method.class || klass == Constructor.class || klass == Field.class ||
        klass == AnnotatedElement.class || klass == GenericDeclaration.class) {
      if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        // Parameter 0 is the receiver. asType narrows the shared AnnotatedElement lookup to this
        // handle's exact receiver type, for example Method to Method, so that filterArguments
        // accepts it.
        Class<?> elemType = methodHandle.type().parameterType(0);
        MethodHandle filter = MethodHandles.filterArguments(methodHandle, 0,
            AnnotationHandles.ANNOTATED_ELEMENT_HANDLE.asType(MethodType.methodType(elemType, elemType)));
        return MethodHandles.filterReturnValue(filter, AnnotationHandles.FILTER_ANNOTATIONS_HANDLE);
      } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") ||
          name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
        Class<?> elemType = methodHandle.type().parameterType(0);
        // Filters positions 0 and 1 together: the receiver through the element lookup and the
        // Class argument through CLASS_HANDLE.
        return MethodHandles.filterArguments(methodHandle, 0,
            AnnotationHandles.ANNOTATED_ELEMENT_HANDLE.asType(MethodType.methodType(elemType, elemType)),
            AnnotationHandles.CLASS_HANDLE);
      } else if (name.equals("getTypeParameters")) {
        Class<?> elemType = methodHandle.type().parameterType(0);
        return MethodHandles.filterArguments(methodHandle, 0,
          AnnotationHandles.GENERIC_DECLARATION_HANDLE.asType(MethodType.methodType(elemType, elemType)));
      }
    }
    // A null result means the handle is not wrapped.
    return null;
  }
}
