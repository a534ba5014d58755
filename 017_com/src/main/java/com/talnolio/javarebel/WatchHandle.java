package com.talnolio.javarebel;

/**
 * An opaque token indicating a watch on a changed file.
 */
public class WatchHandle
{
    /**
     * Holds the shared entry together with the wrapped listener that was registered on it, which
     * is the listener that unwatch removes.
     */
    private FileWatchEntry watch;
    private FileChangeListener listener;

    WatchHandle(FileWatchEntry watch, FileChangeListener listener)
    {
        this.watch = watch;
        this.listener = listener;
    }

    FileWatchEntry getWatch()
    {
        return watch;
    }

    FileChangeListener getListener()
    {
        return listener;
    }
}
