/*
 * Prepares hidden class bytes before definition and links the defined class afterwards. transform
 * picks one of three paths from the host class and the class name. Classes with a Java boot host,
 * or with certain name markers, are dumped and registered with their original bytes, and injected
 * invokers are registered without bytes. All other classes are dumped, rewritten by
 * HiddenClassTransformer and dumped again. register then records the original and new class
 * together when the original has a reload module, and initializes new versions.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.BootstrapFilter;
import com.talnolio.javarebel.ClassDumper;
import com.talnolio.javarebel.ClassStage;
import com.talnolio.javarebel.ClassTransformHooks;
import com.talnolio.javarebel.HiddenClassTransformer;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.VmAccess;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Handles transformation and registration of hidden classes.
 */
public class HiddenClassHandler {
    
    /**
     * Lambda classes are hidden too, but they are excluded here.
     */
    public static boolean isHiddenClass(Class<?> clazz) {
        return VmAccess.isHidden(clazz) && !LambdaFacade.isLambdaClass(clazz);
    }

    public static byte[] transform(ClassLoader loader, String name, byte[] td, int offset, int len, Class<?> hostClass) {
        byte[] classBytes = td;
        // Copies only when the array length differs from len: len 100 in a 150-byte array at
        // offset 10 copies bytes 10 to 109.
        if (td.length != len) {
            classBytes = new byte[len];
            System.arraycopy(td, offset, classBytes, 0, len);
        }
        
        if (BootstrapFilter.isJavaBootClass(hostClass.getName().replace('.', '/'))
                || name.contains("$$C$")
                || name.contains("$$FA$")) {
            // these classes are only dumped and registered with their bytes, not transformed
            ClassDumper.getInstance().dumpClass(name + "_is_hidden", classBytes, ClassStage.ORIGINAL, loader);
            HiddenClassTransformer.beginRegistration(hostClass, classBytes);
            return classBytes;
        }
        if (name.contains("$$InjectedInvoker")) {
            // injected invokers are registered without bytes and left untransformed
            HiddenClassTransformer.beginRegistration(hostClass, null);
            return classBytes;
        }
        ClassDumper.getInstance().dumpClass(name + "_is_hidden", classBytes, ClassStage.ORIGINAL, loader);
        byte[] newData = HiddenClassTransformer.transform(loader, name, classBytes, hostClass);
        // The instrumented dump is named from the class name read out of newData, not from the
        // name argument.
        ClassDumper.getInstance().dumpClass(ClassTransformHooks.getDotClassName(null, newData, 0, newData.length) + "_is_hidden", newData, ClassStage.INSTRUMENTED, loader);
        return newData;
    }

    public static void register(Class<?> origCl, Class<?> newCl, boolean isNewVersion) {
        // Without a module, or with a null newCl, nothing is registered, but a non-null new
        // version is still initialized.
        if (com.talnolio.reload.ReloadSupport.getModule(origCl) != null && newCl != null) {
            StopWatch sw = PerfTimer.start("hiddenClass#register");
            try {
                HiddenClassTransformer.registerHiddenClass(origCl, newCl);
                if (isNewVersion) {
                    UnsafeHelper.ensureInitialized(newCl);
                }
            } finally {
                sw.stop();
            }
        } else if (newCl != null && isNewVersion) {
            UnsafeHelper.ensureInitialized(newCl);
        }
    }

}
