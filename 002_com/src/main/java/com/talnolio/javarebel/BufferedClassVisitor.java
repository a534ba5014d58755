package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link CodeBlock} that buffers instructions and replays them to an emitter.
 */
class BufferedClassVisitor extends CodeBlock
{
  private MemberInfo2 resolvedMember;

  /** Whether the buffered code may be visited only once. */
  private final boolean visitOnce;

  /** {@code true} when this visitor has visited something already. */
  private boolean visited;
  
  /** A visitor that may be visited only once. */
  public BufferedClassVisitor() {
    // By default the buffer can be replayed only once.
    this(true); 
  }
  
  public BufferedClassVisitor(boolean visitOnce) {
    super(Opcodes.ASM9);
    this.visitOnce = visitOnce;
  }

  /** One label node per original label. */
  private final Map<Label, LabelInsn> labelNodes = new HashMap<Label, LabelInsn>();

  @Override
  protected LabelInsn getLabelNode(Label orig) {
    // The same original label always maps to one node, so every jump to it resolves alike.
    LabelInsn info = labelNodes.get(orig);
    if (info == null) {
      // Replay-once visitors get fresh nodes, and reusable ones wrap the original label.
      info = visitOnce ? new LabelInsn() : new LabelInsn(orig);
      labelNodes.put(orig, info);
    }
    return info;
  }
  
  /** 
   * Forwards all buffered content to the given emitter.
   * @see #visitAll(MethodVisitor)
   */
  @Override
  public void accept(MethodVisitor emitter) {
    visitAll(emitter);
  }

  /** Forwards the try-catch blocks and then the buffered instructions to the given emitter. */
  public void visitAll(MethodVisitor em) {
    if (visitOnce) {
      // A second visit throws; the flag is set before replay, so a failed replay still counts.
      if (visited)
        throw new IllegalStateException("may visit only once");
      visited = true;      
    }
    // Try-catch entries are replayed before the instructions.
    if (tryCatchBlocks != null) {
      for (TryCatchBlock localVar : tryCatchBlocks) {
        localVar.accept(em);
      }
    }
    instructions.accept(em);
  }
  
  void resolveMember(ClassChange old, String name, String desc) {
    // Only fields of the old class are searched, and each call replaces the earlier result.
    resolvedMember = old.getFields().findField(name, desc);
  }

  public MemberInfo2 getResolvedMember() {
    return resolvedMember;
  }

  public boolean isEmpty() {
    // Counts only instructions, ignoring try-catch blocks.
    return instructions.size() == 0;
  }
}
