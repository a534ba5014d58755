/*
 * An OutputStream that drops every byte written to it, so output sent through it is lost.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

class DiscardingOutputStream extends OutputStream
{
    final PrintStatsCommand owner;
    
    DiscardingOutputStream(PrintStatsCommand owner) {
        this.owner = owner;
    }
    
    @Override
    public void write(int b) throws IOException {}
}
