/*
 * Rewrites a class with Javassist so it implements JrLifecycle, calls FacesConfigReloader.reload
 * with itself and context before each execute, and gains a clearState method that replaces its
 * listeners field with a filtered copy.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LifecycleImplCBP extends JavassistClassBytecodeProcessor {

    public void process (ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source below use unqualified class names from these
        // packages.
        cp.importPackage("java.util.concurrent");
        cp.importPackage("com.sun.faces.config");
        cp.importPackage("org.zeroturnaround.javarebel");
        ctClass.addInterface(cp.get(JrLifecycle.class.getName()));
        // $0 is the instance being run; the cast works because the interface was added above.
        ctClass.getDeclaredMethod("execute").insertBefore("FacesConfigReloader.reload((" + JrLifecycle.class.getName() + ")$0, context);");
        // The target class needs a listeners field that accepts a CopyOnWriteArrayList, or
        // compiling this method fails.
        ctClass.addMethod(CtNewMethod.make("public void clearState() {  listeners = " + this.getClass().getName() + ".getClearedArrayList(listeners);}", ctClass));
    }

    // Returns a new list holding only the MyFaces CODI JSF listeners from the old one
    public static CopyOnWriteArrayList getClearedArrayList (List oldList) {
        CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        Object[] arr = oldList.toArray(new Object[oldList.size()]);
        int i = 0;
        while(i < arr.length){
            Object listener = arr[i];
            // A listener whose class lies under org.apache.myfaces.extensions.cdi.jsf is kept and
            // every other listener is dropped; a null entry throws here.
            if(listener.getClass().getName().startsWith("org.apache.myfaces.extensions.cdi.jsf")){
                list.add(listener);
            }
            i++;
        }
        return list;
    }
}
