/*
 * Runtime exception for a class whose name differs from the expected one; the message shows both
 * names as passed, while the stored names have slashes turned into dots.
 */
package com.talnolio.javarebel;

/**
 * Thrown when a class has another name than the expected one.
 */
public class ClassMismatchException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String expectedName;
    private final String actualName;

    public ClassMismatchException(String expected, String actual) {
        super("Expected: " + expected + ", actual: " + actual);
        this.expectedName = expected.replace('/', '.');
        this.actualName = actual.replace('/', '.');
    }

    public String getActualName() {
        return actualName;
    }
}
