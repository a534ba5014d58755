/*
 * Copies the content of a JBoss virtual file to a local directory, reaching the virtual file only
 * through the VfsFile reflection wrapper. copyTo first looks for a physical directory behind the
 * virtual file: it tries the file URL, then the parent's physical file plus the relative path, and
 * finally walks the whole tree with prepareTree. The root it finds is handed to SourceFactory for
 * the copy. The extract methods instead walk the virtual tree node by node, writing files and
 * expanding nested archives under a destination, using paths relative to the root virtual file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * VFS AppSource implementation backed by a JBoss VirtualFile.
 * 
 */
public class VfsAppSource extends ReloadSource {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    private VfsFile vfsFile;
    
    public VfsAppSource(VfsFile vfsFile) throws IOException {
        log.log("Creating new VFS AppSource: " + vfsFile.toURL().getPath());
        
        this.vfsFile = vfsFile;
    }
    
    /**
     * Recurses through every node. Below the root it stops at directories named .jar, .zip or .war
     * after calling getPhysicalFile on them, while the root itself is descended even if it has
     * such a name.
     */
    private void prepareTree(VfsFile node, int depth) {
        // requesting the physical file makes VFS materialize it
        node.getPhysicalFile();
        String nodeName = node.getName();
        if (depth > 0 && node.isDirectory() && (
                nodeName.endsWith(".jar") || nodeName.endsWith(".zip") || nodeName.endsWith(".war")
            )) {
            return;
        }
        List<VfsFile> children = node.getChildren();
        for (VfsFile child : children) {
            prepareTree(child, depth + 1);
        }
    }
    
    @Override
    public void copyTo(File dst) {
        long start = System.currentTimeMillis();
        
        // try to find the root
        URL url = vfsFile.toURL();
        File root = null;
        if (ResourceUtils.isFileURL(vfsFile.toURL())) {
            root = ResourceUtils.getFile(url);
        }
        // A file URL may map to a path that does not exist on disk, so the parent-based path is
        // tried next.
        if (root == null || !root.exists()) {
            VfsFile parent = vfsFile.getParent();
            if (parent != null) {
                File parentPhys = parent.getPhysicalFile();
                root = new File(parentPhys, vfsFile.getRelativePath(parent));
            }
        }
        
        // Last resort: walk the tree calling getPhysicalFile on every node, then take the root's
        // physical file.
        if (root == null || !root.exists()) {
            prepareTree(vfsFile, 0);
            root = vfsFile.getPhysicalFile();
        }
        
        log.log("extracting VFS: " + root + " (" + url + ")" + " to " + dst);

        SourceFactory.forFile(root).copyTo(dst);
        
        long end = System.currentTimeMillis();

        log.log("Extracting took: " + (end - start));
    }

    private void extractChildren(File dst, VfsFile node) {
        for (VfsFile child : node.getChildren()) {
            extractNode(dst, child);
        }
    }
    
    /**
     * Nodes that are neither files nor directories are skipped.
     */
    private void extractNode(File dst, VfsFile node) {
        if (node.isFile()) {
            extractFile(dst, node);
        } else if (node.isDirectory()) {
            String name = node.getName();
            if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".war")) {
                extractArchive(dst, node);
            } else {
                createDirectory(dst, node);
            }
        }
    }

    /**
     * The node's children are copied into the directory first, and ZipUtil then expands that
     * directory in place.
     */
    private void extractArchive(File dst, VfsFile node) {
        createDirectory(dst, node);
        ZipUtil.expandArchive(new File(dst, node.getRelativePath(vfsFile)));
    }
    
    /**
     * Creates the directory and recurses into the node's children; an IOException from mkdirs is
     * rethrown unchecked.
     */
    private void createDirectory(File dst, VfsFile node) {
        File dir = new File(dst, node.getRelativePath(vfsFile));
        try {
            log.log("Creating directory");
            FileCleaner.mkdirs(dir);
            extractChildren(dst, node);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void extractFile(File dst, VfsFile node) {
        File out = new File(dst, node.getRelativePath(vfsFile));

        log.log("Extracting " + node.getName() + " to " + out);
        FileUtil.copyStreamToFileQuietly(node.openStream(), out);
    }

    @Override
    public String getPath() {
        return vfsFile.toURL().getPath();
    }

}
