/*
 * Checked exception without a message; Application.startLive treats it as a reason to mark a
 * reload as pending rather than log an error.
 */
package com.talnolio.javarebel;

public class DeploymentException extends Exception {
	private static final long serialVersionUID = 1L;
}
