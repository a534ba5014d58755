package com.talnolio.jdi.util;

/**
 * Watches the JDWP connections of the debugger integration. The packet callbacks return the data to
 * pass on; connectionClosing returns whether the connection may close.
 */
public interface VMConnectionController {

  void onConnectionWrapped(Object wrappedConnection, Object originalConnection);

  void onVirtualMachineCreated(Object vm, Object connection);

  byte[] connectionReadPacket(Object connection, byte[] data);

  byte[] connectionWritePacket(Object connection, byte[] data);

  boolean connectionClosing(Object connection);
}
