/*
 * Writes each entry as a file under the directory, using the entry name as a relative path, e.g.
 * java/lang/Class.class, and creating its parent directories first.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileClassWriter implements ClassOutput {

    private final File directory;

    public FileClassWriter(File directory) {
        this.directory = directory;
    }

    @Override
    public void write(String fullClassName, byte[] byteCode) throws IOException {
        File file = new File(directory, fullClassName);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(byteCode);
        out.close();
    }
}
