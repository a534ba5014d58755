/*
 * Hands out each table node itself as its Map.Entry, without copying.
 */
package com.talnolio.javarebel;

import java.util.Map;

class NodeToEntry implements EntryMapper {
	final EntrySet owner;

	NodeToEntry(EntrySet owner) {
		this.owner = owner;
	}

	public Map.Entry toEntry(HashNode node) {
		return node;
	}
}
