/*
 * Narrows a directory watch to one file: FileWatcher builds it with the file's name, or with null
 * for a directory. An event reaches the delegate only if fileName is null or equals the reported
 * name. Names are relative to the watched directory and compared exactly, so "a.txt" matches
 * "a.txt" but not "sub/a.txt".
 */
package com.talnolio.javarebel;

class FilteredListener implements FileChangeListener
{
    private final FileChangeListener delegate;
    private final String fileName;

    public FilteredListener(FileChangeListener delegate, String fileName)
    {
        this.delegate = delegate;
        this.fileName = fileName;
    }

    public void fileCreated(String dir, String name)
    {
        if (fileName == null || fileName.equals(name))
        {
            FileChangeListener listener = getDelegate();
            if (listener != null)
                listener.fileCreated(dir, name);
        }
    }

    public void fileDeleted(String dir, String name)
    {
        if (fileName == null || fileName.equals(name))
        {
            FileChangeListener listener = getDelegate();
            if (listener != null)
                listener.fileDeleted(dir, name);
        }
    }

    public void fileModified(String dir, String name)
    {
        if (fileName == null || fileName.equals(name))
        {
            FileChangeListener listener = getDelegate();
            if (listener != null)
                listener.fileModified(dir, name);
        }
    }

    public void fileRenamed(String dir, String oldName, String newName)
    {
        // A rename passes if either side matches: with fileName "a.txt", both "tmp" to "a.txt" and
        // "a.txt" to "tmp" reach the delegate.
        if (fileName == null || (fileName.equals(oldName) || fileName.equals(newName)))
        {
            FileChangeListener listener = getDelegate();
            if (listener != null)
                listener.fileRenamed(dir, oldName, newName);
        }
    }

    private FileChangeListener getDelegate()
    {
        return delegate;
    }
}
