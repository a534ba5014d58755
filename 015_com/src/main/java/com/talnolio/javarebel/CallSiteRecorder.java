package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Buffers instructions for later replay. A single-use recorder may be replayed only once; a
 * reusable one any number of times.
 */
class CallSiteRecorder extends CodeBuffer {
	
	private String owner;
	private String name;
	private String descriptor;
	
	private final boolean singleUse;
	private boolean visited;

	public CallSiteRecorder() {
		this(true);
	}

	public CallSiteRecorder(boolean singleUse) {
		super(327680);
		this.singleUse = singleUse;
	}

	@Override
	protected LabelInfo labelInfo(Label label) {
		// Any value in info that is not a LabelInfo is replaced on first use.
		if (!(label.info instanceof LabelInfo))
			label.info = singleUse ? new LabelInfo() : new LabelInfo(label);

		return (LabelInfo) label.info;
	}

	/**
	 * Counts as a replay, so it is limited the same way for single-use recorders.
	 */
	public void emit(MethodVisitor mv) {
		replay(mv);
	}
	
	public void replay(MethodVisitor mv) {
		
		if(singleUse && visited)
			throw new IllegalStateException("may visit only once");
		visited = true;
	
        // Listeners are emitted before the recorded body.
        if (listeners != null) {
        	for (@SuppressWarnings("unchecked")
			Iterator<CodeListener> i = listeners.iterator(); i.hasNext();) {
				CodeListener listener = i.next();
				listener.emit(mv);
			}
	    }
		body.emit(mv);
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
		return body.size() == 0;
	}
}
