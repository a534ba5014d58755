/*
 * A final subclass of ParameterStore that adds no fields or methods.
 */
package com.talnolio.javarebel;

public final class DefaultEngine extends ParameterStore {
}
