/*
 * Names and descriptors for static helpers on ClassSetHolder.REFLECTION_FACADE_NAME that answer
 * class queries, each with an emitter that writes an INVOKESTATIC to that owner. Most descriptors
 * put a CLASS_DESC argument first, followed by what an instance call on that class would take,
 * which matches the stack shape of such an instance call with the class as receiver. The
 * exceptions are getOriginClassLoader, getTypeSignature and getPermittedSubclasses, whose first
 * parameter is a loader, a string or a class array.
 */
package com.talnolio.javarebel;

public class ClassReflectionForwarding {

public static final String isAssignableFromName = "isAssignableFrom";
/**
 * Two classes in, a boolean out; isAssignableFromInternal uses this same descriptor under a
 * different name.
 */
public static final String isAssignableFromDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")Z";
public static final String isAssignableFromInternalName = "isAssignableFromInternal";
public static void emitIsAssignableFrom(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, isAssignableFromName, isAssignableFromDesc, false);
}
public static final String isAssignableFromInternalDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")Z";
public static final String castName = "cast";
public static void emitIsAssignableFromInternal(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, isAssignableFromInternalName, isAssignableFromInternalDesc, false);
}
/**
 * Class, then object, returning an object: the stack order of an instance call Class.cast(obj)
 * with the class as receiver.
 */
public static final String castDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
public static final String getOriginClassLoaderName = "getOriginClassLoader";
public static void emitCast(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, castName, castDesc, false);
}
/**
 * The only descriptor here built on CLASS_LOADER_DESC: one loader in, one loader out.
 */
public static final String getOriginClassLoaderDesc = "(" + ClassSetHolder.CLASS_LOADER_DESC + ")" + ClassSetHolder.CLASS_LOADER_DESC + "";
public static final String isInstanceName = "isInstance";
public static void emitGetOriginClassLoader(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getOriginClassLoaderName, getOriginClassLoaderDesc, false);
}
/**
 * Same argument order as castDesc, but returns Z instead of an object.
 */
public static final String isInstanceDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.OBJECT_DESC + ")Z";
public static final String getSuperclassName = "getSuperclass";
public static void emitIsInstance(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, isInstanceName, isInstanceDesc, false);
}
public static final String getSuperclassDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_DESC + "";
public static final String getGenericSuperclassName = "getGenericSuperclass";
public static void emitGetSuperclass(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getSuperclassName, getSuperclassDesc, false);
}
/**
 * Returns TYPE_DESC rather than CLASS_DESC, so it differs from getSuperclassDesc only in the
 * result type.
 */
public static final String getGenericSuperclassDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.TYPE_DESC + "";
public static final String getNameName = "getName";
public static void emitGetGenericSuperclass(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getGenericSuperclassName, getGenericSuperclassDesc, false);
}
/**
 * getName and getOriginalName share this class-to-string descriptor.
 */
public static final String getNameDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.STRING_DESC + "";
public static final String getOriginalNameName = "getOriginalName";
public static void emitGetName(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getNameName, getNameDesc, false);
}
public static final String getOriginalNameDesc = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.STRING_DESC + "";
public static final String getTypeSignatureName = "getTypeSignature";
public static void emitGetOriginalName(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getOriginalNameName, getOriginalNameDesc, false);
}
/**
 * A string followed by an array of classes, returning a string; unlike most of its neighbours it
 * does not start with a class argument.
 */
public static final String getTypeSignatureDesc = "(" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.STRING_DESC + "";
public static final String getInterfacesName = "getInterfaces";
public static void emitGetTypeSignature(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getTypeSignatureName, getTypeSignatureDesc, false);
}
public static final String getInterfacesDesc = "(" + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.CLASS_DESC + "";
public static final String convertTypesForGetMethodName = "convertTypesForGetMethod";
public static void emitGetInterfaces(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getInterfacesName, getInterfacesDesc, false);
}
/**
 * Trace: CLASS_DESC, STRING_DESC and [ plus CLASS_DESC give three parameters (class, string, class
 * array), and the [ after ) makes the result a class array, matching the arguments of
 * Class.getMethod(String, Class...) with the class as receiver.
 */
public static final String convertTypesForGetMethodDesc = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "[" + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.CLASS_DESC + "";
public static final String getPermittedSubclassesName = "getPermittedSubclasses";
public static void emitConvertTypesForGetMethod(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, convertTypesForGetMethodName, convertTypesForGetMethodDesc, false);
}
/**
 * The [ binds only to the first CLASS_DESC, so the parameters are a class array followed by a
 * single class, and the result is a class array; the stack must hold them in that order.
 */
public static final String getPermittedSubclassesDesc = "([" + ClassSetHolder.CLASS_DESC + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.CLASS_DESC + "";
public static void emitGetPermittedSubclasses(MethodVisitor ce) {
ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.REFLECTION_FACADE_NAME, getPermittedSubclassesName, getPermittedSubclassesDesc, false);
}
}
