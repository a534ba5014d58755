/*
 * Checked exception adding no fields or methods to Exception.
 */
package com.talnolio.javarebel;

public class UnsupportedClassException extends Exception {

}
