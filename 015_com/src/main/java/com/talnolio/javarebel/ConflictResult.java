/*
 * Holds one answer from remapMemberReference: the remapped class, the owner to call, the mapped
 * owner and the two descriptors, all fixed at construction.
 */
package com.talnolio.javarebel;

class ConflictResult implements ConflictInfo {

	private final String owner;
	private final String mappedOwner;
	private final String mappedDesc;
	private final String desc;
	private final String className;

	/**
	 * desc comes before mappedDesc; callers pass the descriptor to invoke as desc and the
	 * caller-side mapped descriptor as mappedDesc.
	 */
	ConflictResult(String className, String owner, String mappedOwner, String desc, String mappedDesc) {
		this.className = className;
		this.owner = owner;
		this.mappedOwner = mappedOwner;
		this.mappedDesc = mappedDesc;
		this.desc = desc;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getMappedDesc() {
		return mappedDesc;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public String getMappedOwner() {
		return mappedOwner;
	}

}
