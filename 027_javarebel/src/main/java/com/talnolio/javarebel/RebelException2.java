package com.talnolio.javarebel;

/**
 * General runtime exception.
 */
public class RebelException2 extends RuntimeException {}
