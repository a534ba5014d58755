/*
 * Shares one native watch among all listeners of the same directory and recursion flag. watch()
 * looks up or creates the entry for a WatchKey in the static watches map, registers the entry
 * itself as the JNotifyWrapper callback, then adds the caller's listener and returns a handle that
 * pairs the two. Incoming events fan out to the listeners in turn. unwatch() removes the handle's
 * listener, and once the list is empty the entry leaves the map and its native watch is removed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class FileWatchEntry implements FileChangeListener
{
    private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
    /**
     * Both watch() and the emptiness check in removeListener lock this map, so lookup-or-create
     * and removal never interleave.
     */
    private static final Map watches = Collections.synchronizedMap(new HashMap());

    private WatchKey key;
    private int watchId;
    /**
     * Copy-on-write, so dispatch iterates a snapshot: a listener added or removed during an event
     * neither throws nor changes that event's delivery. Duplicates are kept, and each occurrence
     * is notified.
     */
    private final List listeners = new CopyOnWriteArrayList();

    private FileWatchEntry(WatchKey key)
    {
        this.key = key;
    }

    public static WatchHandle watch(File path, boolean recursive, FileChangeListener listener)
    {
        synchronized (watches)
        {
            WatchKey key = new WatchKey(path, recursive);
            FileWatchEntry entry = (FileWatchEntry) watches.get(key);

            if (entry == null)
            {
                entry = new FileWatchEntry(key);
                int watchId = JNotifyWrapper.addWatch(path.toString(), 15, recursive, entry);

                // A negative id means the native watch failed; the entry is not stored, so a later
                // call for the same key tries again, and this caller gets null.
                if (watchId < 0)
                    return null;

                entry.watchId = watchId;

                if (LogSettings.isTraceEnabled())
                    CORE_LOG.trace("Add watch for '" + path.toString() + "' " + entry.watchId);

                watches.put(key, entry);
            }

            entry.addListener(listener);
            // A new handle on every call, even for an existing entry, so each listener can be
            // removed on its own.
            return new WatchHandle(entry, listener);
        }
    }

    public static void unwatch(WatchHandle handle)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("Remove watch key " + MiscUtil.identityToString(handle));

        handle.getWatch().removeListener(handle.getListener());
    }

    private void addListener(FileChangeListener listener)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("Add listener for " + watchId + " " + MiscUtil.identityToString(listener));

        listeners.add(listener);
    }

    private void removeListener(FileChangeListener listener)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("Remove listener for " + watchId + " " + MiscUtil.identityToString(listener));

        // Only the first equal listener is removed. The emptiness test runs under the watches
        // lock, so a concurrent watch() either adds its listener before the test and keeps the
        // entry, or runs after the entry has left the map and creates a new one.
        listeners.remove(listener);

        synchronized (watches)
        {
            if (listeners.isEmpty())
            {
                watches.remove(key);

                if (LogSettings.isTraceEnabled())
                    CORE_LOG.trace("Remove watch " + watchId);

                JNotifyWrapper.removeWatch(watchId);
            }
        }
    }


    public void fileCreated(String dir, String name)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("File created "+ watchId + " " + dir + " " + name);

        // Each listener runs in its own try block; any Throwable is logged and the loop goes on.
        // The other three event methods follow the same pattern.
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            try
            {
                FileChangeListener listener = (FileChangeListener) i.next();
                listener.fileCreated(dir, name);
            }
            catch (Throwable t)
            {
                CORE_LOG.errorEcho(t);
            }
        }
    }

    public void fileDeleted(String dir, String name)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("File deleted " + watchId + " " + dir + " " + name);

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            try
            {
                FileChangeListener listener = (FileChangeListener) i.next();
                listener.fileDeleted(dir, name);
            }
            catch (Throwable t)
            {
                CORE_LOG.errorEcho(t);
            }
        }
    }

    public void fileModified(String dir, String name)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("File modified " + watchId + " " + dir + " " + name);

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            try
            {
                FileChangeListener listener = (FileChangeListener) i.next();
                listener.fileModified(dir, name);
            }
            catch (Throwable t)
            {
                CORE_LOG.errorEcho(t);
            }
        }
    }

    public void fileRenamed(String dir, String oldName, String newName)
    {
        if (LogSettings.isTraceEnabled())
            CORE_LOG.trace("File renamed " + watchId + " " + dir + " " + oldName + " -> " + newName);

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            try
            {
                FileChangeListener listener = (FileChangeListener) i.next();
                listener.fileRenamed(dir, oldName, newName);
            }
            catch (Throwable t)
            {
                CORE_LOG.errorEcho(t);
            }
        }
    }
}
