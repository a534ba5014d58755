package com.talnolio.jdi;

import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.util.VMConnectionController;

import java.io.IOException;

/**
 * A JDWP connection whose packets pass the configuration's {@link VMConnectionController}, which
 * sees them and hands on the data to use.
 */
public class JRConnection extends Connection {

  private final Connection underlying;
  private final VMConnectionController controller;

  public JRConnection(Connection underlying, VMConnectionController controller) {
    this.underlying = underlying;
    this.controller = controller;
    controller.onConnectionWrapped(this, underlying);
  }

  @Override
  public byte[] readPacket() throws IOException {
    return controller.connectionReadPacket(this, underlying.readPacket());
  }

  @Override
  public void writePacket(byte[] pkt) throws IOException {
    underlying.writePacket(controller.connectionWritePacket(this, pkt));
  }

  /**
   * The controller may keep the connection open.
   */
  @Override
  public void close() throws IOException {
    if (controller.connectionClosing(this)) {
      underlying.close();
    }
  }

  @Override
  public boolean isOpen() {
    return underlying.isOpen();
  }
}
