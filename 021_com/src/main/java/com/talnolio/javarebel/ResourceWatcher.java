package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResource;

/**
 * Convenience ResourceWatcher wrapping ClassResource, in order to check
 * for modifications and reload when necessary.
 */
public class ResourceWatcher {

    /** Currently wrapped resource. */
    private ClassResource resource;

    /** The Modification time of the resource at the time of last check. */
    private long previousModified;

    /** Last checking timestamp. */
    private long lastCheck;

    /** Whether the resource has been updated since last check. */
    private boolean updated;  

    /**
     * Constructor.
     *
     * @param resource ClassResource to watch for modifications
     */
    public ResourceWatcher( ClassResource resource ) {

        // Starts at construction time, so a resource modified before the watcher existed counts as
        // unchanged.
        previousModified = System.currentTimeMillis();
        lastCheck = System.currentTimeMillis();
        updated = false;
        this.resource = resource;
    }

    /** 
     * Returns the resource this Watcher is watching.
     *
     * @return the resource the Watcher is watching
     */
    public ClassResource getResource() {

        return resource;
    }

    /**
     * Check whether the resource was modified. The resource is
     * checked at most once every 500 milliseconds.
     *
     * @return whether the resource was modified since previous check started
     */
    public boolean isModified() {

        // Within 500 ms of the last check this returns false, even if the resource has changed.
        if ( System.currentTimeMillis() < ( lastCheck + 500L ) ) {
            return false;
        }
        lastCheck = System.currentTimeMillis();

        long lastModified = resource.lastModified();
        // Only a strictly newer timestamp counts; an equal one is ignored.
        if ( lastModified > previousModified ) {
            previousModified = lastModified;
            updated = true;
            return true;
        }

        return false;
    }

    /**
     * Reloads the class if the resource was modified.
     *
     * @param runtime current running RebelRuntime
     * @param className the name of the class to reload
     * @return whether a modification was found or is still pending
     */
    public boolean checkAndReload( RebelRuntime runtime, String className ) throws ClassNotFoundException {

        if ( isModified() ) {
            runtime.reloadClass( className );
            return true;
        }

        // Reports true once more after a change. That covers a change found by a direct isModified
        // call, which reloads nothing here, and also the call following a reload made here.
        if ( updated ) {
            updated = false;
            return true;
        }

        return false;
    }

}
