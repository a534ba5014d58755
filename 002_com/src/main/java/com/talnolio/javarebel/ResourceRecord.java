/*
 * Message and creation trace for one open resource, with an optional descriptor that decides
 * whether a collected record is still reported.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;

class ResourceRecord {

  final String message;
  final FileDescriptor descriptor;
  final Throwable trace;
  
  ResourceRecord(String msg, FileDescriptor fd, Throwable t) {
    message = msg;
    trace = t;
    descriptor = fd;
  }
  
  boolean isValid() {
    return this.descriptor == null || this.descriptor.valid();
  }
  
}
