/*
 * Declares no members of its own; everything comes from RebelException4.
 */
package com.talnolio.javarebel;

public class RebelDefaultBase extends RebelException4 {

}
