/*
 * Observes folders through the IDE's virtual file system instead of native watches, and also
 * reports changes found around a compile. The constructor adds one global VFS listener and asks
 * LocalFileSystem to watch each folder it can resolve. Every VFS event goes through processEvent,
 * which keeps only files inside the observed folders, then applies the FSController's ignore rules
 * before fireListeners. beforeCompilation snapshots the output folders of the modules being
 * compiled through FolderSnapshoter, and afterCompilation turns the differences found since that
 * snapshot into the same events, so the two must be called in that order. dispose removes the
 * listener.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.utils.lookup.Lookup;

public class FSVFSObserver extends FSFolderObserver {
	private final JRebelClientAdapter logger = JRebelClientAdapter.getInstance();

	/**
	 * Registered globally, so it hears about every file the VFS sees, and filtering is left to
	 * processEvent; moves and copies report only CREATED for the file at its new place, and
	 * property changes count as MODIFIED.
	 */
	private final VirtualFileListener vfsListener = new VirtualFileAdapter() {
		public void propertyChanged( @NotNull VirtualFilePropertyEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.MODIFIED, event.getFile());
		}

		public void fileCreated( @NotNull VirtualFileEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.CREATED, event.getFile());
		}

		public void fileDeleted( @NotNull VirtualFileEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.DELETED, event.getFile());
		}

		public void fileMoved( @NotNull VirtualFileMoveEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.CREATED, event.getFile());
		}

		public void fileCopied( @NotNull VirtualFileCopyEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.CREATED, event.getFile());
		}

		public void contentsChanged( @NotNull VirtualFileEvent event) {
			FSVFSObserver.this.processEvent(FSEvent.MODIFIED, event.getFile());
		}
	};

	/**
	 * Hides the inherited observedFolders; it holds only the folders the IDE could resolve and is
	 * what isFileInObservingZone checks.
	 */
	private final Set<VirtualFile> observedFolders = new HashSet<VirtualFile>();
	
	/**
	 * Holds the snapshot taken in beforeCompilation until afterCompilation reads it.
	 */
	private final FolderSnapshoter snapShoter = new FolderSnapshoter();

	public FSVFSObserver( @NotNull FSController cfgprovider, @NotNull File[] folders, boolean recursive) throws IOException {
		super(cfgprovider, folders, recursive);

		// The listener is added before the folders are resolved, so it is live even if no folder
		// is found.
		VirtualFileManager.getInstance().addVirtualFileListener(this.vfsListener);

		for (File folder : folders) {
			VirtualFile vfile = LocalFileSystem.getInstance().findFileByIoFile(folder);
			// Folders the IDE can't resolve are logged and left out of observedFolders, so no
			// event is ever reported for files under them.
			if (vfile != null) {
				logger.info("[FSVFS] Added folder to observe " + folder);
				this.observedFolders.add(vfile);
				// Watches the folder's canonical path with the same recursive flag.
				LocalFileSystem.getInstance().addRootsToWatch(Collections.singleton(vfile.getCanonicalPath()), recursive);
			} else {
				logger.warn("[FSVFS] IDE can't find local file " + folder);
			}
		}
	}

	@Override
	public void beforeCompilation(@NotNull Lookup lookup) {
		CompileContext context = (CompileContext) lookup.lookup(CompileContext.class);
		// Without a CompileContext the error is logged and no snapshot is taken.
		if (context != null) {
			Collection<VirtualFile> pathsToObserve = new ArrayList<VirtualFile>();
			for (Module module : context.getCompileScope().getAffectedModules()) {
				VirtualFile outputFolder = context.getModuleOutputDirectory(module);
				// Modules with no output directory are skipped; only output folders of modules in
				// the compile scope are snapshotted.
				if (outputFolder != null) {
					pathsToObserve.add(outputFolder);
				}
			}

			logger.info("[FSVFS] IDE request to make beforeCompilation folder snapshot: " + pathsToObserve);
			snapShoter.doSnapshot(pathsToObserve);
		} else {
			logger.error("[FSVFS] Detected null instead of CompileContext");
		}
	}

	@Override
	public void afterCompilation(@NotNull Lookup lookup) {
		LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
		
		// Must follow beforeCompilation, since changes are found against that snapshot; each
		// changed file maps to the event to report.
		Map<File, FSEvent> changes = this.snapShoter.findChangesAndClear();
		
		logger.info("[FSVFS] IDE request to find after-compilation changes in observable folders, detected " + changes.size() + " change(s)");
		
		for (Map.Entry<File, FSEvent> f: changes.entrySet()) {
			VirtualFile vfile = localFileSystem.findFileByIoFile(f.getKey());
			// Changes the IDE can't map to a VirtualFile are skipped; the rest pass the same zone
			// and ignore checks as live events.
			if (vfile != null) {
				processEvent(f.getValue(), vfile);
			}
		}
	}

	/**
	 * Recursive mode accepts the folder itself and anything below it; otherwise only direct
	 * children match, so with /out observed, /out/A.class matches but /out/pkg/B.class and /out
	 * itself do not.
	 */
	private boolean isFileInObservingZone(VirtualFile vfile) {
		for (VirtualFile folder : this.observedFolders) {
			if (this.recursive) {
				if (VfsUtil.isAncestor(folder, vfile, false)) {
					return true;
				}
			} else if (folder.equals(vfile.getParent()) || folder.equals(vfile.getParent())) {
				return true;
			}
		}
		return false;
	}

	private void processEvent(@NotNull FSEvent event, @NotNull VirtualFile vsfile) {

		// only files inside the observed folders are reported
		boolean ignore = false;
		if (isFileInObservingZone(vsfile)) {
			// virtualToIoFile gives null for files not on the local file system; those are logged
			// and dropped.
			File file = VfsUtil.virtualToIoFile(vsfile);
			if (file != null) {
				
				if (file.isDirectory()) {
					ignore = this.controller.isFolderIgnorable(this, file);
				} else {
					ignore = this.controller.isFileIgnorable(this, file);
				}
				if (!ignore) {
					fireListeners(file, event);
				}
			} else {
				logger.warn("[FSVFS] Couldn't find local system file " + vsfile);
			}
		} else {
			// Out-of-zone events are routine because the listener is global, so they are logged
			// only at debug level.
			logger.debug("[FSVFS] detected event for file in non-observed zone : " + vsfile);
		}
	}

	@Override
	public void dispose() {
		logger.debug("[FSVFS] Disposing FSVFS observer");
		// The VFS listener is removed before the superclass disposes its own state.
		VirtualFileManager.getInstance().removeVirtualFileListener(this.vfsListener);
		super.dispose();
	}
}
