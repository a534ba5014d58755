/*
 * Keeps a DirectoryCache in step with the disk. Every add, remove, dirty or failure event evicts
 * the owner's index. Events showing the watched directory itself is gone clear the owner's
 * watching flag, so a later lookup can register again. A watcher failure sets watcherFailed, which
 * stops further watching.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

/**
 * File event listener that evicts the directory cache on file changes.
 */
class CacheFileListener extends FileEventAdapter {
    final DirectoryCache owner;

    CacheFileListener(DirectoryCache pathCache) {
        this.owner = pathCache;
    }

    @Override
    public boolean isRecursive() {
        // Recursive, so changes deep inside sub directories evict the cache too.
        return true;
    }

    @Override
    public void onFileAdd(File file) {
        owner.evict();
    }

    @Override
    public void onFileRemove(File file) {
        owner.evict();
        if (owner.dir.equals(file)) {
            owner.watching.set(false);
        }
    }

    @Override
    public void onFileDirty(File file) {
        owner.evict();
        if ((file == null || owner.dir.equals(file)) && !owner.dir.exists()) {
            owner.watching.set(false);
        }
    }

    @Override
    public void onFailure() {
        owner.watcherFailed = true;
        DirectoryCache.log.info("Native watcher failure for '{}' disable cache.", owner.dir);
        owner.evict();
    }
}
