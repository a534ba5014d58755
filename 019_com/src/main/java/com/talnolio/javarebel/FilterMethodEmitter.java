/*
 * Emits static calls to filter helpers on RuntimeNames.FILTER_OWNER. Apart from isJaveleonMember,
 * which takes a STRING_DESC value and an int and returns Z, each filter takes one value and
 * returns one of the same descriptor type. For example, an array of FIELD_DESC goes in and an
 * array of FIELD_DESC comes out. A filter call can therefore follow code that leaves such a value
 * on the stack without changing the stack depth or the type the next instruction sees.
 */
package com.talnolio.javarebel;

/**
 * class for generating calls to filter methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class FilterMethodEmitter {
    public static final String isJaveleonMemberName = "isJaveleonMember";

    public static final String isJaveleonMemberDescriptor = "(" + RuntimeNames.STRING_DESC + "I)Z";

    public static void emitIsJaveleonMember(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, isJaveleonMemberName, isJaveleonMemberDescriptor);
    }

    public static final String filterReloadFieldsName = "filterReloadFields";

    /**
     * "[" + FIELD_DESC on both sides of ")" makes the parameter and the result the same array
     * type. The method, interface, annotation and constructor filters below repeat this pattern
     * with their own element type.
     */
    public static final String filterReloadFieldsDescriptor = "([" + RuntimeNames.FIELD_DESC + ")[" + RuntimeNames.FIELD_DESC + "";

    public static void emitFilterReloadFields(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterReloadFieldsName, filterReloadFieldsDescriptor);
    }

    public static final String filterReloadMethodsName = "filterReloadMethods";

    public static final String filterReloadMethodsDescriptor = "([" + RuntimeNames.METHOD_DESC + ")[" + RuntimeNames.METHOD_DESC + "";

    public static void emitFilterReloadMethods(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterReloadMethodsName, filterReloadMethodsDescriptor);
    }

    public static final String filterPropertiesName = "filterProperties";

    /**
     * filterProperties is the only filter typed on plain OBJECT_DESC rather than an array. It
     * accepts any reference, and code that then uses the result as a narrower type has to cast it.
     */
    public static final String filterPropertiesDescriptor = "(" + RuntimeNames.OBJECT_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitFilterProperties(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterPropertiesName, filterPropertiesDescriptor);
    }

    public static final String filterInterfacesName = "filterInterfaces";

    public static final String filterInterfacesDescriptor = "([" + RuntimeNames.CLASS_DESC + ")[" + RuntimeNames.CLASS_DESC + "";

    public static void emitFilterInterfaces(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterInterfacesName, filterInterfacesDescriptor);
    }

    public static final String filterAnnotationsName = "filterAnnotations";

    public static final String filterAnnotationsDescriptor = "([" + RuntimeNames.ANNOTATION_DESC + ")[" + RuntimeNames.ANNOTATION_DESC + "";

    public static void emitFilterAnnotations(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterAnnotationsName, filterAnnotationsDescriptor);
    }

    public static final String filterConstructorsName = "filterConstructors";

    public static final String filterConstructorsDescriptor = "([" + RuntimeNames.CONSTRUCTOR_DESC + ")[" + RuntimeNames.CONSTRUCTOR_DESC + "";

    public static void emitFilterConstructors(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FILTER_OWNER, filterConstructorsName, filterConstructorsDescriptor);
    }
}
