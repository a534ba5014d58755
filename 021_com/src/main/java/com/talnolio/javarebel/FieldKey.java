/*
 * Equality key for a reflected field built from its name and declared type only, so same-named,
 * same-typed fields of different classes compare equal.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

final class FieldKey {
	private String name;
	private Class type;
	
	public FieldKey(Field f) {
		this.name = f.getName();
		this.type = f.getType();
	}
	
	public final int hashCode() {
		int result = 1;
		int result1 = 31 * result + (name == null ? 0 : name.hashCode());
		// With a null name and type this gives 31 * (31 * 1 + 0) + 0 = 961.
		return result1 * 31 + (type == null ? 0 : type.hashCode());
	}
	
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		FieldKey other = (FieldKey) obj;
		if (this.name == null) {
			if (other.name != null) return false;
		} else if (!this.name.equals(other.name)) return false;
		if (this.type == null) {
			if (other.type != null) return false;
		} else if (!this.type.equals(other.type)) return false;
		return true;
	}
}
