/*
 * Collects deferred instructions for one member, together with that member's name and field info.
 * The name and field info stay null until setNameAndMember is called, and the list can be cleared
 * and refilled.
 */
package com.talnolio.javarebel;

/**
 * List of entries for a named member.
 */
public class MemberEntries {
	private ArrayCollection<DeferredInsn> entries = new ArrayCollection<DeferredInsn>();
	private String name;
	private FieldInfo member;

	public void addEntry(DeferredInsn entry) {
		entries.add(entry);
	}

	public ArrayCollection<DeferredInsn> getEntries() {
		return entries;
	}

	void clearEntries() {
		entries.clear();
	}

	public String getName() {
		return name;
	}

	public FieldInfo getMember() {
		return member;
	}

	public void setNameAndMember(String name, FieldInfo member) {
		this.name = name;
		this.member = member;
	}

	public int entryCount() {
		return entries.size();
	}
}
