/*
 * Formats a usage report into a message string and sends it with a given type.
 */
package com.talnolio.javarebel;

public interface MessageSender {
  void send(String message, MessageType track) throws Exception;
  String format(UsageReport report);
}
