/*
 * String values for an operation type: add or change, and delete.
 */
package com.talnolio.javarebel;

public class OperationTypes {

	public static final String ADD_CHANGE = "add/change";

	public static final String DELETE = "delete";
}
