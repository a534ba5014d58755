/*
 * Inserts, at the start of the four mountZip and mountZipExpanded overloads, a call that tells
 * VirtualFileAdapter which archive path is being mounted at which mount point. Each method has one
 * overload whose first parameter is a java.io.File and one whose first parameter is a VirtualFile.
 * The second parameter is the mount point VirtualFile.
 */
package org.zeroturnaround.javarebel.integration.vfs;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.VirtualFileAdapter;

/**
 * Registers the mount point and archive path with VirtualFileAdapter before VFS mounts a zip.
 */
public class VFSCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
		
		CtClass ctIOFile = cp.get("java.io.File");
		CtClass ctVirtualFile = cp.get("org.jboss.vfs.VirtualFile");
		CtClass ctTempProvider = cp.get("org.jboss.vfs.TempFileProvider");
		
		// $1 is the archive and $2 is the mount point. This variant takes the canonical path
		// directly from the java.io.File.
		String exist_FileFirst = "" + VirtualFileAdapter.class.getName() + ".addArchivesByMounts($2.getPathName(), $1.getCanonicalPath());";
		// For a VirtualFile archive, the canonical path is taken from its physical file.
		String exist_VirtualFileFirst = "" + VirtualFileAdapter.class.getName() + ".addArchivesByMounts($2.getPathName(), $1.getPhysicalFile().getCanonicalPath());";
		// Each lookup matches an exact parameter list, and a missing overload makes
		// getDeclaredMethod throw.
		cc.getDeclaredMethod("mountZip", new CtClass[] { ctIOFile, ctVirtualFile, ctTempProvider }).insertBefore(exist_FileFirst);
		
		cc.getDeclaredMethod("mountZipExpanded", new CtClass[] { ctIOFile, ctVirtualFile, ctTempProvider }).insertBefore(exist_FileFirst);
		cc.getDeclaredMethod("mountZip", new CtClass[] { ctVirtualFile, ctVirtualFile, ctTempProvider }).insertBefore(exist_VirtualFileFirst);
		cc.getDeclaredMethod("mountZipExpanded", new CtClass[] { ctVirtualFile, ctVirtualFile, ctTempProvider }).insertBefore(exist_VirtualFileFirst);
	}
}
