/*
 * Checked exception adding no fields or methods to Exception.
 */
package com.talnolio.javarebel;

public class RedefinitionException extends Exception {

}
