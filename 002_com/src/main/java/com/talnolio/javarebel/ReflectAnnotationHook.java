/*
 * Redirects annotation and type-parameter queries on reflection objects to the element that
 * ReloadReflection returns for them. Like the other hooks it works at three levels: rewriting
 * INVOKEVIRTUAL or INVOKEINTERFACE instructions on java/lang/reflect owners, answering reflective
 * Method.invoke calls with a HookResult that retargets the call, and wrapping resolved handles
 * with filters from AnnotationMethodHandles. Whole-array queries also pass their result through
 * MemberFilter.filterAnnotations. Single-annotation queries also replace the requested annotation
 * class through ReloadReflection.getCurrentClass.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.facade.ReloadReflection;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;

class ReflectAnnotationHook implements BytecodeHook {
  @Override
  public boolean rewriteInstruction(MethodVisitor ce, int opcode, String owner, String name, String desc, HookContext ctx) {
    // 182 = INVOKEVIRTUAL, 185 = INVOKEINTERFACE
    if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) && owner.startsWith("java/lang/reflect")) {
      // Whatever the original opcode and owner, the call is re-issued as INVOKEINTERFACE on the
      // AnnotatedElement interface, against the element the emitter left on the stack.
      if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        // Filter the annotations, the stack is:
        // element
        ReflectionEmitter.emitGetCurrentAnnotatedElement(ce);
        // currentElement
        ce.visitMethodInsn(Opcodes.INVOKEINTERFACE, ClassSetHolder.ANNOTATED_ELEMENT_NAME, name, desc, true);
        // annotations
        MemberFilterForwarding.emitFilterAnnotations(ce);
        // filteredAnnotations

        return true;
      }
      else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") || name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
        // Forward annotation class to the current class and element to an annotated element, the stack is
        // element clazz
        ReflectionEmitter.emitGetCurrentClass(ce);
        // element currentClazz
        ce.visitInsn(Opcodes.SWAP);
        // currentClazz element
        ReflectionEmitter.emitGetCurrentAnnotatedElement(ce);
        // currentClazz currentElement
        ce.visitInsn(Opcodes.SWAP);
        // currentElement currentClazz
        ce.visitMethodInsn(Opcodes.INVOKEINTERFACE, ClassSetHolder.ANNOTATED_ELEMENT_NAME, name, desc, true);
        // return value

        return true;
      }
      else if (name.equals("getTypeParameters")) {
        // Use the current generic declaration, the stack is
        // object
        ReflectionEmitter.emitGetCurrentGenericDeclaration(ce);
        // declaration
        ce.visitMethodInsn(Opcodes.INVOKEINTERFACE, ClassSetHolder.GENERIC_DECLARATION_NAME, name, desc, true);
        // method result

        return true;
      }
    }
    return false;
  }

  /**
   * The owner is mapped with getCurrentAnnotatedElement before the name is examined. For the array
   * queries, HookResult.deferred receives that element, a function that casts its input to
   * Annotation[] and filters it, and the original args. For the single-annotation queries,
   * HookResult.failure receives the element once the class argument has been swapped. Any other
   * name or declaring class falls through to the getTypeParameters check or to null.
   */
  @Override
  public HookResult invokeReflective(Method m, Object owner, Object[] args) {
    Class clazz = m.getDeclaringClass();
    String name = m.getName();
    if (clazz == Method.class || clazz == Constructor.class || clazz == Field.class || clazz == AnnotatedElement.class || clazz == GenericDeclaration.class) {
      // Method, Constructor and Field all implement AnnotatedElement, so the cast holds for every
      // declaring class accepted by the test above.
      AnnotatedElement me = ReloadReflection.getCurrentAnnotatedElement((AnnotatedElement) owner);
      if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        return HookResult.deferred(me, (o) -> {
          return MemberFilter.filterAnnotations((Annotation[])o);
        }, args);
      }
      else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") || name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
        if (ReflectArgs.argsMatch(args, Class.class)) {
          // This writes into the args array that was passed in, so the caller's array afterwards
          // holds the replacement class instead of the original.
          args[0] = ReloadReflection.getCurrentClass((Class) args[0]);
          return HookResult.failure(me, args);
        }
      }
    }
    if (name.equals("getTypeParameters") && owner instanceof GenericDeclaration) {
      // Reached for any declaring class whose owner declares type parameters, for example Class,
      // Method or Constructor.
      return HookResult.failure(ReloadReflection.getCurrentGenericDeclaration((GenericDeclaration) owner), args);
    }
    return null;
  }

  /**
   * Wraps the target handle instead of replacing it. filterArguments maps the receiver at position
   * 0 through the element helper. For array queries, filterReturnValue then runs the annotation
   * filter over the result.
   */
  @Override
  public MethodHandle bindHandle(MethodHandle target, Class<?> clazz, String name, MethodType type, boolean isField) {
    if (clazz == Method.class || clazz == Constructor.class || clazz == Field.class || clazz == AnnotatedElement.class || clazz == GenericDeclaration.class) {
      if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        // asType turns the helper's (AnnotatedElement)AnnotatedElement into, for example,
        // (Method)Method when the target's receiver is Method. filterArguments requires the
        // filter's return type to equal the parameter it feeds, and the narrowing back to Method
        // is checked on each call.
        Class<?> clsArg = target.type().parameterType(0);
        return MethodHandles.filterReturnValue(MethodHandles.filterArguments(target, 0, AnnotationMethodHandles.ANNOTATED_ELEMENT_HANDLE.asType(MethodType.methodType(clsArg, clsArg))), AnnotationMethodHandles.FILTER_ANNOTATIONS_HANDLE);
      }
      else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") || name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
        Class<?> clsArg = target.type().parameterType(0);
        // Filters apply to consecutive positions starting at 0, so CURRENT_CLASS_HANDLE filters
        // parameter 1, the Class argument of getAnnotation, isAnnotationPresent and the other
        // single-annotation methods.
        return MethodHandles.filterArguments(target, 0, AnnotationMethodHandles.ANNOTATED_ELEMENT_HANDLE.asType(MethodType.methodType(clsArg, clsArg)), AnnotationMethodHandles.CURRENT_CLASS_HANDLE);
      }
      else if (name.equals("getTypeParameters")) {
        Class<?> clsArg = target.type().parameterType(0);
        return MethodHandles.filterArguments(target, 0, AnnotationMethodHandles.GENERIC_DECLARATION_HANDLE.asType(MethodType.methodType(clsArg, clsArg)));
      }
    }
    return null;
  }
}
