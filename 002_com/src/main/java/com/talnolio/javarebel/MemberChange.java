/*
 * Collects the instructions recorded as changes for one member, together with a target name and
 * member info that are set together through setTarget. size reports how many instructions are
 * collected.
 */
package com.talnolio.javarebel;

public class MemberChange {

	private final InsnList changes = new InsnList();
	private String name;
	private MemberInfo2 member;

	public void addChange(Instruction i) {
		changes.add(i);
	}

	public InsnList getChanges() {
		return changes;
	}

	void clearChanges() {
		changes.clear();
	}

	public String getName() {
		return name;
	}

	public MemberInfo2 getMember() {
		return member;
	}

	/**
	 * Set target information
	 *
	 * @param name target member name
	 * @param member target member
	 */
	public void setTarget(String name, MemberInfo2 member) {
		this.name = name;
		this.member = member;
	}

	public int size() {
		return changes.size();
	}
}
