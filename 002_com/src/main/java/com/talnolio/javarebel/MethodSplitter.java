/*
 * Buffers one method's bytecode and, when its measured size is over the limit from
 * classInfo.getMaxVersion(), moves ranges of it into new methods that are called through generated
 * stubs. splitMethod runs a flow analysis and walks the instructions to collect candidate ranges
 * (BlockSequence) whose frames are fully initialized and whose flow edges stay inside. It sorts
 * them largest first with SplitPointComparator and extracts non-overlapping ones until the size
 * fits. extractRange rewrites the original block in place and emits the new method to the next
 * class visitor, while emitSplitCall and emitReturn generate the matching call and exit code.
 * Frame values are passed between the two methods in Object arrays, and the labelIndexes cache and
 * splitCount are per-instance state shared by these steps.
 */
package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MethodSplitter extends CodeEmitter {

	/**
	 * Marker type for values known only as null; it is checked both when unboxing stub results and
	 * when mapping a type to a frame entry.
	 */
	static final TypeDescriptor NULL_TYPE = TypeDescriptor.getObjectType("null");
	static final TypeDescriptor OBJECT_TYPE = TypeDescriptor.getObjectType("java/lang/Object");
	
	/**
	 * The buffered method: its instructions, local variables and try-catch blocks are rewritten in
	 * place when it is split.
	 */
	final LabelCacheMethod methodNode;
	
	private final StaticFinalFieldCollector classInfo;
	
	/**
	 * Set from the class version each time an expanded frame arrives, then passed to
	 * MethodGraph.analyze.
	 */
	private boolean hasStackMapFrames = false;
	/**
	 * Per-method count of extracted ranges; it becomes the middle part of each split method name.
	 */
	private int splitCount = 0;
	/**
	 * Shared by all instances, so names stay distinct even when two methods produce the same
	 * prefix and count.
	 */
	private static final AtomicInteger splitIdCounter = new AtomicInteger();

	/**
	 * Lazily built map from each label instruction to its position in the analyzed array;
	 * extractRange adds the labels it creates, so later extractions in the same pass can still
	 * place them.
	 */
	private Map<LabelInsn, Integer> labelIndexes;

	/**
	 * Generates the array packing, unpacking and descriptor code that both the call stub and the
	 * split method rely on.
	 */
	private final StubEmitter frameHelper = new StubEmitter(this);
	
	private MethodSplitter(int apiVersion, StaticFinalFieldCollector classInfo, LabelCacheMethod methodNode) {
		super(apiVersion, methodNode);
		this.classInfo = classInfo;
		this.methodNode = methodNode;
	}

	/**
	 * Wraps the method in a LabelCacheMethod so every instruction is buffered until visitEnd
	 * decides whether to split.
	 */
	public MethodSplitter(StaticFinalFieldCollector classInfo, int access, String methodName, String methodDesc, String signature, String[] exceptions) { 
		this(589824, classInfo, new LabelCacheMethod(589824, access, methodName, methodDesc, signature, exceptions));
	}
	
	@Override
	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		// Only frame type -1 is accepted, which the message calls expanded frames; any other type
		// throws before the frame is recorded.
		if (type != -1) throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
		hasStackMapFrames = classInfo.getClassVersion() >= 50;
		super.visitFrame(type, nLocal, local, nStack, stack);
	}
	
	@Override
	public void visitJumpInsn(int opcode, Label label) {
		// Opcode 168, a subroutine jump per the message, is rejected before it is buffered.
		if (opcode == 168) throw new IllegalStateException("JSR/RET are not supported");
		super.visitJumpInsn(opcode, label);
	}

	@Override
	public void visitInsnWithLabel(int opcode, Label label) {
		// Looks up the node for the label and inserts a new jump with the given opcode right after
		// it, pointing back at that same label node.
		LabelInsn labelInsn = methodNode.getLabelNode(label);
		methodNode.instructions.insert(labelInsn, new JumpInsn(opcode, labelInsn));
	}
	
	@Override
	public void visitEnd() {
		// Methods at or under the limit are forwarded unchanged; larger ones are split, and
		// splitMethod forwards the rewritten block itself.
		if (sizeOf(methodNode.instructions) > classInfo.getMaxVersion())
			splitMethod(methodNode);
		else
			methodNode.accept(classInfo.getNextVisitor());
	}

	/**
	 * A frame qualifies only if every stack and local value is initialized and not unsafe, so that
	 * all of them can be packed into an array at a split boundary.
	 */
	private static boolean allInitialized(FlowNode node) {
		for (int j =0; j < node.getStackSize(); j++) if (!node.getStack(j).initialized || node.getStack(j).isUnsafe()) return false;
		for (int j =0; j < node.getLocals(); j++) if (!node.getLocal(j).initialized || node.getLocal(j).isUnsafe()) return false;
		return true;
	}
	
	/**
	 * Labels, jumps and frames cannot open or close a range; only real instructions can.
	 */
	static boolean isSplitPoint(Instruction insn) {
		return !(insn instanceof LabelInsn || insn instanceof JumpInsn || insn instanceof FrameInsn);
	}
	
	/**
	 * Creates a counter the first time a key is seen, then increments it; with the IdentityHashMap
	 * callers pass in, values are counted per instance rather than by equals.
	 */
	static <K> void incrementCount(K key, Map<K, AtomicInteger> counts) {
		AtomicInteger count = counts.get(key);
		if (count == null) counts.put(key, count = new AtomicInteger());
		count.incrementAndGet();
	}
	
	private void splitMethod(CodeBlock block) {
		MethodGraph graph = MethodGraph.analyze(api, classInfo.getInternalName(), classInfo.getClassVersion(), block, hasStackMapFrames);
		FlowNode[] nodes = graph.nodes;
		Instruction[] insns = graph.insns;
		// splitPoints holds the candidates still open during the walk; unfiltered receives closed
		// snapshots that may later be extracted.
		List<BlockSequence> splitPoints = new ArrayList<BlockSequence>();
		List<BlockSequence> unfiltered = new ArrayList<BlockSequence>();
		Set<FlowNode> seen = new HashSet<FlowNode>();
		// Collects dominated nodes the walk has not reached yet; while it is non-empty, newly
		// opened candidates are marked extended.
		Set<FlowNode> lastDominated = new HashSet<FlowNode>();
		int i;
		// The walk starts at the first instruction whose frame is fully initialized, and that
		// index opens the first candidate.
		for (i =0; i < nodes.length; i++) {
			if (allInitialized(nodes[i])) {
				splitPoints.add(new BlockSequence(i, false));
				break;
			}
		}
		Map<FlowValue, AtomicInteger> monitorEnterCounts = new IdentityHashMap<FlowValue, AtomicInteger>();
		Map<FlowValue, AtomicInteger> monitorExitCounts = new IdentityHashMap<FlowValue, AtomicInteger>();
		// Tallies, per stack value, how often it is the operand of opcode 194 and of 195 (monitor
		// enters and exits, per the map names), so sameAs can compare a candidate's recorded use
		// with the whole method.
		for (int j = 0; j < insns.length; j++) {
			Instruction inj = insns[j];
			FlowNode nj = nodes[j];
			if (inj.getOpcode() == 194) {
				incrementCount((FlowValue) nj.getStack(nj.getStackSize()-1), monitorEnterCounts);
			}
			else if (inj.getOpcode() == 195) {
				incrementCount((FlowValue) nj.getStack(nj.getStackSize()-1), monitorExitCounts);
			}
		}
		// end becomes the index of the last real instruction at or after the start, so the outer
		// walk stops there.
		int end = i;
		for (int j = nodes.length-1; j >= i; j--) {
			if (isSplitPoint(insns[j])) {
				end = j;
				break;
			}
		}
		// afterGoto holds whether the previous group had flow edges or wrote a constant field;
		// depReachable holds whether the previous group ended flow like a return.
		boolean afterGoto = false;
		boolean depReachable = false;
		for (; i <= end; i++) {
			HashSet<FlowNode> populations = new HashSet<FlowNode>();
			HashSet<FlowNode> outputs = new HashSet<FlowNode>();
			HashSet<FlowNode> inputs = new HashSet<FlowNode>();
			HashSet<FlowNode> dominated = new HashSet<FlowNode>();
			int begin = i;
			// Extends the group until the current index is a real instruction or the next one is;
			// for example, label, frame and a real instruction form the groups [label, frame] and
			// [real instruction].
			for (; i < nodes.length-1; i++) {
				Instruction insti = insns[i];
				FlowNode ni = nodes[i];
				populations.add(ni);
				outputs.addAll(ni.outputs);
				inputs.addAll(ni.inputs);
				dominated.addAll(ni.dominated);
				if (isSplitPoint(insti) || (i + 1 < nodes.length && isSplitPoint(insns[i + 1]))) {
					break;
				}
			}
			seen.addAll(populations);
			Instruction insti = insns[i];
			// ni is the frame of the next real instruction at or after i, so a group ending on a
			// label is judged by the instruction that follows it.
			FlowNode ni = frameAt(i, nodes, insns);
			boolean isReturn = insti.getOpcode() >= 172 && insti.getOpcode() <= 177;
			boolean isDepreachableOutput = !outputs.isEmpty() || !inputs.isEmpty();
			boolean isGotoInstruction = isReturn || insti.getOpcode() == 167 || insti.getOpcode() == 191;
			boolean isStaticFinalField = false;
			// A write (opcode 179) to one of this class's own constant fields; splitPoints is
			// cleared below, so no open candidate extends across it.
			if (insti.getOpcode() == 179 && classInfo.getInternalName().equals(((FieldInsn)insti).owner) && classInfo.getConstantFields().contains(((FieldInsn)insti).name)) {
				isStaticFinalField = true;
			}
			boolean allInitialized = allInitialized(ni);
			// A boundary is allowed after a group with flow edges, at a return-like instruction,
			// right after a flagged group, or at a constant-field write. It is never allowed right
			// after a return-like instruction, and only where the frame is fully initialized.
			if ((isDepreachableOutput || isGotoInstruction || afterGoto || isStaticFinalField) && !depReachable && allInitialized) {
				for (BlockSequence sp : splitPoints) {
					// Snapshots the open candidates that began earlier, have a non-zero size, have
					// no pending outside targets and match the monitor counts; the copy stays
					// fixed while the original keeps growing.
					if (sp.start < i && sp.zeros > 0 && sp.nodes.isEmpty() && sp.sameAs(monitorEnterCounts, monitorExitCounts)) {
						unfiltered.add(sp.copy());
					}
				}
				// A new candidate opens at begin unless the group is return-like, begin is 0, or
				// an input or output lies before i, since such a backward edge would cross the new
				// range's start.
				boolean addSplitPoint = !isGotoInstruction && begin > 0;
				if (addSplitPoint) {
					Set<FlowNode> reached = new HashSet<FlowNode>();
					reached.addAll(inputs);
					reached.addAll(outputs);
					for (FlowNode toNode : reached) {
						if (toNode.index < i) {
							addSplitPoint = false;
							break;
						}
					}
				}
				if (addSplitPoint) splitPoints.add(new BlockSequence(begin, !lastDominated.isEmpty()));
				if (isStaticFinalField) splitPoints.clear();
			}
			// For groups with flow edges, candidates track pending targets: targets inside this
			// group are resolved and unseen ones are added. A candidate is dropped when an edge
			// reaches an already seen node before its start, because that edge would enter the
			// range from outside.
			if (isDepreachableOutput) {
				Set<FlowNode> dominationOutOfScope = new HashSet<FlowNode>(dominated);
				dominationOutOfScope.removeAll(seen);
				lastDominated.addAll(dominationOutOfScope);
				lastDominated.removeAll(populations);
				Set<FlowNode> endPoints = new HashSet<FlowNode>();
				endPoints.addAll(inputs);
				endPoints.addAll(outputs);
				Set<FlowNode> reachOutOfScope = new HashSet<FlowNode>(endPoints);
				reachOutOfScope.removeAll(seen);
				Set<FlowNode> reachAlsoInScope = new HashSet<FlowNode>(endPoints);
				reachAlsoInScope.retainAll(seen);
				for (Iterator<BlockSequence> it = splitPoints.iterator(); it.hasNext(); ) {
					BlockSequence s = it.next();
					s.nodes.removeAll(populations);
					s.nodes.addAll(reachOutOfScope);
					for (FlowNode node : reachAlsoInScope) {
						if (s.start > node.index) {
							it.remove();
							break;
						}
					}
				}
			}
			else if (insti.getOpcode() == 194) {
				for (BlockSequence s : splitPoints) {
					s.recordInput(ni.getStack(ni.getStackSize()-1));
				}
			}
			else if (insti.getOpcode() == 195) {
				for (BlockSequence s : splitPoints) {
					s.recordOutput(ni.getStack(ni.getStackSize()-1));
				}
			}
			else if (!lastDominated.isEmpty()) {
				if ((insti.getOpcode() >= 54 && insti.getOpcode() <= 58)
						|| insti.getOpcode() == 132) {
					for (Iterator<BlockSequence> it = splitPoints.iterator(); it.hasNext(); ) {
						BlockSequence s = it.next();
						if (s.extended) {
							it.remove();
						}
					}
				}
			}
			// Only insti, the group's last index, is measured, and its size is added to every open
			// candidate; for example, an instruction measured at 3 raises each candidate's zeros
			// by 3 and moves its end to i.
			SizeCounter sizeCounter = new SizeCounter(null);
			insti.accept(sizeCounter);
			int size = sizeCounter.getMaxSize();
			for (BlockSequence s : splitPoints) {
				s.end = i;
				s.zeros += size;
				s.changed |= isDepreachableOutput;
				s.restarted |= isReturn;
			}
			afterGoto = isDepreachableOutput || isStaticFinalField;
			depReachable = isGotoInstruction;
		}
		// Sorted by zeros descending, then by start ascending, so the largest ranges are tried
		// first.
		Collections.sort(unfiltered, new SplitPointComparator(this));
		// Headroom for the stub: at least one local slot, since the stub can store into slot 0,
		// and six more stack slots for the arrays and duplicates it pushes.
		block.maxLocals = Math.max(block.maxLocals, 1);
		block.maxStack += 6;
		List<BlockSequence> picked = new ArrayList<BlockSequence>();
		SizeCounter sizeCounter = new SizeCounter(null);
		block.accept(sizeCounter);
		int blockSize = sizeCounter.getMaxSize();
		Deque<BlockSequence> unusedSplitPoints = new ArrayDeque<BlockSequence>(unfiltered);
		// Candidates are taken in sorted order until the block fits or none remain; each one
		// picked subtracts its estimated savings from blockSize.
		scan: while (blockSize > classInfo.getMaxVersion() && !unusedSplitPoints.isEmpty()) {
			BlockSequence cursor = unusedSplitPoints.removeFirst();
			// Skips a candidate whose start or end falls inside a range that has already been
			// picked.
			for (BlockSequence otherCursor : picked) {
				if (otherCursor.start <= cursor.start && otherCursor.end >= cursor.start
						|| otherCursor.start <= cursor.end && otherCursor.end >= cursor.end) {
					continue scan;
				}
			}
			// size is the overhead of the split method's prologue and epilogue.
			int size = computeMergedSize(cursor.start, cursor.end, cursor.restarted, graph.nodes, graph.insns);
			// A range with no flow edges that would be over the limit once that overhead is added
			// is cut into pieces by splitGreedy. excess is how many bytes still have to go; for
			// example, blockSize 70000 with a limit of 65000 gives 5000.
			if (!cursor.changed && cursor.zeros + size > classInfo.getMaxVersion()) {
				picked.add(cursor);
				int excess = blockSize - classInfo.getMaxVersion();
				blockSize -= splitGreedy(cursor.start, cursor.end, cursor.zeros, block, insns, nodes, excess);
				continue;
			}
			// Otherwise the range is skipped if the new method would be over the limit, if its
			// body is no larger than the overhead, or if the call stub is at least as large as the
			// range; the gain counted is zeros minus the stub size.
			if (cursor.zeros + size > classInfo.getMaxVersion() || cursor.zeros <= size) continue;
			int splitSize = computeSplitSize(cursor.start, cursor.end, cursor.restarted, graph.nodes, graph.insns);
			if (splitSize >= cursor.zeros) continue;
			picked.add(cursor);
			blockSize -= (cursor.zeros - splitSize);
			extractRange(cursor.start, cursor.end, cursor.restarted, block, insns, nodes);
		}
		// The rewritten block is forwarded whether or not enough was removed.
		block.accept(classInfo.getNextVisitor());
	}

	/**
	 * Strips angle brackets from the owner name and appends the per-method index and the global
	 * counter; for example, "<clinit>" with index 2 and counter 7 gives "split_clinit_2_7".
	 */
	protected String newSplitName(String owner, String source, int i) {
		String oname = owner.replaceAll("<|>", "");
		return "split_" + oname + "_" + i + "_" + splitIdCounter.getAndIncrement();
	}
	
	/**
	 * Advances to the first real instruction at or after i; past the end it returns an empty node,
	 * whose frameLength is 0, so no values are passed.
	 */
	private FlowNode frameAt(int i, FlowNode[] nodes, Instruction[] insns) {
		while (i < nodes.length && !isSplitPoint(insns[i])) i++;
		return (i < nodes.length) ? nodes[i] : new FlowNode(0, 0);
	}

	private FlowNode frameAfter(int i, FlowNode[] nodes, Instruction[] insns) {
		return frameAt(i + 1, nodes, insns);
	}

	/**
	 * Measures the call stub by emitting it into a size counter over a throwaway CodeBlock,
	 * leaving the method itself untouched.
	 */
	private int computeSplitSize(int a, int b, boolean restarted, FlowNode[] nodes, Instruction[] insns) {
		FlowNode start = frameAt(a, nodes, insns);
		FlowNode end = frameAfter(b, nodes, insns);
		SizeCounter sc = new SizeCounter(new CodeBlock());
		emitSplitCall(sc, "split", start, end, restarted);
		return sc.getMaxSize();
	}

	/**
	 * Measures the split method's overhead the same way: locals unpacking at entry and the exit
	 * code, with the results array in slot 1 when the start frame is non-empty.
	 */
	private int computeMergedSize(int a, int b, boolean restarted, FlowNode[] nodes, Instruction[] insns) {
		FlowNode begin = frameAt(a, nodes, insns);
		FlowNode end = frameAfter(b, nodes, insns);
		final int thisIgnore = frameLength(begin);
		SizeCounter sc = new SizeCounter(new CodeBlock());
		emitLoadLocals(sc, sc, begin);
		emitReturn(sc, sc, end, thisIgnore != 0, restarted);
		return sc.getMaxSize();
	}
	
	/**
	 * Built once per instance from the first array passed in; later calls return the same map
	 * whatever array they pass.
	 */
	private Map<LabelInsn, Integer> labelIndexes(Instruction[] allInsns) {
		if (labelIndexes == null) {
			labelIndexes = new HashMap<LabelInsn, Integer>();
			for (int i = 0; i < allInsns.length; i++)
				if (allInsns[i] instanceof LabelInsn)
					labelIndexes.put((LabelInsn) allInsns[i], i);
		}
		return labelIndexes;
	}
	
	private void extractRange(int startIndex, int endIndex, boolean restarted, CodeBlock block, Instruction[] allInsns, FlowNode[] nodes) {
		Map<LabelInsn, Integer> labelIndexes = labelIndexes(allInsns);
		// classify local variable ranges against the extracted range
		Set<LocalVariableInfo> tryCatchInside = new LinkedHashSet<LocalVariableInfo>();
		Set<LocalVariableInfo> tryCatchOutside = new LinkedHashSet<LocalVariableInfo>();
		Set<LocalVariableInfo> tryCatchJoinFromOutside = new LinkedHashSet<LocalVariableInfo>();
		Set<LocalVariableInfo> tryCatchJoinFromInside = new LinkedHashSet<LocalVariableInfo>();
		for (LocalVariableInfo tryCatchEntry : block.localVariables) {
			int start = labelIndexes.get(tryCatchEntry.start);
			int end = labelIndexes.get(tryCatchEntry.end);
			if (start < startIndex && end > endIndex) {
				tryCatchOutside.add(tryCatchEntry);
			}
			else if (start >= startIndex && end <= endIndex) {
				tryCatchInside.add(tryCatchEntry);
			}
			else if (start >= startIndex && start <= endIndex && end > endIndex) {
				tryCatchJoinFromInside.add(tryCatchEntry);
			}
			else if (start < startIndex && end >= startIndex && end <= endIndex) {
				tryCatchJoinFromOutside.add(tryCatchEntry);
			}
		}
		// Entries fully inside the range move to the split method, where they are emitted with
		// their own labels.
		block.localVariables.removeAll(tryCatchInside);
		Set<TryCatchBlock> localInside = new LinkedHashSet<TryCatchBlock>();
		// Any try-catch block that starts inside the range moves with it, wherever that block
		// ends.
		for (TryCatchBlock localVarEntry : block.tryCatchBlocks) {
			int start = labelIndexes.get(localVarEntry.start);
			if (start >= startIndex && start <= endIndex) {
				localInside.add(localVarEntry);
			}
		}
		block.tryCatchBlocks.removeAll(localInside);
		// After the loop, jumpOutside holds the opcode of the last jump in the range, or -1 if the
		// range has none.
		int jumpOutside = -1;
		List<Instruction> splitInstruction = new ArrayList<Instruction>();
		SizeCounter cs = new SizeCounter(null);
		for (int i = startIndex; i <= endIndex; i++) {
			Instruction insti = allInsns[i];
			insti.accept(cs);
			splitInstruction.add(insti);
			if (insti instanceof JumpInsn) {
				jumpOutside = ((JumpInsn)insti).opcode;
			}
		}
		FlowNode start = frameAt(startIndex, nodes, allInsns);
		FlowNode end = frameAfter(endIndex, nodes, allInsns);
		Instruction startInsn = allInsns[startIndex];
		String splitName = newSplitName(block.name, block.desc, splitCount++);
		// The stub is built in its own CodeBlock between two fresh labels, which are mapped to
		// startIndex and endIndex so later extractions can place them.
		CodeBlock splitBlock = new CodeBlock();
		LabelInsn newStartLabel = new LabelInsn();
		splitBlock.instructions.add(newStartLabel);
		labelIndexes.put(newStartLabel, startIndex);
		emitSplitCall(splitBlock, splitName, start, end, restarted);
		LabelInsn newEndLabel = new LabelInsn();
		splitBlock.instructions.add(newEndLabel);
		labelIndexes.put(newEndLabel, endIndex);
		// If the range contained a jump, the stub ends with a jump of the same opcode to its own
		// end label.
		if (jumpOutside != -1) {
			splitBlock.instructions.add(new JumpInsn(jumpOutside, newEndLabel));
		}
		// The stub goes right after the range's first instruction; all of the range's
		// instructions, that one included, are removed below, leaving only the stub.
		block.instructions.insert(startInsn, splitBlock.instructions);
		// Entries that enter the range from before are cut to end at the stub's start label.
		for (LocalVariableInfo existingEntry : tryCatchJoinFromOutside) {
			block.localVariables.remove(existingEntry);
			block.localVariables.add(new LocalVariableInfo(existingEntry.name, existingEntry.desc, existingEntry.signature, existingEntry.start, newStartLabel, existingEntry.index));
		}
		// Entries that leave the range restart at the stub's end label. The exception is a range
		// beginning the method whose start frame already holds a value in the entry's slot; those
		// entries start at the stub's start label.
		for (LocalVariableInfo existingEntry : tryCatchJoinFromInside) {
			block.localVariables.remove(existingEntry);
			LabelInsn end2 = (startIndex == 0 && start.localsLength() > existingEntry.index
					&& start.getLocal(existingEntry.index) != null ? newStartLabel
					: newEndLabel);
			block.localVariables.add(new LocalVariableInfo(existingEntry.name, existingEntry.desc, existingEntry.signature, end2, existingEntry.end, existingEntry.index));
		}
		for (Instruction splitInsn : splitInstruction) {
			block.instructions.remove(splitInsn);
		}
		int startLocalCount = frameLength(start);
		int endLocalCount = frameLength(end);
		// The descriptor depends on the start and end frame sizes and on restarted; the new method
		// is emitted straight to the next class visitor.
		MethodVisitor splitMV = classInfo.getNextVisitor().visitMethod(4106, splitName, frameHelper.splitDescriptor(startLocalCount, endLocalCount, restarted), null, null);
		MethodVisitor bvs = new MethodVisitor(8, "()V", splitMV);
		// Argument order matches the stub: first the locals array when the start frame has values,
		// then the results array when the end frame has more than one value or the range can
		// return.
		if (startLocalCount != 0) {
			bvs.addArgument(TypeDescriptor.getType(Object[].class));
		}
		if (endLocalCount > 1 || restarted) {
			bvs.addArgument(TypeDescriptor.getType(Object[].class));
		}
		bvs.visitCode();
		for (TryCatchBlock localVarEntry : localInside) {
			bvs.visitTryCatchBlock(localVarEntry.start.getLabel(), localVarEntry.end.getLabel(), localVarEntry.handler.getLabel(), localVarEntry.type);
		}
		Label startSplitLabel = new Label();
		bvs.visitLabel(startSplitLabel);
		// Scanning backwards, only the last jump in the range is replayed at the new method's
		// start label.
		for (int i = endIndex; i >= startIndex; i--) {
			if (allInsns[i] instanceof JumpInsn) {
				bvs.visitInsnWithLabel(((JumpInsn)allInsns[i]).opcode, startSplitLabel);
				break;
			}
		}
		// Emits the prologue, then the moved instructions, then the epilogue, in the order the
		// stub expects.
		emitLoadLocals(splitMV, bvs, start);
		for (Instruction splitInsn : splitInstruction) {
			splitInsn.accept(bvs);
		}
		emitReturn(splitMV, bvs, end, startLocalCount != 0, restarted);
		Label endSplitLabel = new Label();
		bvs.visitLabel(endSplitLabel);
		// Entries spanning the whole range cover the whole new method; partial ones are clipped to
		// its start or end label.
		for (LocalVariableInfo existingEntry : tryCatchOutside) {
			bvs.visitLocalVariable(existingEntry.name, existingEntry.desc, existingEntry.signature, startSplitLabel, endSplitLabel, existingEntry.index);
		}
		for (LocalVariableInfo existingEntry : tryCatchInside) {
			bvs.visitLocalVariable(existingEntry.name, existingEntry.desc, existingEntry.signature, existingEntry.start.getLabel(), existingEntry.end.getLabel(), existingEntry.index);
		}
		for (LocalVariableInfo existingEntry : tryCatchJoinFromOutside) {
			bvs.visitLocalVariable(existingEntry.name, existingEntry.desc, existingEntry.signature, startSplitLabel, existingEntry.end.getLabel(), existingEntry.index);
		}
		for (LocalVariableInfo existingEntry : tryCatchJoinFromInside) {
			bvs.visitLocalVariable(existingEntry.name, existingEntry.desc, existingEntry.signature, existingEntry.start.getLabel(), endSplitLabel, existingEntry.index);
		}
		// Reuses the original block's limits, which were already raised in splitMethod.
		bvs.visitMaxs(block.maxStack, block.maxLocals);
		bvs.visitEnd();
	}

	/**
	 * Cuts one long range into consecutive pieces, extracting each piece when it closes, and
	 * returns the estimated bytes saved.
	 */
	private int splitGreedy(int startIndex, int endIndex, int targetSize, CodeBlock block, Instruction[] allInsns, FlowNode[] nodes, int left) {
		// bonus estimates the overhead per piece; for example, maxLocals 4 and maxStack 6 give 20
		// + 10*15 = 170. If that alone reaches the limit, nothing is split.
		int bonus = 20 + (block.maxLocals + block.maxStack) * 15;
		if (bonus >= classInfo.getMaxVersion()) return 0;
		int splitableSize = 0;
		int last = startIndex;
		SizeCounter acc = new SizeCounter(null);
		for (int i = startIndex; i <= endIndex; i++) {
			Instruction n = allInsns[i];
			if (isSplitPoint(n)) {
				n.accept(acc);
				if (acc.getMaxSize() == 0) continue;
				// A piece closes once it is larger than the remaining excess plus the overhead,
				// would be over the limit with the overhead and a 5-byte margin, or reaches
				// endIndex while larger than the overhead.
				boolean bigEnough = acc.getMaxSize() > left + bonus;
				boolean wouldOverflow = acc.getMaxSize() + 5 + bonus > classInfo.getMaxVersion();
				boolean lastInstruction = i == endIndex && acc.getMaxSize() > bonus;
				if (wouldOverflow || bigEnough || lastInstruction) {
					// A single piece already over the limit cannot be fixed here, so no savings
					// are reported.
					if (acc.getMaxSize() > classInfo.getMaxVersion()) return 0;
					int overflow = 0;
					// If the frame after i is not fully initialized, an overflowing piece is
					// shortened back to the last initialized split point, and the dropped bytes go
					// into overflow. Splitting stops if what remains is no larger than the
					// overhead; a piece that is not overflowing just keeps growing.
					if (!allInitialized(frameAfter(i, nodes, allInsns))) { // truncate
						if (wouldOverflow) {
							SizeCounter backAcc = new SizeCounter(null);
							do allInsns[i].accept(backAcc);
							while (--i > last && !(allInitialized(nodes[i+1]) && isSplitPoint(allInsns[i])));
							if (acc.getMaxSize() - backAcc.getMaxSize() <= bonus) return 0;
							overflow = backAcc.getMaxSize();
						}
						else continue;
					}
					extractRange(last, i, false, block, allInsns, nodes);
					// Savings are the piece size minus any truncated tail minus the stub size; the
					// next piece starts after i, and the method returns as soon as the savings
					// exceed left.
					splitableSize += (acc.getMaxSize() - overflow - computeSplitSize(last, i, false, nodes, allInsns));
					last = i + 1;
					acc = new SizeCounter(null);
					if (splitableSize > left) return splitableSize;
				}
			}
		}
		return splitableSize;
	}

	/**
	 * Total size of a whole instruction list as measured by SizeCounter.
	 */
	private static int sizeOf(InsnList insti) {
		SizeCounter sc = new SizeCounter(null);
		insti.accept(sc);
		return sc.getMaxSize();
	}

	/**
	 * Emits the call site: packs the start frame, optionally allocates the results array, invokes
	 * the split method, then restores the end frame from a single returned value or from the
	 * array. For example, an end frame holding one stack value is returned directly, while two
	 * values go through the array.
	 */
	private void emitSplitCall(MethodVisitor target, String splitName, FlowNode start, FlowNode end, boolean restarted) {
		int numLocalsStart = frameLength(start);
		int numLocalsEnd = frameLength(end);
		if (numLocalsStart != 0) {
			frameHelper.newLocalsArray(target, start);
			frameHelper.packLocals(target, start);
		}
		if (numLocalsEnd > 1 || restarted) {
			frameHelper.newResultArray(target, end, restarted);
			// move leftover start local var(s) if any
			if (numLocalsStart != 0) target.visitInsn(90); // ..., lv0, lvn, lvy[] => ..., lv0, lvy[], lvn, lvy[]
			else target.visitInsn(89); // ..., lvy[] => ..., lvy[], lvy[]
			if (restarted) target.visitInsn(90); // ..., lvy[], lvi, lvy[] => ..., lvy[], lvy[], lvi, lvy[]
		}
		target.visitMethodInsn(184, classInfo.getInternalName(), splitName, frameHelper.splitDescriptor(numLocalsStart, numLocalsEnd, restarted), classInfo.isInterface());
		if (numLocalsEnd <= 1 && !restarted) {
			// With at most one value and no return path, the call yields an Object: a stack value
			// is unboxed in place when needed, and a local is unboxed and stored into slot 0, or
			// stored with the null type when its type is unknown.
			StackBuilder bb = new StackBuilder(target, 8, "", "()V");
			int numStackEnd = end.getStackSize();
			int numLocalsEnd2 = end.getLocals();
			if (numStackEnd != 0) {
				FlowValue row = end.getStack(0);
				if (row.needsUnbox()) bb.unbox(row.getType());
			}
			if (numLocalsEnd2 != 0) {
				FlowValue row = end.getLocal(0);
				if (row.getType() != null) {
					if (!NULL_TYPE.equals(row.getType()) && row.needsUnbox()) bb.unbox(row.getType());
					bb.storeLocal(0, row.getType());
				}
				else bb.storeLocal(0, NULL_TYPE);
			}
		}
		else {
			// When the range can return, the original method's return type decides how many slots
			// the returned value takes; otherwise it is void and nothing is rearranged.
			TypeDescriptor returnType = restarted ? TypeDescriptor.getReturnType(methodNode.desc) : TypeDescriptor.VOID_TYPE;
			if (returnType.getSize() == 2) {
				target.visitInsn(93);
				target.visitInsn(88);
			}
			else if (returnType.getSize() == 1) {
				target.visitInsn(95);
			}
			// A conditional jump picks between two paths. At returnLabel, the original method
			// returns under a full frame holding the array and the value; on the other path, the
			// instruction chosen by the return size runs and control continues at continueLabel
			// with only the array on the stack.
			if (restarted) {
				target.visitInsn(3);
				target.visitInsn(50);
				Label returnLabel = new Label();
				Label continueLabel = new Label();
				target.visitJumpInsn(198, returnLabel);
				if (returnType.getSize() == 2) {
					target.visitInsn(88);
				}
				else if (returnType.getSize() == 1) {
					target.visitInsn(87);
				}
				target.visitJumpInsn(167, continueLabel);
				target.visitLabel(returnLabel);
				Object[] locals = start.toFrameLocals();
				List<Object> stack = new ArrayList<Object>();
				stack.add(TypeDescriptor.getType(Object[].class).getInternalName());
				if (returnType.getSize() != 0) {
					stack.add(toConstant(returnType));
				}
				target.visitFrame(-1, locals.length, locals, stack.size(), stack.toArray());
				target.visitInsn(returnType.getOpcode(172));
				target.visitLabel(continueLabel);
				List<Object> continueStack = new ArrayList<Object>();
				continueStack.add(TypeDescriptor.getType(Object[].class).getInternalName());
				target.visitFrame(-1, locals.length, locals, continueStack.size(), continueStack.toArray());
			}
			frameHelper.unpackResults(target, end, restarted);
		}
	}

	/**
	 * Maps a type to its stack-map frame entry: null gives TOP, int-like primitives give INTEGER,
	 * other primitives give their own constant, the null marker gives NULL, and any other type
	 * gives its internal name.
	 */
	static Object toConstant(TypeDescriptor r) {
		if (r == null) return Opcodes.TOP;
		if (TypeDescriptor.INT_TYPE.equals(r) || TypeDescriptor.BOOLEAN_TYPE.equals(r) || TypeDescriptor.BYTE_TYPE.equals(r) || TypeDescriptor.CHAR_TYPE.equals(r) || TypeDescriptor.SHORT_TYPE.equals(r)) return Opcodes.INTEGER;
		if (TypeDescriptor.FLOAT_TYPE.equals(r)) return Opcodes.FLOAT;
		if (TypeDescriptor.LONG_TYPE.equals(r)) return Opcodes.LONG;
		if (TypeDescriptor.DOUBLE_TYPE.equals(r)) return Opcodes.DOUBLE;
		if (NULL_TYPE.equals(r)) return Opcodes.NULL;
		return r.getInternalName();
	}
	
	/**
	 * An empty start frame needs no prologue; otherwise the split method loads the locals array
	 * from slot 0 and unpacks it.
	 */
	private void emitLoadLocals(MethodVisitor splitMV, MethodVisitor target, FlowNode start) {
		if (frameLength(start) == 0) return;
		splitMV.visitVarInsn(25, 0); // ..., lvy[]
		frameHelper.unpackLocals(target, start);
	}

	/**
	 * For a range that cannot return, the end frame decides the exit: with no values it returns
	 * void, with one value it boxes that value (or pushes null) and returns it as an Object, and
	 * with more values it writes them into the results array. varAt0 means slot 0 holds the locals
	 * array, so reads shift to slot 1.
	 */
	private void emitReturn(final MethodVisitor splitMV, MethodVisitor target, final FlowNode end, boolean varAt0, boolean restarted) {
		if (!restarted) {
			int numLocalsEnd = frameLength(end);
			if (numLocalsEnd == 0) {
				splitMV.visitInsn(177);
				return;
			}
			else if (numLocalsEnd == 1) {
				StackBuilder bb = new StackBuilder(splitMV, 8, "", "()V");
				int numStackEnd = end.getStackSize();
				int numLocalsEnd2 = end.getLocals();
				if (numStackEnd != 0) {
					bb.box(end.getStack(0).getType());
				}
				if (numLocalsEnd2 != 0) {
					FlowValue row = end.getLocal(0);
					if (row.getType() == null || NULL_TYPE.equals(row.getType())) {
						bb.push((TypeDescriptor) null);
					}
					else {
						bb.loadLocal(varAt0 ? 1 : 0, row.getType());
						bb.box(row.getType());
					}
				}
				splitMV.visitInsn(176);
				return;
			}
		}
		// The results array sits in slot 1 when slot 0 holds the locals array, otherwise in slot
		// 0.
		splitMV.visitVarInsn(25, varAt0 ? 1 : 0);
		frameHelper.packResults(target, end, restarted);
		splitMV.visitInsn(87);
		// A range that can return ends with a constant and a return instruction chosen by the sort
		// of the original method's return type; any other sort throws.
		if (restarted) {
			TypeDescriptor returnType = TypeDescriptor.getReturnType(methodNode.desc);
			switch (returnType.getSort()) {
			case 0: splitMV.visitInsn(177); break;
			case 1: case 2: case 3: case 4: case 5:
				splitMV.visitInsn(3);
				splitMV.visitInsn(172);
				break;
			case 6: splitMV.visitInsn(11); splitMV.visitInsn(174); break;
			case 7: splitMV.visitInsn(9); splitMV.visitInsn(173); break;
			case 8: splitMV.visitInsn(14); splitMV.visitInsn(175); break;
			case 9: case 10: splitMV.visitInsn(1); splitMV.visitInsn(176); break;
			default:
				throw new IllegalStateException("unexpected sort " + returnType.getSort());
			}
			return;
		}
		else splitMV.visitInsn(177);
	}
	
	/**
	 * Number of values a frame passes across a split; for example, 2 stack entries and 3 locals
	 * give 5.
	 */
	static int frameLength(FlowNode node) {
		return node.getStackSize() + node.getLocals();
	}
	
}
