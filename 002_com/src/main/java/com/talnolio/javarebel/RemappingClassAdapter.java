/*
 * Renames types and members throughout a class using a NameRemapper. This covers the header, nest
 * entries, permitted subclasses, inner class entries, annotation descriptors, fields and methods,
 * with method bodies handled by the visitor from createMethodVisitor. visit stores the unmapped
 * class name, and the field and method calls later pass it as the owner to mapFieldName and
 * mapMethodName. Subclasses can replace the body visitor by overriding either createMethodVisitor
 * overload; by default it is a MethodVisitorBase with the same api and remapper.
 */
package com.talnolio.javarebel;

/**
 * A {@link ClassVisitor} that remaps types with the given remapper, using the ASM 9 API.
 */
public class RemappingClassAdapter extends ClassVisitor {

	protected final NameRemapper remapper;

	/** The internal name of the class being visited, before mapping. */
	protected String className;

	public RemappingClassAdapter(ClassVisitor cv, NameRemapper remapper) {
		super(Opcodes.ASM9, cv);
		this.remapper = remapper;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name;
		// A null interfaces array stays null, and the generic signature is mapped as a class
		// signature.
		super.visit(version, access, remapper.mapType(name), remapper.mapSignature(signature, false),
				remapper.mapType(superName), interfaces == null ? null : remapper.mapTypes(interfaces));
	}

	@Override
	public void visitNestHost(String nestHost) {
		super.visitNestHost(remapper.mapType(nestHost));
	}

	@Override
	public void visitOuterClass(String owner, String name, String descriptor) {
		// The owner's type is mapped, and the method name is mapped using the unmapped owner. Name
		// and descriptor are null when the class is not enclosed by a method, and they stay null.
		super.visitOuterClass(remapper.mapType(owner),
				name == null ? null : remapper.mapMethodName(owner, name, descriptor),
				descriptor == null ? null : remapper.mapMethodDesc(descriptor));
	}

	@Override
	public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
		return super.visitAnnotation(remapper.mapDesc(descriptor), visible);
	}

	@Override
	public void visitNestMember(String nestMember) {
		super.visitNestMember(remapper.mapType(nestMember));
	}

	@Override
	public void visitPermittedSubclass(String permittedSubclass) {
		super.visitPermittedSubclass(remapper.mapType(permittedSubclass));
	}

	@Override
	public void visitInnerClass(String name, String outerName, String innerName, int access) {
		// Example: if "a/B$C" maps to "x/Y$C" and "a/B" maps to "x/Y", the simple name becomes
		// "C". If the mapped name does not start with "x/Y$", the original simple name is kept. A
		// null innerName, as for an anonymous class, stays null.
		String mappedName = remapper.mapType(name);
		String mappedInnerName = innerName;
		if (innerName != null && outerName != null) {
			// the simple name follows the mapped outer name and the '$'
			String mappedOuterName = remapper.mapType(outerName);
			mappedInnerName = mappedName.startsWith(mappedOuterName + '$')
					? mappedName.substring(mappedOuterName.length() + 1) : innerName;
		}
		super.visitInnerClass(mappedName, outerName == null ? null : remapper.mapType(outerName), mappedInnerName,
				access);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		// The owner passed is the unmapped class name. The constant value is mapped only when one
		// is present.
		return super.visitField(access, remapper.mapFieldName(className, name, descriptor),
				remapper.mapDesc(descriptor), remapper.mapSignature(signature, true),
				value == null ? null : remapper.mapValue(value));
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
			String[] exceptions) {
		// The descriptor is mapped once and reused, both for the renamed method and for
		// createMethodVisitor.
		String mappedDesc = remapper.mapMethodDesc(descriptor);
		MethodVisitor mv = super.visitMethod(access, remapper.mapMethodName(className, name, descriptor), mappedDesc,
				remapper.mapSignature(signature, false), exceptions == null ? null : remapper.mapTypes(exceptions));
		// When the delegate returns no visitor, the method body is skipped and null is returned.
		return mv == null ? null : createMethodVisitor(access, mappedDesc, mv);
	}

	/** The visitor that maps the code of a method; access and the mapped descriptor for subclasses. */
	protected MethodVisitor createMethodVisitor(int access, String mappedDesc, MethodVisitor mv) {
		// The default ignores access and the mapped descriptor.
		return createMethodVisitor(mv);
	}

	protected MethodVisitor createMethodVisitor(MethodVisitor mv) {
		return new MethodVisitorBase(api, mv, remapper);
	}

}
