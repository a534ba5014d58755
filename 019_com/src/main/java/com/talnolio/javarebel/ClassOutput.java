/*
 * Receives named byte entries such as rewritten class files.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface ClassOutput {

    public void writeEntry(String fullClassName, byte[] byteCode) throws IOException;
}
