/*
 * A session that writes messages, reports its URL, file name, readiness and validity, and resolves
 * transform results.
 */
package com.talnolio.javarebel;

public interface RebelSession {
  void write(String message) throws SimpleRebelException;
  String getUrl();
  String getFileName();
  boolean isReady();
  boolean isValid();
  String resolve(TransformResult result, ClassInfo info) throws RebelException4;
}
