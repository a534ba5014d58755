/*
 * Chooses how to load a requested class by trying candidate kinds in a fixed order. It returns the
 * first kind that matches, or null when none does.
 */
package com.talnolio.javarebel;

public class ClassCandidateFinder {
	static final RebelLogger LOG = RebelLogger.getInstance("Core");
	
	public static ClassCandidate findCandidate(ClassInfo cc, String name) {
		ClassCandidate candidate = findMarkedCandidate(cc, name);
		if (candidate != null) {
			return candidate;
		}
		
		// The marked, lambda and resource kinds come first, so a name with $$CA$ or a matching
		// $$M$ prefix is taken by its own kind before the name-rewrite and plain lookups run.
		candidate = AnonymousClassCandidate.tryCreate(cc, name);
		if (candidate != null) {
			return candidate;
		}
		
		candidate = PlainClassCandidate.tryCreate(cc, name);
		if (candidate != null) {
			return candidate;
		}		
		
		return null;
	}
	
	/**
	 * findMarkedCandidate is public and never tries the rewrite or plain lookups.
	 */
	public static ClassCandidate findMarkedCandidate(ClassInfo cc, String name) {
		MarkedClassCandidate mcc = MarkedClassCandidate.tryCreate(cc, name);
		if (mcc != null) {
			return mcc;
		}
		
		LambdaClassCandidate lcc = LambdaClassCandidate.tryCreate(cc, name);
		if (lcc != null) {
			return lcc;
		}
		
		ResourceClassCandidate rcc = ResourceClassCandidate.tryCreate(cc, name);
		if (rcc != null) {
			return rcc;
		}
		
		return null;
	}
}
