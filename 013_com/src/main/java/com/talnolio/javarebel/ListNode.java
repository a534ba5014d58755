package com.talnolio.javarebel;

/**
 * A node of a singly linked list of labels.
 */
class ListNode {

	/**
	 * The int value associated with this node.
	 */
	int value;

	/**
	 * The label held by this node.
	 */
	Label data;

	/**
	 * The next list element, or <tt>null</tt> if this is the last element.
	 */
	ListNode next;
}
