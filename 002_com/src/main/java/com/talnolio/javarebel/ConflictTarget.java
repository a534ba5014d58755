/*
 * Immutable value that ConflictRemapper.mapMember builds to describe a conflict target. The
 * getters do not follow the field names: getName returns the mapped descriptor, getDescriptor the
 * target descriptor, getSourceName the mapped owner, and getTargetName the class that should hold
 * the helper.
 */
package com.talnolio.javarebel;

class ConflictTarget implements NameSource {

	private final String owner;

	private final String mappedOwner;

	private final String mappedDesc;

	/** descriptor of the method */
	private final String desc;

	/** in which class should the conflict handler be created */
	private final String mapper;

	ConflictTarget(String mapper, String owner, String mappedOwner, String desc, String mappedDesc) {
		this.mapper = mapper;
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
	public String getName() {
		return mappedDesc;
	}

	@Override
	public String getDescriptor() {
		return desc;
	}

	@Override
	public String getTargetName() {
		return mapper;
	}

	@Override
	public String getSourceName() {
		return mappedOwner;
	}
}
