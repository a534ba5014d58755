/*
 * Key over a name and two labels for spotting repeated local variable entries. equals and hashCode
 * use all three fields and call methods on each, so none may be null.
 */
package com.talnolio.javarebel;

final class TryCatchKey {
	final String type;
	final Label start;
	final Label handler;
	
	public TryCatchKey(String type, Label start, Label handler) {
		this.type = type;
		this.start = start;
		this.handler = handler;
	}
	
	@Override
	public int hashCode() {
		return type.hashCode() * start.hashCode() * handler.hashCode(); 
	}
	
	@Override 
	public boolean equals(Object o) {
		if (o == null) { 
			return false;
		}
		if (!(o instanceof TryCatchKey)) {
			return false;
		}
		TryCatchKey other = (TryCatchKey) o;
		return type.equals(other.type) && start.equals(other.start) && handler.equals(other.handler);
	}
}
