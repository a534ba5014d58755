/*
 * Names the three storage modes for cached class bytes, each with the extension used in cache file
 * names, and maps extensions back to modes.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DefaultHashMap;

import java.util.Map;

public enum StorageMode {

    SYSTEM(".s"),
    UPDATABLE(".u"),
    UPDATABLE2(".u2")
    ;

    final String extension;
    private static final Map<String, StorageMode> map = new DefaultHashMap<String, StorageMode>();

    static {
        // Enum constants exist before this block runs, so every extension gets mapped.
        StorageMode[] modes = StorageMode.values();
        for (StorageMode mode : modes) {
            map.put(mode.extension, mode);
        }
    }

    /**
     * select(false, any) gives SYSTEM; with instrumentation, true gives UPDATABLE and false gives
     * UPDATABLE2.
     */
    public static StorageMode select(boolean needInstrumentation, boolean needUpdatable) {
        if (!needInstrumentation) {
            return SYSTEM;
        }
        return needUpdatable ? UPDATABLE : UPDATABLE2;
    }

    private StorageMode(String extension) {
        this.extension = extension;
    }

    String getExtension() {
        return extension;
    }

    static StorageMode fromExtension(String extension) {
        return map.get(extension);
    }

}
