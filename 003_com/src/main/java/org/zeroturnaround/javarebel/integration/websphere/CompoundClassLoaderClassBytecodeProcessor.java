/*
 * Instruments a compound class loader so the integration can supply reloadable classes and
 * replaced resources. Every constructor registers its instance together with a resource source
 * built on it. findClass checks already-loaded classes, then reloadable ones, before its own
 * lookup. HashSet.contains results inside getResource and getResourceAsStream are forced to false.
 * findResource, findResources and localGetResourceAsStream return the integration's result for
 * replaced resources. Only findClass must exist; the other methods are skipped when not declared.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor
{
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        CtConstructor[] ctors = ctClass.getConstructors();
        for (int i = 0; i < ctors.length; i++) {
            // Inserting after the body means registration happens once the constructor has
            // finished, with $0 fully built.
            ctors[i].insertAfter(
              "org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
              "  .registerClassLoader($0, " +
              "    new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));");
        }
        // Unlike the later lookups, a missing findClass(String, boolean) is not caught, and the
        // NotFoundException ends process.
        CtMethod findClass = ctClass.getMethod("findClass",
            "(Ljava/lang/String;Z)Ljava/lang/Class;");
        // Both checks run while holding the loader's own lock. If both return null, control falls
        // through to the original body, so classes the integration does not handle load as before.
        findClass.insertBefore(
              "{   synchronized ($0) {      Class result = " +
              "       findLoadedClass($1);" +
              "      if (result != null)" +
              "        return result;" +
              "      result = " +
              "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
              "          .findReloadableClass($0, $1);" +
              "      if (result != null)" +
              "        return result;" +
              "    }}");

        try {
        CtMethod method = ctClass.getDeclaredMethod("getResource");
        method.instrument(new ExprEditor() {
          
          public void edit(MethodCall call) throws CannotCompileException {
            // Every HashSet.contains call in getResource is treated as false, so any name held in
            // such a set no longer changes the method's path.
            if (call.getClassName().equals("java.util.HashSet") &&
                call.getMethodName().equals("contains")) {
              call.replace("{ $_ = false; }");
              
            }
          }
        });

        } catch (NotFoundException ignored) {}
         try {
        CtMethod method2 = ctClass.getDeclaredMethod("getResourceAsStream");
        method2.instrument(new ExprEditor() {
          
          public void edit(MethodCall call) throws CannotCompileException {
            if (call.getClassName().equals("java.util.HashSet") &&
                call.getMethodName().equals("contains")) {
              
              call.replace("{ $_ = false; }");
            }
          }
        });

        } catch (NotFoundException ignored) {}
        

        try {
          // The overload taking a single String is selected; stringClass caches that Class after
          // its first lookup.
          CtMethod method3 = 
          ctClass.getDeclaredMethod("findResource", 
                cp.get(new String[] { ((CompoundClassLoaderClassBytecodeProcessor.stringClass != null) ? CompoundClassLoaderClassBytecodeProcessor.stringClass : (CompoundClassLoaderClassBytecodeProcessor.stringClass = classForName("java.lang.String")))
                    .getName() }));
        // For a replaced resource, the integration's URL is returned and the original body is
        // skipped; otherwise the original lookup proceeds.
        method3.insertBefore("{     org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1))    return integration.findResource($0, $1);    }");
        }
        catch (NotFoundException ignored2) {
        }

        try {
          CtMethod method4 = ctClass.getDeclaredMethod("findResources", cp.get(new String[] { ((CompoundClassLoaderClassBytecodeProcessor.stringClass != null) ? CompoundClassLoaderClassBytecodeProcessor.stringClass : (CompoundClassLoaderClassBytecodeProcessor.stringClass = classForName("java.lang.String"))).getName() }));
          // This works the same way as findResource, but returns the integration's enumeration of
          // resources.
          method4.insertBefore("{    org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1))    return integration.findResources($0, $1);    }");
        }
        catch (NotFoundException ignored3) {
        }
      
          try {
            CtMethod method5 = ctClass.getDeclaredMethod("localGetResourceAsStream");
            // For a replaced resource, the stream is opened from the integration's URL. A null URL
            // or an IOException yields null rather than falling back to the original body.
            method5.insertBefore("{   org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1)) {    java.net.URL url = integration.findResource($0, $1);    try {      return url != null ? url.openStream() : null;    } catch (java.io.IOException e) {      return null;    }  }}");
          }  catch (NotFoundException ignored4) {}
    }
    static Class stringClass;
    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError, with the original exception as its
     * cause.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
      }
    }
}
