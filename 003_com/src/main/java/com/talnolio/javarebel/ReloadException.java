/*
 * Checked exception that has no message or state of its own.
 */
package com.talnolio.javarebel;

public class ReloadException extends Exception {}
