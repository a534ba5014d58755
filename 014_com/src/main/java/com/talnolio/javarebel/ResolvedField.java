/*
 * Records where a static field was found: the owner class name, its field info, and the module
 * defining it, plus the rewriter that gives access to the change set. Equality compares the owner
 * name by value but the field info and module by identity. That makes it usable inside the bridge
 * cache key.
 */
package com.talnolio.javarebel;

class ResolvedField {
	final String ownerName;
	final FieldInfo member;
	final Module ownerInfo;
	final FieldInsnRewriter rewriter;

	ResolvedField(FieldInsnRewriter rewriter, String ownerName, FieldInfo member, Module ownerInfo) {
		this.rewriter = rewriter;
		this.ownerName = ownerName;
		this.member = member;
		this.ownerInfo = ownerInfo;
	}

	public boolean isPrimitive() {
		return BytecodeHelper.isSingleChar(member.getDescriptor());
	}

	public boolean isArray() {
		return member.getDescriptor().length() > 1 && member.getDescriptor().charAt(member.getDescriptor().length() - 1) != ';';
	}

	public String ownerInternalName() {
		return ownerName.replace('.', '/');
	}

	/**
	 * Primitive fields keep their descriptor; for other fields, the internal name of the type is
	 * mapped through the owner's module and the visited class's change set.
	 */
	public String mappedDescriptor() {
		if (isPrimitive()) {
			return member.getDescriptor();
		} else {
			return ownerInfo.resolveRenamed(
					TypeDescriptor.getType(member.getDescriptor()).getInternalName(),
					ownerName, rewriter.classVisitor.getChangeSet());
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other instanceof ResolvedField) {
			ResolvedField k = (ResolvedField) other;
			return k.ownerName.equals(ownerName)
					&& k.member == member
					&& k.ownerInfo == ownerInfo;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 31 * (31 * (ownerName != null ? ownerName.hashCode() : 0) + (member != null ? member.hashCode() : 0)) +
				(ownerInfo != null ? ownerInfo.hashCode() : 0);
	}

}
