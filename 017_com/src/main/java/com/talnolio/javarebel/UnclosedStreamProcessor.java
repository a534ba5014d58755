/*
 * Javassist processor that instruments a stream class for leak tracking. Each constructor that
 * calls super() gets code appended that builds a message and registers the new object through
 * register on a class loaded by name, together with a fresh Throwable holding the creation stack.
 * close then reports handleClose after its body, and finalize reports handleFinalize before its
 * body. The class name chooses which first constructor parameter adds a path or address to the
 * message.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * UnclosedStreamProcessor adds leak detection in streams. Only the following streams
 * are taken into consideration:
 * 
 * <ul>
 * <li>FileInputStream,</li>
 * <li>FileOutputStream,</li>
 * <li>ZipFile,</li>
 * <li>SocketInputStream,</li>
 * <li>SocketOutputStream.</li>
 * </ul>
 * 
 */
public class UnclosedStreamProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    String className = ctClass.getName();
    
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int idx = 0; idx < constructors.length; idx++) {
      CtConstructor constructor = constructors[idx];
      
      // Constructors that delegate to this() are skipped, so each object is registered once, by
      // the super()-calling constructor at the end of its chain.
      if (constructor.callsSuper()) {
        String path = null;
        if (((fileInputStreamClass == null ? (fileInputStreamClass = classForName("java.io.FileInputStream")) : fileInputStreamClass).getName().equals(className)) || ((fileOutputStreamClass == null ? (fileOutputStreamClass = classForName("java.io.FileOutputStream")) : fileOutputStreamClass).getName().equals(className)))
        {
          // Only a constructor whose first parameter is a File adds the path. For a String-path
          // constructor, path stays null and the message is just, say, "FileInputStream not
          // closed, initialized from:".
          if (constructor.getParameterTypes().length > 0 && ((fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).getName().equals(constructor.getParameterTypes()[0].getName()))) {
            path = "\" (for file '\" + $1.getAbsolutePath() + \"')\"";
          }
        } else if ((zipFileClass == null ? (zipFileClass = classForName("java.util.zip.ZipFile")) : zipFileClass).getName().equals(className)) {
          if (constructor.getParameterTypes().length > 0 && ((fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).getName().equals(constructor.getParameterTypes()[0].getName()))) {
            path = "\" (for zip file '\" + $1.getAbsolutePath() + \"')\"";
          }
        } else if ("java.net.SocketInputStream".equals(className) || "java.net.SocketOutputStream".equals(className)) {
          // For socket streams the first parameter must be a PlainSocketImpl, whose address and
          // port fields are read into the message.
          if (constructor.getParameterTypes().length > 0 && "java.net.PlainSocketImpl".equals(constructor.getParameterTypes()[0].getName())) {
            path = "\" (for connection to '\" + $1.address + \":\" + $1.port + \"')\"";
          }
        }
        // insertAfter runs this only when the constructor returns normally, so an object whose
        // constructor throws is never registered. Example: FileInputStream(File) gives
        // "FileInputStream (for file '<absolute path>') not closed, initialized from:".
        constructor.insertAfter("{ " 
                             // Construct message for the stream (eg is it ZipFile or FileInputStream...).
                             + " String msg = \"" + ctClass.getSimpleName() + "\";" 
                             // Add a file name, if necessary.
                             + (path == null ? "" : ("msg += " + path + ";")) 
                             // Add some stuff to the message.
                             + "  msg += \" not closed, initialized from:\";"
                             + "  "
                             // Register the stream.
                             + (resourceLeakClass == null ? (resourceLeakClass = classForName("com.talnolio.javarebel.oL")) : resourceLeakClass).getName() + ".register(this, msg, new Throwable());"
                             + "}");
      }
    }
    
    // getDeclaredMethod throws NotFoundException out of process if the class does not itself
    // declare close, and likewise for finalize below.
    CtMethod close = ctClass.getDeclaredMethod("close");
    // Without asFinally, the handleClose call runs only when close returns normally, not when it
    // throws.
    close.insertAfter("{  "
                      // Report that the stream was closed.
                      + (resourceLeakClass == null ? (resourceLeakClass = classForName("com.talnolio.javarebel.oL")) : resourceLeakClass).getName() + ".handleClose(this);"
                      + "}");
    
    CtMethod finalize = ctClass.getDeclaredMethod("finalize");
    finalize.insertBefore("{  "
                          // Report that the stream is being finalized.
                          + (resourceLeakClass == null ? (resourceLeakClass = classForName("com.talnolio.javarebel.oL")) : resourceLeakClass).getName() + ".handleFinalize(this);"
                          + "}");
  }
  static Class fileInputStreamClass;
  static Class fileOutputStreamClass;
  static Class fileClass;
  static Class zipFileClass;
  static Class resourceLeakClass;
  static Class classForName(String s){
    try{
      try{
        return Class.forName(s);}
      catch(ClassNotFoundException e){
        throw new NoClassDefFoundError().initCause(e);}}
    catch(Throwable t){
      throw sneakyThrow(t);}}
  @SuppressWarnings("unchecked")
  private static <T extends Throwable>RuntimeException sneakyThrow
  (final Throwable t)throws T{
    throw (T)t;}}
