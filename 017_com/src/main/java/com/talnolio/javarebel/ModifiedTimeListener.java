/*
 * Forwards file events to its ManagedClass: a change stores the file's last-modified time as
 * currentModified, and a removal stores 0, which isModified treats as unchanged.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class ModifiedTimeListener extends FileEventAdapter {

    private final ManagedClass owner;

    ModifiedTimeListener(ManagedClass owner) {
        this.owner = owner;
    }

    @Override
    public void onFileChange(File f) {
        this.owner.setCurrentModified(f.lastModified());
    }

    @Override
    public void onFileRemove(File f) {
        this.owner.setCurrentModified(0L);
    }
}
