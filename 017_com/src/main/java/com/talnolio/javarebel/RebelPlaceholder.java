/*
 * Empty public class that declares no fields or methods of its own.
 */
package com.talnolio.javarebel;

public class RebelPlaceholder {
}
