/*
 * Output stream that discards every byte; init uses it to mute System.err.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) throws IOException {}
}
