package com.talnolio.javarebel;

/**
 * Listens for file changes.
 * <p/>
 * To register/unregister a listener use {@link FileWatcher#watch} and {@link FileWatcher#unwatch}.
 *
 */
public interface FileChangeListener
{

    /**
     * Invoked when file is created in a watched directory.
     *
     * @param dir  the name of a watched directory (path)
     * @param name the name of newly created file or directory (path relative to <code>dir</code>)
     */
    void fileCreated(String dir, String name);

    /**
     * Invoked when file is deleted in a watched directory.
     *
     * @param dir  the name of a watched directory (path)
     * @param name the name of deleted file or directory (path relative to <code>dir</code>)
     */
    void fileDeleted(String dir, String name);

    /**
     * Invoked when file is modified in a watched directory.
     *
     * @param dir  the name of a watched directory (path)
     * @param name the name of modified file or directory (path relative to <code>dir</code>)
     */
    void fileModified(String dir, String name);

    /**
     * Invoked when file is renamed in a watched directory.
     *
     * @param dir     the name of a watched directory (path)
     * @param oldName the previous name of renamed file or directory (path relative to <code>dir</code>)
     * @param newName the new name of renamed file or directory (path relative to <code>dir</code>)
     */
    void fileRenamed(String dir, String oldName, String newName);
}
