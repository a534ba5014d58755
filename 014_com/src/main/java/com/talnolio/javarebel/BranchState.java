package com.talnolio.javarebel;

import java.util.List;

/**
 * Represents the state of branching instruction, such as a label. This can be 
 * used to save the state of the operand stack and local variables when a label
 * is hit, then restore it if multiple code paths merge at that label.
 */
class BranchState {
  private final ReloadableClassVisitor2 context;
  private final List<Object> savedLocals;
  private final List<Object> savedStack;
  /**
   * When true, restoreState never replaces the live state.
   */
  final boolean keepsState;
  boolean visited = false;
  int visitsBefore = 0;
  int visitCount = 0;
  
  public BranchState(ReloadableClassVisitor2 context) {
    this.context = context;
    this.keepsState = context.isAtLeastJava6();
    this.savedLocals = new ArrayCollection<Object>();
    this.savedStack = new ArrayCollection<Object>();
  }

  /**
   * Restores local and stack state.
   * @param stack the stack list
   * @param locals the local variables list
   */
  public void restoreState(List<Object> stack, List<Object> locals) {
    // Entries counted so far are the ones reached before the label was visited.
    visitsBefore = visitCount;
    visited=false;
    // Only with more than one entry does the live state go back to the first entry's copy.
    // savedLocals holds the stack and savedStack holds the locals, consistently with recordEntry.
    if (visitCount > 1 && !keepsState) {
      stack.clear();
      stack.addAll(savedLocals);
      locals.clear();
      locals.addAll(savedStack);
    }
  }
  /**
   * Save a new branch entry for the state.
   * @param stack the stack list
   * @param locals the local variables list
   */
  public void recordEntry(List<Object> stack, List<Object> locals) {
    visitCount++;
    // Only the first entry is saved.
    if (visitCount == 1) {
      savedLocals.addAll(stack);
      savedStack.addAll(locals);
    }
  }

}
