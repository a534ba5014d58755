/*
 * A concrete subclass of BaseComponent that adds no members of its own.
 */
package com.talnolio.javarebel;

public class DefaultComponent extends BaseComponent {

}
