package com.talnolio.javarebel;

/**
 * Class adapter carrying a tag that names the chain of visitors it ends.
 */
class TaggedVisitor extends ClassAdapter {

	final String tag;

	public TaggedVisitor(ClassVisitor parent, String tag) {
		super(parent);
		// Adds no behaviour to the parent adapter; the tag is only a label.
		this.tag = tag;
	}

}
