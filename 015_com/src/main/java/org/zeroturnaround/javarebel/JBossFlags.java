/*
 * Holds one volatile static flag, which stays false until other code assigns it.
 */
package org.zeroturnaround.javarebel;

public class JBossFlags {
    public static volatile boolean isEjbReloadingEnabled;
}
