/*
 * Rewrites an I/O class so instances register with ResourceLeakRegistry when constructed and
 * deregister when closed. Each constructor that calls super gets code appended that, once startup
 * is done, builds a message from the simple class name plus any file, zip or socket detail and
 * registers the instance with a new Throwable as trace. The close method gets code appended that
 * calls handleClose.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnclosedResourceProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader tccl, CtClass ctClass) throws Exception {
    String name = ctClass.getName();
    for (CtConstructor ctCtor : ctClass.getDeclaredConstructors()) {
      boolean fdRef = false;
      // Constructors delegating to this(...) are skipped, so each instance is registered once, by
      // the constructor that calls super.
      if (ctCtor.callsSuper()) {
        String msg = null;
        if (isFileStream(name, ctCtor)) {
          // These are Javassist source fragments where $1 is the first constructor parameter; a
          // File /tmp/a.txt gives the message FileInputStream (for file '/tmp/a.txt') not closed,
          // initialized from:.
          msg = "\" (for file '\" + $1.getAbsolutePath() + \"')\"";
        } else if (isZipFile(name, ctCtor)) {
          msg = "\" (for zip file '\" + $1.getAbsolutePath() + \"')\"";
        } else if (isSocketStream(name, ctCtor)) {
          msg = "\" (for connection to '\" + $1.address + \":\" + $1.port + \"')\"";
          // Socket streams also pass the impl's file descriptor, so a collected record is reported
          // only while that descriptor is still valid.
          fdRef = true;
        }
        String fileDescriptor = fdRef ? "impl.getFileDescriptor(), " : "";

        ctCtor.insertAfter("{"
            + "  if (" + InternalFactory.getInstance().getPluginIntegration().startupDoneCheck() + ") {" + 
            "    String msg = \"" + ctClass.getSimpleName() + "\";"
            + (msg == null ? "" : "msg += " + msg + ";") + 
            "    msg += \" not closed, initialized from:\";"
            + "    " + ResourceLeakRegistry.class.getName() + ".register(this, " + fileDescriptor + " msg, new Throwable());" 
            + "  }"
            + "}");
      }
    }
    // The class must declare close itself, or getDeclaredMethod throws NotFoundException and
    // processing fails.
    ctClass.getDeclaredMethod("close")
        .insertAfter("{"
            + "  if (" + InternalFactory.getInstance().getPluginIntegration().startupDoneCheck() + ") {" + 
            "    " + ResourceLeakRegistry.class.getName() + ".handleClose(this);" 
            + "  }" + 
            "}");
  }

  /**
   * Only constructors whose first parameter is a File match; others still register, with just the
   * class name in the message.
   */
  private static boolean isFileStream(String name, CtConstructor c) throws NotFoundException {
    return (FileInputStream.class.getName().equals(name) || FileOutputStream.class.getName().equals(name))
        && c.getParameterTypes().length > 0 && File.class.getName().equals(c.getParameterTypes()[0].getName());
  }

  private static boolean isZipFile(String name, CtConstructor c) throws NotFoundException {
    return ZipFile.class.getName().equals(name) && c.getParameterTypes().length > 0
        && File.class.getName().equals(c.getParameterTypes()[0].getName());
  }

  /**
   * Matches socket streams built from a PlainSocketImpl or AbstractPlainSocketImpl, whose address
   * and port fields the message reads.
   */
  private static boolean isSocketStream(String name, CtConstructor c) throws NotFoundException {
    return ("java.net.SocketInputStream".equals(name) || "java.net.SocketOutputStream".equals(name)) && c.getParameterTypes().length > 0
        && ("java.net.PlainSocketImpl".equals(c.getParameterTypes()[0].getName()) || "java.net.AbstractPlainSocketImpl".equals(c
            .getParameterTypes()[0].getName()));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader loader) {
    return CachingPolicy.NEVER;
  }
}
