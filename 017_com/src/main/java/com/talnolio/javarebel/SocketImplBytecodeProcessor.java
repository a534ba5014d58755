/*
 * Instruments a class with bind(SocketAddress), connect(SocketAddress), kill, localAddress and
 * remoteAddress when DaemonClient is active. Each method is routed through the same tj methods
 * that SocketBytecodeProcessor uses. Every lookup uses getDeclaredMethod, so the class must
 * declare each method itself, and a missing one throws and aborts processing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SocketImplBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Class objects cached on first use; only their names are used, to build the inserted source
   * text.
   */
  static Class socketAddressClass;
  static Class hooksClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {

    if (DaemonClient.isActive()) {

      CtClass socketAddress = cp.get((socketAddressClass == null ? (socketAddressClass = classForName("java.net.SocketAddress")) : socketAddressClass).getName());
      // Targets the single-argument bind(SocketAddress), unlike the two-argument bind that
      // ServerSocketBindProcessor rewrites.
      CtMethod bind = ct.getDeclaredMethod("bind", new CtClass[] {socketAddress});
      bind.insertBefore(
              "$1 = " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.tj")) : hooksClass).getName() + ".transformSocketBindAddress($0, $1);"
      );

      CtMethod connect = ct.getDeclaredMethod("connect", new CtClass[] {socketAddress});
      connect.insertBefore(
              "$1 = " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.tj")) : hooksClass).getName() + ".transformSocketConnectAddress($0, $1);"
      );

      // closing
      CtMethod kill = ct.getDeclaredMethod("kill");
      // Kill gets the same onClose call that close gets in SocketBytecodeProcessor, placed before
      // the original body.
      kill.insertBefore(
        (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.tj")) : hooksClass).getName() + ".onClose($0);"
      );


      // localAddress and remoteAddress go through onGetLocalSocketAddress and
      // onGetRemoteSocketAddress, the same hooks SocketBytecodeProcessor uses for
      // getLocalSocketAddress and getRemoteSocketAddress.
      CtMethod getLocalSocketAddress = ct.getDeclaredMethod("localAddress");
      getLocalSocketAddress.insertAfter(
              "return " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.tj")) : hooksClass).getName() + ".onGetLocalSocketAddress($0,$_);"
      );

      CtMethod getRemoteSocketAddress = ct.getDeclaredMethod("remoteAddress");
      getRemoteSocketAddress.insertAfter(
              "return " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.tj")) : hooksClass).getName() + ".onGetRemoteSocketAddress($0,$_);"
      );

    }

  }

  /**
   * Turns a missing class into NoClassDefFoundError, with the original exception as its cause, so
   * process needs no checked-exception handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError eCopy = new NoClassDefFoundError();
      eCopy.initCause(e);
      throw eCopy;
    }
  }
}
