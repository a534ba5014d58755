/*
 * Keeps one InsnList for the object's lifetime; clearInstructions empties it so the object can be
 * reused. name and member stay null until setTarget, which sets both together.
 */
package com.talnolio.javarebel;

/**
 * Holds collected instructions together with a target name and member.
 */
public class MethodBody {

  private final InsnList instructions = new InsnList();

  private String name;

  private MemberInfo member;

  public void addInstruction(Insn instruction) {
    instructions.add(instruction);
  }

  public InsnList getInstructions() {
    return instructions;
  }

  void clearInstructions() {
    instructions.clear();
  }

  public String getName() {
    return this.name;
  }

  public MemberInfo getMember() {
    return this.member;
  }

  public void setTarget(final String name, final MemberInfo member) {
    this.name = name;
    this.member = member;
  }

  public int getInstructionCount() {
    return instructions.size();
  }

}
