/*
 * Adds to the generic find-class processing of an EJB class loader. The loader unregisters itself
 * at the start of done. When the class declares addTransformer, it also becomes a
 * ClassBytecodeProcessor that registers itself from every constructor. The added process method
 * runs the preprocessor and the loader's own transformers over bytecode this loader defines. A
 * thread-local __monitor is set around each defineClass call in findClass, and process leaves
 * bytecode unchanged while it is set.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class EJBClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The generic find-class instrumentation is applied first, and the additions below build on
    // the resulting class.
    super.process(pool, classLoader, ctClass);
    
    CtMethod m = ctClass.getDeclaredMethod("done");

    StringBuffer sb = new StringBuffer();
    sb.append("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().unregisterClassLoader($0);");
    
    // Unregistration is inserted before the original body of done, so it happens before the
    // loader's own cleanup.
    m.insertBefore(sb.toString());
    
    processInstrumentation(pool, ctClass);
  }

  private void processInstrumentation(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    try {
      // This probe only checks that the method exists. Without it, the loader keeps the unregister
      // hook but gets no processor support.
      cc.getDeclaredMethod("addTransformer");
    }
    catch (NotFoundException e) {
      /* no transformer support in this class loader */
      return;
    }
    
    cc.addInterface(pool.get((classBytecodeProcessorClass == null ? classBytecodeProcessorClass = lookupClass("org.zeroturnaround.javarebel.ClassBytecodeProcessor") : classBytecodeProcessorClass).getName())); 

    CtConstructor[] cons = cc.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      // Inserted after each constructor's body, so registration happens only once the loader is
      // fully constructed. The loader is passed through WeakUtil.weakCBP before registration.
      cons[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor(" + (weakUtilClass == null ? weakUtilClass = lookupClass("org.zeroturnaround.javarebel.integration.util.WeakUtil") : weakUtilClass).getName() + ".weakCBP($0), true);");
    }

    // The field is initialised per instance with a new ThreadLocal, so each loader and thread has
    // its own flag.
    CtField monitorField = new CtField(pool.get((threadLocalClass == null ? threadLocalClass = lookupClass("java.lang.ThreadLocal") : threadLocalClass).getName()), "__monitor", cc);
    cc.addField(monitorField, new StringBuffer().append("new ").append((threadLocalClass == null ? threadLocalClass = lookupClass("java.lang.ThreadLocal") : threadLocalClass).getName()).append("()").toString());
    
    CtMethod findClassMethod = cc.getDeclaredMethod("findClass");
    
    // The replacement below has no finally, so a defineClass call that throws leaves the flag set.
    // Clearing it on entry to findClass resets such stale state.
    findClassMethod.insertBefore("{" +
        "  __monitor.set(null);" +
        "}");
    
    findClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Every call named defineClass inside findClass is wrapped, whatever its owner or
        // signature.
        if ("defineClass".equals(mc.getMethodName())) {
          mc.replace(
              "__monitor.set($0);" + 
              "    $_ = $proceed($$);" + 
              "  __monitor.set(null);"
          );
        }
      }
    });
    
    // The cast type comes from addTransformer's first parameter, so the generated code matches
    // whatever transformer type this loader declares.
    String transformerType = cc.getDeclaredMethod("addTransformer").getParameterTypes()[0].getName();

    pool.importPackage("com.sun.appserv.server.util");
    pool.importPackage("java.util");
    pool.importPackage("java.lang.instrument");
    
    // Bytecode from other loaders, or bytecode defined while __monitor is set, is returned
    // untouched. Otherwise, for example, two transformers run in order: a null result keeps the
    // previous bytes, and a non-null result replaces them. Iterating a clone of transformers means
    // changes to that list during the loop do not affect it. IllegalClassFormatException is
    // rethrown as ClassNotFoundException.
    cc.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
        "  if ($0 != cl || __monitor.get() != null) {" +
        "    return bytecode;" +
        "  }" +                                               
        "  if (PreprocessorUtil.isPreprocessorEnabled()) { " +
        "    bytecode = PreprocessorUtil.processClass(classname, bytecode); " +
        "  } " +                                      
        "  try { " +                                                   
        "    ArrayList xformers = (ArrayList) transformers.clone(); " +
        "    for (Iterator i = xformers.iterator(); i.hasNext(); ) { " +
        "      " + transformerType + " transformer = (" + transformerType + ") i.next(); " +
        "      byte[] transformedBytes = transformer.transform(this, classname, null, null, bytecode); " +
        "      if (transformedBytes != null) { " +                                                       
        "        bytecode = transformedBytes; " +                                                        
        "      } " +                                  
        "    } " +                                      
        "  } catch (IllegalClassFormatException icfEx) { " +                     
        "    throw new ClassNotFoundException(icfEx.toString(), icfEx); " +
        "  } " +                                          
        "  return bytecode; " +                                    
        "}",        
        cc
    ));
  }

  static Class classBytecodeProcessorClass;
  static Class weakUtilClass;
  static Class threadLocalClass;
  
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, keeping the original exception as
   * its cause.
   */
  static Class lookupClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
