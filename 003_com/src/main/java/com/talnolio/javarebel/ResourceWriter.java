package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Both methods write into the caller's stream and may throw IOException.
 */
public interface ResourceWriter {

  int writeBytes(byte[] source, int offset, int length, OutputStream destination) throws IOException;
	int writeResource(String name, OutputStream destination) throws IOException;
  
}
