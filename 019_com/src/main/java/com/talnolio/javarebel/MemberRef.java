/*
 * A mutable holder of an owner, name and descriptor. Any part can be replaced through its setter
 * after construction, so every holder of one instance sees the change.
 */
package com.talnolio.javarebel;

public class MemberRef {
	private String owner;
	private String name;
	private String descriptor;

	public MemberRef(String owner, String name, String descriptor) {
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
	}

	public String getOwner() {
		return owner;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

}
