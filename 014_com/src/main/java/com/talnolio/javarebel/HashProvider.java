/*
 * Declares a single int hash accessor for implementing types.
 */
package com.talnolio.javarebel;

public interface HashProvider {
	int _jr$hash();
}
