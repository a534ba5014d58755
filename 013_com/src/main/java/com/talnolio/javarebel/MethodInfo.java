/*
 * Holds a method's access flags, name, descriptor and declared exceptions. Equality and hashing
 * use only name and descriptor, so overloads differ, but two entries differing only in access or
 * exceptions are equal.
 */
package com.talnolio.javarebel;

public class MethodInfo
{
	private int access;
	private String name;
	private String desc;
	private String[] exceptions;

	public MethodInfo(int access, String name, String desc, String[] exceptions)
	{
		this.access = access;
		this.name = name;
		this.desc = desc;
		this.exceptions = exceptions;
	}

	public String getDesc() {
		return this.desc;
	}

	public String getName() {
		return this.name;
	}

	public int getAccess() {
		return this.access;
	}

	public String[] getExceptionList() {
		return this.exceptions;
	}

	/**
	 * Name followed by descriptor, e.g. foo(I)V.
	 */
	public String toString() {
		return name + desc;
	}

	/**
	 * Matches equals: only desc and name feed the hash, with null counting as 0.
	 */
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = 31 * result + (this.desc == null ? 0 : this.desc.hashCode());
		result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodInfo other = (MethodInfo)obj;
		if (this.desc == null) {
			if (other.desc != null)
				return false;
		} else if (!this.desc.equals(other.desc))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		return true;
	}
}
