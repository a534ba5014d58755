/*
 * Writes the bytes of each class to its own file under an output directory, creating any missing
 * parent directories.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FileClassSink implements ClassSink {
    private final File outputDir;

    public FileClassSink(File outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void write(Class<?> loadedBy, String name, byte[] newBytes) throws IOException {
        // Classes with a non-null loader get the loader prefix and "@" put in front of the name,
        // so equal names from different loaders stay apart; null or boot classes keep the plain
        // name.
        if (loadedBy != null && loadedBy.getClassLoader() != null) {
            name = ExtClassLoaderBootSupport.getLoaderPrefix(loadedBy.getClassLoader()) + "@" + name;
        }

        File file = new File(outputDir, name);
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(newBytes);
        fos.close();
    }
}
