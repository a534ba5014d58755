/*
 * Holds one flag that is true only on an IBM JVM.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.JvmInfo;

class NativeSupport {

    static final boolean NATIVE_AVAILABLE = JvmInfo.isIbmJvm();

    private NativeSupport() {
    }
}
