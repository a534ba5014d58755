/*
 * Unchecked signal that MainMethodDetector throws to stop a class parse once main is found;
 * ClassTransformer2 catches it as the positive answer.
 */
package com.talnolio.javarebel;

class MainMethodFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
