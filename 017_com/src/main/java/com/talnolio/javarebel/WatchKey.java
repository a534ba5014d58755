/*
 * Map key for FileWatchEntry's watches: two keys are equal when their Files are equal and their
 * recursive flags match.
 */
package com.talnolio.javarebel;

import java.io.File;

class WatchKey
{
    private File file;

    private boolean recursive;

    public WatchKey(File file, boolean recursive)
    {
        this.file = file;
        this.recursive = recursive;
    }

    public int hashCode()
    {
        // Uses Boolean's hash values: a recursive key adds 31*1231 = 38161 to the file hash, a
        // non-recursive one 31*1237 = 38347.
        return file.hashCode() + 31 * (recursive ? 1231 : 1237);
    }

    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if (obj instanceof WatchKey)
        {
            WatchKey key = (WatchKey) obj;
            return file.equals(key.file) && recursive == key.recursive;
        }

        return false;
    }
}
