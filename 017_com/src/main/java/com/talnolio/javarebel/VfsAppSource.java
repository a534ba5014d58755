/*
 * Application source backed by a VfsFile, copying its contents to a target file. copyTo tries
 * three ways in turn to reach a real file: the URL itself when it is a file URL, then the parent's
 * physical file joined with the relative path, then the entry's own physical file. The last step
 * first walks the entry's children. The file found is copied through ResourceFactory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class VfsAppSource extends AppSource {
	private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	private VfsFile virtualFile;

	public VfsAppSource(VfsFile file) throws IOException {
		logger.log("Creating new VFS AppSource: " + file.getUrl().getPath());
		virtualFile = file;
	}

	private void scanChildren(VfsFile file, int depth) {
		// requesting the physical file makes the VFS materialize it
		File f = file.getPhysicalFile();
		String name = file.getName2();
		// Below the root, an entry named .jar, .zip or .war for which isArchive returns true is
		// not walked into; the root itself is always walked.
		if (depth > 0 && file.isArchive() && (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".war"))) {
			// we have encountered an archive. Do not extract
			return;
		}
		Iterator iter = file.getChildren().iterator();
		while (iter.hasNext()) {
			VfsFile child = (VfsFile) iter.next();
			scanChildren(child, depth + 1);
		}
	}

	@Override
	public void copyTo(File file) {

		long start = System.currentTimeMillis();
		URL url = virtualFile.getUrl();
		File f = null;
		if (ResourceUtils.isFileURL(virtualFile.getUrl())) {
			f = ResourceUtils.getFile(url);
		}

		// Falls back when the URL is not a file URL or the file does not exist on disk.
		if (f == null || !f.exists()) {
			VfsFile parent = virtualFile.getParent();
			if (parent != null) {
				f = parent.getPhysicalFile();
				// Resolves this entry under the parent's physical location; for example, parent
				// /tmp/x and relative path "lib/a.jar" give /tmp/x/lib/a.jar.
				f = new File(f, virtualFile.getRelativePath(parent));
			}
		}
		if (f == null || !f.exists()) {
			// if not accessible as a 'physical file' take it from vfs
			scanChildren(virtualFile, 0);
			f = virtualFile.getPhysicalFile();
		}
		logger.log("extracting VFS: " + f + " (" + url + ")" + " to " + file);
		ResourceFactory.forFile(f).copyTo(file);
		long end = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds for the whole copy.
		logger.log("Extracting took: " + (end - start));
	}

	@Override
	public String getPath2() {
		// Only the path part of the virtual file's URL, without protocol or host.
		return virtualFile.getUrl().getPath();
	}

}
