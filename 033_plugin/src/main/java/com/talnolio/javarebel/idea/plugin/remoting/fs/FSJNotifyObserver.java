/*
 * Watches folders on disk through the JNotify native library and forwards create, delete and
 * modify events to the observer's listeners. The constructor registers one InsideObserver watch
 * per folder. Each JNotify callback becomes an FSEvent and goes back to processEvent, which asks
 * the FSController whether the file or folder is ignorable before calling fireListeners.
 * processDispose removes the watches. If registering any folder fails, the watches already made
 * are removed before the IOException leaves the constructor.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;

public class FSJNotifyObserver extends FSFolderObserver {
	/**
	 * Owns one JNotify watch for one folder and hands its callbacks to the parent's processEvent;
	 * the watch id is kept only so dispose can remove it.
	 */
	private static final class InsideObserver implements JNotifyListener {
		private final int jnotifyWatch;
		private final FSJNotifyObserver parent;

		public InsideObserver(FSJNotifyObserver parent, File folder, boolean recursively) throws IOException {
			this.parent = parent;

			// JNotify registers the canonical path; getCanonicalPath can itself throw IOException,
			// which propagates as-is.
			String path = folder.getCanonicalPath();
			int mask =
					JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED |
					JNotify.FILE_RENAMED;
			try {
				// parent is assigned before this call, so any callback arriving right after
				// registration can already reach it.
				jnotifyWatch = JNotify.addWatch(path, mask, recursively, this);
			} catch (JNotifyException ex) {
				throw new IOException("Can't register folder for JNotify [" + folder + "]", ex);
			}
		}

		public void dispose() {
			try {
				JNotify.removeWatch(jnotifyWatch);
			} catch (JNotifyException ex) {
				// Removal failures are logged, not thrown, so disposing the remaining watches can
				// go on.
				JRebelClientAdapter.getInstance().error(ex);
			}
		}

		@NotNull
		private static File makeFileForRootAndName(@NotNull String root, @NotNull String fileName) {
			return new File(root, fileName);
		}

		public void fileCreated(int watchId, String rootPath, String fileName) {
			parent.processEvent(this, FSEvent.CREATED, makeFileForRootAndName(rootPath, fileName));
		}

		public void fileDeleted(int watchId, String rootPath, String fileName) {
			parent.processEvent(this, FSEvent.DELETED, makeFileForRootAndName(rootPath, fileName));
		}

		public void fileModified(int watchId, String rootPath, String fileName) {
			parent.processEvent(this, FSEvent.MODIFIED, makeFileForRootAndName(rootPath, fileName));
		}

		/**
		 * A rename becomes two events, DELETED for the old name and then CREATED for the new one:
		 * renaming a.txt to b.txt under root yields DELETED root/a.txt, then CREATED root/b.txt.
		 */
		public void fileRenamed(int watchId, String rootPath, String oldName, String newName) {
			parent.processEvent(this, FSEvent.DELETED, makeFileForRootAndName(rootPath, oldName));
			parent.processEvent(this, FSEvent.CREATED, makeFileForRootAndName(rootPath, newName));
		}
	}

	private final InsideObserver[] insideObservers;

	public FSJNotifyObserver(@NotNull FSController controller, @NotNull File[] folders, boolean recursive)
			throws IOException {
		super(controller, folders, recursive);

		List<InsideObserver> insideObserverList = new ArrayList<>();
		// rollback stays true unless every folder registered; if the third of three folders fails,
		// the first two watches are removed in finally and the IOException still propagates.
		boolean rollback = true;
		try {
			for (File folder : folders) {
				insideObserverList.add(new InsideObserver(this, folder, recursive));
			}
			rollback = false;
		} finally {
			if (rollback) {
				for (InsideObserver f : insideObserverList) {
					f.dispose();
				}
			}
		}
		// Reached only when all folders registered, so the array holds one observer per folder, in
		// the same order.
		insideObservers = insideObserverList.toArray(new InsideObserver[insideObserverList.size()]);
	}

	private void processEvent(@NotNull InsideObserver source, @NotNull FSEvent event, @NotNull File file) {
		boolean ignore = false;
		// A deleted path no longer exists, so File.isDirectory returns false and it is checked
		// with the file rule even if it was a folder.
		if (file.isDirectory()) {
			ignore = this.controller.isFolderIgnorable(this, file);
		} else {
			ignore = this.controller.isFileIgnorable(this, file);
		}

		if (!ignore) {
			fireListeners(file, event);
		}
	}

	protected void processDispose() {
		// Each watch is removed in turn; an exception from one is logged and the loop moves on to
		// the next.
		for (InsideObserver f : this.insideObservers) {
			try {
				f.dispose();
			} catch (Exception ex) {
				JRebelClientAdapter.getInstance().error(ex);
			}
		}
	}

	@Override
	public String toString() {
		// Prints the inherited observedFolders array rather than the watch objects.
		return "FSJNotifyObserver{insideObservers=" + Arrays.toString(this.observedFolders) + '}';
	}
}
