/*
 * Unchecked; thrown when a register message has no email.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

public class NoEmailException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
