/*
 * Collects the file changes of one upload transaction and applies them together. Each added file
 * is staged at once in a temp directory under the app directory named by the transaction id.
 * commit applies the staged changes to the deployment directory in order, deletes first, then
 * removes the temp directory and calls clearTransaction on the store. rollback only removes the
 * temp directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RebelFile;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class FileTransaction implements Transaction {
    static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
    private static final SimpleDateFormat idFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
    private final String id;
    final RemotingAppImpl store;
    private final boolean needsSync;
    final File tempDir;
    final File targetDir;
    private final List<FileChange> files = Collections.synchronizedList(new ArrayList());

    public FileTransaction(RemotingAppImpl store, boolean needsSync) {
        this.store = store;
        this.needsSync = needsSync;
        // The id doubles as the temp directory name and has millisecond resolution, so two
        // transactions started in the same millisecond share one directory.
        this.id = "transaction-" + idFormat.format(new Date());
        this.tempDir = new File(store.getAppDir(), this.id);
        FileUtil.mkdirs(this.tempDir);
        this.targetDir = store.getDeploymentDir();
        log.log("Starting new transaction. id=" + this.id);
    }

    public String getId() {
        return this.id;
    }

    public boolean syncNeeded() {
        return this.needsSync;
    }

    public Map<String, String> getClasspathHashes() {
        return store.getClassHashes();
    }

    public Map<String, String> getWebHashes() {
        return store.getWebHashes();
    }

    public void addFile(RebelFile file) {
        log.log("Adding file to transaction: " + file.getPath());
        // Web files are dropped without error when the store has no web resources directory;
        // classpath files are always kept.
        if(file.isClasspath() || store.getWebResourcesDir() != null) {
            this.files.add(new FileChange(this, file));
        }
    }

    public void commit() {
        log.log("Committing transaction " + this.id);
        // Deletions are applied before additions and updates.
        Collections.sort(this.files, new DeleteFirstComparator(this));
        // Because deletes run first, a path that is both deleted and added in one transaction ends
        // up with the added file in place.
        Iterator itFiles = this.files.iterator();
        while(itFiles.hasNext()) {
            FileChange file = (FileChange)itFiles.next();
            file.apply();
        }

        FileUtil.delete(this.tempDir);
        store.clearTransaction();
        log.log("Successfully commited transaction " + this.id);
    }

    public void rollback() {
        log.log("Rolling back transaction " + this.id);
        FileUtil.delete(this.tempDir);
    }
}
