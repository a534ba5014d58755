/*
 * Holds one class's two member lists, each searchable by name and descriptor or by index. Static
 * helpers reach a runtime Class's table through ClassChange.getClassInfo. Lists from a registry
 * are copied and read-only, while the one-argument constructor starts with two empty lists.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.List;

public class MemberTable {

	private static final int MAX_FIELD_COUNT = 200;

	protected final List<MemberInfo2> fields;

	protected final List<MemberInfo2> methods;

	protected final ClassChange owner;

	MemberTable(ClassChange classInfo) {
		this.owner = classInfo;
		this.fields = new ArrayCollection<MemberInfo2>();
		this.methods = new ArrayCollection<MemberInfo2>();
	}

	MemberTable(ClassChange classInfo, FieldRegistry registry) {
		this.owner = classInfo;
		this.fields = Collections
				.unmodifiableList(new ArrayCollection<MemberInfo2>(
						registry.fields));
		this.methods = Collections
				.unmodifiableList(new ArrayCollection<MemberInfo2>(
						registry.methods));
	}

	private MemberInfo2 findMember(String lookupName, String lookupDesc,
			List<MemberInfo2> lookupTable) {
		for (MemberInfo2 m : lookupTable) {
			// A member matches on equal name plus either an equal descriptor or, for non-static
			// members only, a BytecodeHelper.isPrimitiveMatch; the first match in list order is
			// returned.
			if ((!m.getName().equals(lookupName))
					|| ((!m.getDescriptor().equals(lookupDesc)) && ((!BytecodeHelper.isPrimitiveMatch(
							lookupDesc, m.getDescriptor())) || m.isStatic())))
				continue;
			return m;
		}

		return null;
	}

	public MemberInfo2 findField(String name, String desc) {
		return findMember(name, desc, this.fields);
	}

	public MemberInfo2 getField(int index) {
		return this.fields.get(index);
	}

	public MemberInfo2 findMethod(String name, String desc) {
		return findMember(name, desc, this.methods);
	}

	public MemberInfo2 getMethod(int index) {
		return this.methods.get(index);
	}

	public List<MemberInfo2> getFields() {
		return this.fields;
	}

	public List<MemberInfo2> getMethods() {
		return this.methods;
	}

	public boolean hasNoMembers() {
		return (this.fields.isEmpty()) && (this.methods.isEmpty());
	}

	public int getFieldCount() {
		return this.fields.size();
	}

	public int getMethodCount() {
		return this.methods.size();
	}

	/**
	 * Strictly more than 200: 201 fields gives true, 200 gives false.
	 */
	public boolean hasTooManyFields() {
		return getFieldCount() > MAX_FIELD_COUNT;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if (getClass() == obj.getClass()) {
			MemberTable that = (MemberTable) obj;
			return (that.fields.equals(this.fields))
					&& (that.methods.equals(this.methods));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.fields.hashCode() ^ this.methods.hashCode();
	}

	public static MemberInfo2 findField(Class<?> fromClass, String name,
			String desc) {
		MemberTable fi = getMembers(fromClass);
		// Null when the class is not reloadable, since getMembers then has no table.
		return fi != null ? fi.findField(name, desc) : null;
	}

	public static MemberInfo2 getField(Class<?> fromClass, int index) {
		MemberTable fi = getMembers(fromClass);
		return fi != null ? fi.getField(index) : null;
	}

	public static MemberTable getMembers(Class<?> clazz) {
		ClassChange ci = ClassChange.getClassInfo(clazz);
		return ci != null ? ci.getFields() : null;
	}
}
