package com.talnolio.javarebel;

/**
 * Passing checkCase false skips DirectorySource2's canonical-path case comparison.
 */
public interface FileExistence extends VirtualSource2 {
    /**
     * Checks whether the specified path exists in the source.
     */
    public boolean fileExists(String path, boolean checkCase);
}
