/*
 * A final subclass of KeyParameterObject that adds no fields or methods of its own.
 */
package com.talnolio.javarebel;

public final class BaseClassWriter extends KeyParameterObject {
}
