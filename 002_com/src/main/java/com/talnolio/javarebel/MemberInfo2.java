/*
 * Immutable description of one member: interned name and descriptor, access flags, a kind code and
 * an optional constant value. Value equality over these makes the class usable when member lists
 * are compared.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import com.talnolio.jrebelbase.facade.MemberFilter;

public final class MemberInfo2 {
	private final String name;
	private final String descriptor;
	public final int access;
	public final int kind;
	public final Object constantValue;

	public MemberInfo2(String name, String desc, int access, int kind,
			Object constVal) {
		this.name = StringCache.intern(name);
		this.descriptor = StringCache.intern(desc);
		this.access = access;
		this.kind = kind;
		this.constantValue = constVal;
	}

	public String getDescriptor() {
		return this.descriptor;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MemberInfo2)) {
			return false;
		}
		MemberInfo2 that = (MemberInfo2) obj;
		// The constant value is not compared, so a change only in a constant's value leaves two
		// entries equal.
		return (this.kind == that.kind) && (this.access == that.access)
				&& (getName().equals(that.getName()))
				&& (getDescriptor().equals(that.getDescriptor()));
	}

	@Override
	public int hashCode() {
		// Uses the same four parts as equals, which keeps hashing consistent with equality.
		return getName().hashCode() + 31 * getDescriptor().hashCode() + 31
				* this.access + 31 * this.kind;
	}

	@Override
	public String toString() {
		String flags = Modifier.toString(this.access);
		return this.kind + ":" + flags + ":" + getName() + getDescriptor()
				+ (this.constantValue != null ? "=" + this.constantValue : "");
	}

	public boolean isShortName() {
		// A one-character descriptor is a primitive, such as "I" or "J".
		return getDescriptor().length() == 1;
	}

	public boolean isStatic() {
		return AccessFlags.isStatic(this.access);
	}

	public boolean isFinal() {
		return AccessFlags.isFinal(this.access);
	}

	public boolean isReloadable() {
		// True only for static final members not flagged by MemberFilter.isJaveleonMember whose
		// descriptor is primitive, equals STRING_DESC, or is a boxed type. A static final int
		// passes; a static final List does not.
		return (AccessFlags.isStatic(this.access))
				&& (AccessFlags.isFinal(this.access))
				&& (!MemberFilter.isJaveleonMember(getName()))
				&& ((isShortName())
						|| (getDescriptor().equals(ClassSetHolder.STRING_DESC)) || (AccessFlags
						.isBoxedType(getDescriptor())));
	}
}
