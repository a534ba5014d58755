package com.talnolio.javarebel;

import java.io.File;

/**
 * Registers file change listeners.
 * <p/>
 * To be notified if a file or directory is modified on the hard disk you can register a {@link FileChangeListener} listener.
 * You will be notified if a file is created, modified, deleted or renamed inside the given File or Directory object.
 * You may also choose to listen to changes in a single file by providing a <code>File</code> object of the file.
 * <p/>
 * To unregister a file listener you must hold on to the returned {@link WatchHandle} and pass it to {@link FileWatcher#unwatch}.
 */
public class FileWatcher
{
    /**
     * Adds file system modification listener.
     *
     * @param file      the file or directory to be watched
     * @param recursive specifies if subdirectories should be listened for modification as well.
     * @param listener  the listener to be notified
     * @return a handle that can be used to unregister the created watcher later
     * @see #unwatch(WatchHandle)
     */
    public static WatchHandle watch(File file, boolean recursive, FileChangeListener listener)
    {
        // Without native file watching (rebel.jnotify set and JNotify loaded) no watch is made and
        // null is returned. unwatch accepts that null.
        if (!ol.isLiveRebelEnabled())
            return null;

        boolean isDir = file.isDirectory();
        // A single file is watched through its parent directory, with events filtered by its name.
        // For example, /a/b.txt watches /a and passes on only events named b.txt.
        File dir = isDir ? file : file.getParentFile();
        String filePattern = isDir ? null : file.getName();
        // Each call wraps the listener in a new FilteredListener, so the returned handle is the
        // only way to remove it.
        return FileWatchEntry.watch(dir, recursive, new FilteredListener(listener, filePattern));
    }

    /**
     * Removes file system modification listener.
     *
     * @param watchHandle watch handle obtained when adding listener
     * @see #watch(File, boolean, FileChangeListener)
     */
    public static void unwatch(WatchHandle watchHandle)
    {
        if (watchHandle != null)
            FileWatchEntry.unwatch(watchHandle);
    }
}
