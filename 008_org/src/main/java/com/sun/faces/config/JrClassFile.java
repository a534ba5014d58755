package com.sun.faces.config;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Added to the ClassFile scanners of Mojarra's annotation scanners by ClassFileCBP, so JrDirScanner
 * can ask them whether a class file carries one of the JSF annotations.
 */
public interface JrClassFile {

    boolean containsAnnotation(ReadableByteChannel in) throws IOException;
}
