/*
 * Signals, by being thrown, that a class scan found a main method.
 */
package com.talnolio.javarebel;

class MainFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
