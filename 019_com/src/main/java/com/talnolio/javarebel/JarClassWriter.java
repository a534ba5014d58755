/*
 * Adds each entry to one shared jar stream; the method is synchronized because transform tasks on
 * several pool threads write through the same instance.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarClassWriter implements ClassOutput {

    private final JarOutputStream jar;

    public JarClassWriter(JarOutputStream jar) {
        this.jar = jar;
    }

    @Override
    public synchronized void writeEntry(String fullClassName, byte[] byteCode) throws IOException {
        jar.putNextEntry(new JarEntry(fullClassName));
        jar.write(byteCode);
        jar.flush();
    }
}
