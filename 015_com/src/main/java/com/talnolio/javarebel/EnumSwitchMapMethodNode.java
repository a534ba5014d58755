/*
 * A CodeBlock that replaces each incoming Label with a fresh one of its own, so code replayed from
 * another block does not share that block's labels.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class EnumSwitchMapMethodNode extends CodeBlock {

	/**
	 * The same source label always maps to the same fresh label, so jumps still reach their
	 * targets.
	 */
	private final Map<Label, Label> map = new HashMap<Label, Label>();
	final EnumSwitchMapTransformer owner;

	EnumSwitchMapMethodNode(EnumSwitchMapTransformer owner, int api, int access, String name, String descriptor, String signature, String[] exceptions) {
		super(api, access, name, descriptor, signature, exceptions);
		this.owner = owner;
	}

	@Override
	protected LabelInsn getLabelNode(Label l) {
		Label newLabel = map.get(l);
		if (newLabel == null) {
			newLabel = new Label();
			map.put(l, newLabel);
		}
		return super.getLabelNode(newLabel);
	}

}
