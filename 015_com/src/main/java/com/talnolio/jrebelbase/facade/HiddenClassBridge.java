/*
 * Connects hidden-class definition to the reload machinery. transform decides whether a hidden
 * class's bytes are only recorded or also dumped and instrumented. register links a hidden class
 * to another class only when the key is known to ClassInfos. isHiddenClass treats lambda classes
 * as not hidden.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassDumper;
import com.talnolio.javarebel.DumpStage;
import com.talnolio.javarebel.ClassExclusions;
import com.talnolio.javarebel.HiddenClasses;
import com.talnolio.javarebel.ClassCaches;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.ClassBytes;
import com.talnolio.jrebelbase.VmAccess;

import org.zeroturnaround.javarebel.StopWatch;

public class HiddenClassBridge {

    public static boolean isHiddenClass(Class<?> clazz) {
        return VmAccess.isHidden(clazz) && !LambdaFacade.isLambdaClass(clazz);
    }

    public static byte[] transform(ClassLoader loader, String className, byte[] data, int offset, int length,
            Class<?> hostClass) {
        // Copies out the slice when the array length differs from length, so later steps see
        // exactly the class bytes. For example, 100 bytes with offset 10 and length 50 become a
        // new 50-byte array holding bytes 10 to 59. When the lengths match, offset is not used.
        if (data.length != length) {
            byte[] patchedData = new byte[length];
            System.arraycopy(data, offset, patchedData, 0, length);
            data = patchedData;
        }

        // excluded and generated classes are only recorded, not instrumented
        if (ClassExclusions.isExcluded(hostClass.getName().replace('.', '/'))
                || className.contains("$$C$")
                || className.contains("$$FA$")) {
            ClassDumper.getInstance().dump(className + "_is_hidden", data, DumpStage.ORIGINAL, loader);
            HiddenClasses.storeOriginal(hostClass, data);
        } else {
            // Injected-invoker classes are neither dumped nor instrumented, and null is stored as
            // their original bytes.
            if (className.contains("$$InjectedInvoker")) {
                HiddenClasses.storeOriginal(hostClass, null);
            } else {
                ClassDumper.getInstance().dump(className + "_is_hidden", data, DumpStage.ORIGINAL, loader);
                data = HiddenClasses.instrument(loader, className, data, hostClass);
                // The instrumented dump is named from the class name read out of the new bytes,
                // not from className.
                ClassDumper.getInstance().dump(
                        ClassBytes.getDotClassName(null, data, 0, data.length) + "_is_hidden",
                        data, DumpStage.INSTRUMENTED, loader);
            }
        }
        return data;
    }

    public static void register(Class<?> key, Class<?> value, boolean reset) {
        // When the key has no ClassInfo, nothing is registered; only the cache reset runs, and
        // only if reset is requested and value is non-null. A null value skips everything. The
        // registration path is timed through PerfTimer.
        if (com.talnolio.reload.ClassInfos.findInfo(key) == null || value == null) {
            if (value != null && reset) {
                ClassCaches.reset(value);
            }
            return;
        }
        StopWatch watch = PerfTimer.start("hiddenClass#register");
        try {
            HiddenClasses.register(key, value);
            if (reset) {
                ClassCaches.reset(value);
            }
        } finally {
            watch.stop();
        }
    }
}
