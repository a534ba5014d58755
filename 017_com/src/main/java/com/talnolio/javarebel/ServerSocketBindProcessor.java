/*
 * Rewrites the bytecode of a server socket class so that its bind, kill, localAddress and accept
 * methods run through the static hooks in ServerSocketHooks, but only if DaemonClient.isActive()
 * is true when the class is processed. Bind has its address argument replaced before the body
 * runs. Any Exception it throws goes through doCatchException, and ServerSocketTransformer then
 * adds its own instrumentation to bind. Kill calls onClose first, and localAddress and accept have
 * their return values replaced by the hook's result.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Javassist processor that rewrites a server socket class so bind, kill, localAddress and accept
 * call the hooks in ServerSocketHooks. Nothing is changed unless DaemonClient reports active.
 */
public class ServerSocketBindProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Class objects cached on first use by the ternaries in process; only their names are used, to
   * build the inserted source text.
   */
  static Class socketAddressClass;
  static Class hooksClass;
  static Class exceptionClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {

    if (DaemonClient.isActive()) {

      CtClass socketAddress = cp.get((socketAddressClass == null ? (socketAddressClass = classForName("java.net.SocketAddress")) : socketAddressClass).getName());
      CtClass intCtClass = cp.get(int.class.getName());

      // Looks up the exact bind(SocketAddress, int) signature; Javassist's getDeclaredMethod
      // throws NotFoundException if the class does not declare it, which aborts processing.
      CtMethod bind = ct.getDeclaredMethod("bind", new CtClass[] {socketAddress, intCtClass});


      // In the inserted source, $0 is the socket instance, $1 the address and $2 the backlog;
      // assigning $1 makes the original body bind to whatever address the hook returns.
      bind.insertBefore(
        "$1 = " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.ServerSocketHooks")) : hooksClass).getName() + ".transformServerSocketBindAddress($0, $1, $2);"
      );

      CtClass exceptionClass = cp.get((ServerSocketBindProcessor.exceptionClass == null ? (ServerSocketBindProcessor.exceptionClass = classForName("java.lang.Exception")) : ServerSocketBindProcessor.exceptionClass).getName());

      // The catch covers the whole bind body; the hook clears this socket's mapping and returns
      // the same exception, which the inserted code rethrows.
      bind.addCatch(
        "throw " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.ServerSocketHooks")) : hooksClass).getName() + ".doCatchException($0, $1, $2, $e);"
      , exceptionClass, "$e");

      ServerSocketTransformer.instrumentWithArgs(bind, true);
      ServerSocketTransformer.instrumentBasic(bind);

      // closing
      CtMethod kill = ct.getDeclaredMethod("kill");
      kill.insertBefore(
        (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.ServerSocketHooks")) : hooksClass).getName() + ".onClose($0);"
      );

      CtMethod getLocalAddr = ct.getDeclaredMethod("localAddress");
      // $_ is the value the original method is about to return; the inserted return replaces it
      // with the original source address when the socket has a binding.
      getLocalAddr.insertAfter(
        "return " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.ServerSocketHooks")) : hooksClass).getName() + ".onGetLocalAddress($0,$_);"
      );

      CtMethod accept = ct.getDeclaredMethod("accept");
      accept.insertAfter(
        "return " + (hooksClass == null ? (hooksClass = classForName("com.talnolio.javarebel.ServerSocketHooks")) : hooksClass).getName() + ".onAcceptChannel($0,$_);"
      );

    }

  }

  /**
   * Turns a missing class into NoClassDefFoundError, with the original exception as its cause, so
   * the inline lookups in process need no checked-exception handling.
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
