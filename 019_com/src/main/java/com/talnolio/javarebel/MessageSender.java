/*
 * Contract for turning a Message into a string and delivering it under a MessageType.
 */
package com.talnolio.javarebel;

public interface MessageSender {

  void send(String message, MessageType type) throws Exception;

  String serialize(Message m);

  boolean isValidJson(String s);

}
