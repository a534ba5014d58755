/*
 * Declares no members of its own; all of its behavior comes from ParameterStore.
 */
package com.talnolio.javarebel;

public class DefaultExtension extends ParameterStore {

}
