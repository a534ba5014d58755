/*
 * Javassist processor that rewrites a server socket class, but only while DaemonClient reports
 * active. bind gets its address replaced by a hook result before the body runs, its Exception
 * handler is routed through a hook, and two expression-level instrumentations are applied. close
 * gets a hook call first, and getLocalPort, getInetAddress and accept pass their result through a
 * hook that can replace it. The SocketAddress and hook classes are resolved by name on first use
 * and cached in the static fields.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rewrites a server socket class so that bind, close, getLocalPort, getInetAddress and accept pass
 * through static hooks on the class named by the "com.talnolio.javarebel.ServerSocketHooks" lookup.
 */
public class ServerSocketTransformer extends JavassistClassBytecodeProcessor {

  static Class socketAddressClass;
  static Class transformerClass;

  /**
   * {@inheritDoc}
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // When inactive, the class is left untouched, so the hooks take effect only if the daemon
    // client is active when this class is processed.
    if (DaemonClient.isActive()) {
      CtClass socketAddress = pool.get((socketAddressClass == null ? (socketAddressClass = loadClass("java.net.SocketAddress")) : socketAddressClass).getName());
      CtClass intType = pool.get(int.class.getName());

      // Javassist needs the exact parameter types to select bind(SocketAddress, int).
      CtMethod bind = cc.getDeclaredMethod("bind", new CtClass[] {socketAddress, intType});

      // $0 is this, $1 the address and $2 the int; the hook's return value overwrites $1 before
      // the original body runs.
      bind.insertBefore(new StringBuffer().append("$1 = ").append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".transformServerSocketBindAddress($0, $1, $2);").toString());
      
      CtClass exception = pool.get("java.lang.Exception");
      // The catch covers the whole bind body; the hook receives the arguments plus the caught $e,
      // and what it returns is thrown in its place.
      bind.addCatch(new StringBuffer().append("throw ").append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".doCatchException($0, $1, $2, $e);").toString(), exception, "$e");

      // false selects the "$1, $2" argument list for SocketInstrumentor.
      instrumentWithArgs(bind, false);

      instrumentBasic(bind);


      cc.getDeclaredMethod("close").insertBefore(new StringBuffer().append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".onClose($0);").toString());

      // insertAfter with return $_ lets the hook see the computed result $_ and return a
      // replacement.
      cc.getDeclaredMethod("getLocalPort").insertAfter(new StringBuffer().append("return ").append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".onGetLocalPort($0,$_);").toString());

      cc.getDeclaredMethod("getInetAddress").insertAfter(new StringBuffer().append("return ").append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".onGetLocalInetAddress($0,$_);").toString());
      
      cc.getDeclaredMethod("accept").insertAfter(new StringBuffer().append("return ").append((transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ServerSocketHooks")) : transformerClass).getName()).append(".onAcceptSocket($0,$_);").toString());
    }
  }




  /**
   *  Instruments the method with the argument list chosen by the flag.
   */
  static void instrumentWithArgs(CtMethod bind, boolean doEpilog) throws CannotCompileException{
    // doEpilog true gives "$2, $3"; false gives "$1, $2".
    String args = doEpilog ? "$2, $3" : "$1, $2";
    bind.instrument(new SocketInstrumentor(args));
  }

  /**
   *  Method Instrumentor for method Bind()
   */
  static void instrumentBasic(CtMethod bind) throws CannotCompileException {
   bind.instrument(new ServerSocketInstrumentor());
  }

  static Class loadClass(String name) {
    try {
      try {
        // Same by-name lookup as the field initializers use, with a missing class rethrown
        // unchecked as NoClassDefFoundError.
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends java.lang.Throwable>RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
