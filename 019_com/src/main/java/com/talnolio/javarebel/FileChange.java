/*
 * Stages one incoming file change of a transaction and later applies it to the deployment
 * directory. The constructor places the file's path below the store's classes or resources path,
 * checks that the result stays inside both the temp and the target directory, and writes the new
 * content into the temp directory. apply, run during commit, removes the old target, moves the
 * staged file into place, and updates the store's path-to-hash map for classpath or web files.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RebelFile;

class FileChange {
    final RebelFile file;
    private final File tempFile;
    private final File targetFile;
    private final File targetParent;
    final FileTransaction transaction;

    public FileChange(FileTransaction transaction, RebelFile file) {
        this.transaction = transaction;
        this.file = file;
        String path = this.resolvePath(file);
        this.tempFile = new File(transaction.tempDir, path);
        this.targetFile = new File(transaction.targetDir, path);
        String base = this.resolveBase(file);
        // Both the staged and the final location are checked, so a path such as "../../x" that
        // canonicalises outside the classes or resources directory is rejected with ERR_UNKNOWN
        // before anything is written.
        this.ensureInside(new File(transaction.tempDir, base), this.tempFile, file);
        this.ensureInside(new File(transaction.targetDir, base), this.targetFile, file);
        this.targetParent = this.targetFile.getParentFile();
        // A delete carries no content, so nothing is staged for it.
        if(!file.isDelete()) {
            File tempParent = this.tempFile.getParentFile();
            this.ensureDirectory(tempParent);

            try {
                FileUtil.writeToFile(file.getInputStream(), this.tempFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    public void apply() {
        // The old target is removed for deletes and updates alike; File.renameTo is not guaranteed
        // to replace an existing file on every platform.
        if(this.targetFile.exists()) {
            this.targetFile.delete();
        }

        Map cache = this.file.isClasspath()?this.transaction.store.getClassHashes():this.transaction.store.getWebHashes();
        if(this.file.isDelete()) {
            FileTransaction.log.echo("Deleting " + this.file.getPath());
            // remove returns null when the path had no recorded hash; this is only logged and does
            // not stop the commit.
            if(cache.remove(this.file.getPath()) == null) {
                FileTransaction.log.echo("Error: File is missing!");
            }
        } else {
            FileTransaction.log.echo("Adding/Updating " + this.file.getPath());
            FileUtil.mkdirs(this.targetParent);
            // renameTo can fail, for example across file systems, so the copy fallback creates the
            // target, copies the bytes and deletes the temp file.
            boolean renamed = this.tempFile.renameTo(this.targetFile);
            if(!renamed) {
                FileTransaction.log.log("Move failed, trying copying");
                renamed = this.moveByCopy(this.tempFile, this.targetFile);
            }

            if(renamed) {
                this.targetFile.setLastModified(System.currentTimeMillis());
                // The expected hash is recorded before the copy is checked, so a mismatch below is
                // only logged and the map still holds the expected hash.
                cache.put(this.file.getPath(), this.file.getHash());

                try {
                    String newHash = FileUtil.hash(this.targetFile);
                    if(this.file.getHash().equals(newHash)) {
                        FileTransaction.log.log("File moving successful. New hash is " + newHash);
                    } else {
                        FileTransaction.log.echo("Error: File hashes do not match! Expected " + this.file.getHash() + ", but got " + newHash);
                    }
                } catch (Exception e) {
                    FileTransaction.log.errorEcho(e);
                }

            }
        }
    }

    /**
     * Returns false when the temp file is gone or an IOException occurs; on success the temp file
     * is deleted.
     */
    private boolean moveByCopy(File from, File to) {
        if(!from.exists()) {
            FileTransaction.log.echo("Error: Temp file missing!");
            return false;
        } else {
            try {
                to.createNewFile();
                FileUtil.copyFile(from, to);
                from.delete();
                return true;
            } catch (IOException e) {
                FileTransaction.log.echo("Error: Unable to create file " + to);
                return false;
            }
        }
    }

    private String resolvePath(RebelFile file) {
        String parent = file.isClasspath()?this.transaction.store.getClassesPath():this.transaction.store.getResourcesPath();
        return this.joinPaths(parent, file.getPath());
    }

    private String resolveBase(RebelFile file) {
        String parent = file.isClasspath()?this.transaction.store.getClassesPath():this.transaction.store.getResourcesPath();
        return this.toNativeSeparators(parent);
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator appended to the base stops a
     * sibling directory such as "classes2" from matching a base of "classes".
     */
    private void ensureInside(File base, File target, RebelFile file) {
        try {
            String basePath = base.getCanonicalPath();
            if(!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }

            if(!target.getCanonicalPath().startsWith(basePath)) {
                throw new RemotingException("ERR_UNKNOWN", "File path is outside of the target directory: " + file.getPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins with exactly one slash and no trailing slash, then switches to the platform separator:
     * "classes" and "/a/B.class" give "classes/a/B.class", with backslashes on Windows.
     */
    private String joinPaths(String p1, String p2) {
        if(!p1.endsWith("/")) {
            p1 = p1 + "/";
        }

        if(p2.startsWith("/")) {
            p2 = p2.substring(1);
        }

        if(p2.endsWith("/")) {
            p2 = p2.substring(0, p2.length() - 1);
        }

        return this.toNativeSeparators(p1 + p2);
    }

    private String toNativeSeparators(String path) {
        return path.replace('/', File.separatorChar);
    }

    private void ensureDirectory(File dir) {
        // Directory creation is serialised on the shared store, so changes of the same store do
        // not create the same parent directories at the same moment.
        synchronized(this.transaction.store) {
            if(!dir.exists()) {
                dir.mkdirs();
            }

        }
    }
}
