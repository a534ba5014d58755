/*
 * Writes each class as one entry of a shared JarOutputStream, using the same loader-prefixed
 * naming as FileClassSink.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

class JarClassSink implements ClassSink {
    private final JarOutputStream jarStream;

    public JarClassSink(JarOutputStream jarStream) {
        super();
        this.jarStream = jarStream;
    }

    @Override
	synchronized public void write(Class<?> loadedBy, String name, byte[] newBytes) throws IOException {
        if (loadedBy != null && loadedBy.getClassLoader() != null) {
            name = ExtClassLoaderBootSupport.getLoaderPrefix(loadedBy.getClassLoader()) + "@" + name;
        }

        jarStream.putNextEntry(new JarEntry(name));
        jarStream.write(newBytes);
        jarStream.flush();
    }
}
