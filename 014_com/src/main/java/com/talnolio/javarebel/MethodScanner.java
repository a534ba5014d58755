/*
 * Scans one method and sets three flags that are never cleared. The first records whether any
 * opcode counted as an array instruction (50, 83, 190) appears, and the second whether opcode 194
 * or 195 appears. The third is set if any parameter, called-method return type, read field or cast
 * target is an array of sort-10 elements whose class is not known to be final. The first two flags
 * are reported only while their matching global switch is on, while hasArrayTypes reports its flag
 * as is.
 */
package com.talnolio.javarebel;

final class MethodScanner extends CodeBlock {

	private boolean usesArrayInsns = false;
	private boolean usesMonitorInsns = false;
	private boolean usesArrayTypes = false;

	MethodScanner(int access, String name, String desc) {
		super(327680, access, name, desc, null, null);
		// Parameter types come from the descriptor and are checked once, here; the visit methods
		// below check the rest of the code.
		TypeDescriptor[] params = TypeDescriptor.getArgumentTypes(desc);
		for (TypeDescriptor param : params) {
			if (isUnloadableArray(param)) {
				usesArrayTypes = true;
			}
		}
	}

	private static boolean isUnloadableArray(TypeDescriptor arrDesc) {
		// Only sort 9 descriptors whose element has sort 10 qualify; a null descriptor, a
		// non-array type or a sort 9 type with any other element sort returns false.
		if (arrDesc != null && arrDesc.getSort() == 9 && arrDesc.getElementType().getSort() == 10) {
			return ! ClassHierarchyUtil.isKnownFinalClass(null, arrDesc.getInternalName());
		}
		return false;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean intf) {
		super.visitMethodInsn(opcode, owner, name, desc, intf);
		// Once the flag is set, the !usesArrayTypes guard skips further lookups.
		if (!usesArrayTypes && isUnloadableArray(TypeDescriptor.getReturnType(desc))) {
			usesArrayTypes = true;
		}
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		super.visitFieldInsn(opcode, owner, name, desc);
		// Only field accesses with opcode 180 or 178 count; other field opcodes are ignored.
		if ((opcode == 180 || opcode == 178) && !usesArrayTypes && isUnloadableArray(TypeDescriptor.getType(desc))) {
			usesArrayTypes = true;
		}
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		super.visitTypeInsn(opcode, type);
		// For opcode 192 the operand is an internal name, so only names starting with "[" are
		// parsed as array descriptors.
		if (opcode == 192 && !usesArrayTypes && type.startsWith("[") && isUnloadableArray(TypeDescriptor.getType(type))) {
			usesArrayTypes = true;
		}
	}

	@Override
	public void visitInsn(int opcode) {
		super.visitInsn(opcode);
		// Using |= keeps each flag true once any matching instruction has been seen.
		usesArrayInsns |= (opcode == 50 || opcode == 83 || opcode == 190);
		usesMonitorInsns |= (opcode == 194 || opcode == 195);
	}

	public boolean hasArrayInsns() {
		return usesArrayInsns && JRebelBootstrap.arrayEnabled;
	}

	public boolean hasMonitorInsns() {
		return usesMonitorInsns && JRebelBootstrap.syncEnabled;
	}

	public boolean hasArrayTypes() {
		return usesArrayTypes;
	}
}
