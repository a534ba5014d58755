/*
 * Buffers method instructions and try-catch blocks so they can be written to another MethodVisitor
 * later, optionally tagged with the owner, name and descriptor of a static field write. A
 * single-use recorder refuses a second replay, while a reusable one can be replayed any number of
 * times.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

class CallSiteRecorder extends CodeBlock {
	
	private String owner;
	private String name;
	private String descriptor;
	
	private final boolean singleUse;
	private boolean visited;

	public CallSiteRecorder() {
		this(true);
	}

	public CallSiteRecorder(boolean singleUse) {
		super(Opcodes.ASM5);
		this.singleUse = singleUse;
	}

	@Override
	protected LabelInsn getLabelNode(Label label) {
		// Any value in info that is not a LabelInsn is replaced on first use.
		if (!(label.info instanceof LabelInsn))
			label.info = singleUse ? new LabelInsn() : new LabelInsn(label);

		return (LabelInsn) label.info;
	}

	public void emit(MethodVisitor mv) {
		replay(mv);
	}
	
	/**
	 * Writes try-catch entries before the buffered instructions, so handlers are declared before
	 * the code they cover is replayed.
	 */
	public void replay(MethodVisitor mv) {
		
		// The guard only applies to single-use recorders, and it throws before anything is
		// written.
		if(singleUse && visited)
			throw new IllegalStateException("may visit only once");
		visited = true;
	
        // Try-catch blocks are emitted before the recorded body.
        if (tryCatchBlocks != null) {
        	for (Iterator<TryCatchBlock> i = tryCatchBlocks.iterator(); i.hasNext();) {
				TryCatchBlock listener = i.next();
				listener.accept(mv);
			}
	    }
		instructions.accept(mv);
	}

    void setCallSite(String owner, String name, String descriptor) {
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	String getDescriptor() {
		return descriptor;
	}
	
	public boolean isEmpty() {
		return instructions.size() == 0;
	}
}
