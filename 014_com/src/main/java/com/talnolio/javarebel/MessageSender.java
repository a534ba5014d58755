/*
 * Contract for turning a Message into a string and sending it under a message type, plus a syntax
 * check of serialized text.
 */
package com.talnolio.javarebel;

public interface MessageSender {
  void send(final String data, final MessageType type) throws Exception;

  String serialize(Message msg);

  boolean isValid(String serialized);
}
