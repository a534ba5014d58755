/*
 * Contract for validating a resource entry's member names and member references, where validation
 * may throw RebelException2, plus a non-throwing accessibility query.
 */
package com.talnolio.javarebel;

/**
 * Checks members of a resource entry.
 */
public interface MemberChecker {
	void checkName(ResourceEntry pEntry, String fieldOrMethodName) throws RebelException2;

	void checkMember(ResourceEntry pEntry, MemberRef pMember) throws RebelException2;

	boolean isAccessible(ResourceEntry pEntry, MemberRef pMember);
}
