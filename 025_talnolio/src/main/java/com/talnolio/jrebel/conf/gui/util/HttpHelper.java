package com.talnolio.jrebel.conf.gui.util;

import com.talnolio.jrebel.conf.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network checks of the wizard.
 */
public class HttpHelper {

  /**
   * Whether the registration server (the host and port set by rebel.myjrebel.host and
   * rebel.myjrebel.port, port 443 by default) takes connections; false when no host is set.
   */
  public boolean pingRegistrationServer() {
    String host = System.getProperty(Constants.JVM_ARG_MYJREBEL_HOSTNAME);
    if (host == null) {
      return false;
    }
    int port = Integer.parseInt(System.getProperty(Constants.JVM_ARG_MYJREBEL_PORT, "443"));
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), 5000);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      try {
        socket.close();
      } catch (IOException ignored) {
        // nothing to do
      }
    }
  }
}
