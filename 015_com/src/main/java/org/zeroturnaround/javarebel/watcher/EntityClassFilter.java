/*
 * Accepts class files whose raw bytes contain the javax or jakarta persistence Entity descriptor,
 * a byte scan without parsing.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class EntityClassFilter implements ResourceByteFilter {

    public final static EntityClassFilter INSTANCE = new EntityClassFilter();

    final private static byte[] javaxSub = "Ljavax/persistence/Entity;".getBytes();
    final private static byte[] jakartaSub = "Ljakarta/persistence/Entity;".getBytes();

    @Override
    public boolean accept(String path, byte[] bytes) {
        // A match must start past offset 0; class files open with a magic number, so a descriptor
        // never starts there.
        return path.endsWith(".class") && (MiscUtil.indexOf(bytes, jakartaSub) > 0 || MiscUtil.indexOf(bytes, javaxSub) > 0);
    }
}
