/*
 * Unchecked licensing failure that carries no message or cause of its own.
 */
package com.talnolio.javarebel;

public class LicenseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
