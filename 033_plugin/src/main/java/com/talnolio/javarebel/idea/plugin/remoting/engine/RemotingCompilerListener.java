/*
 * Keeps one listener per IDE project and ties compilation to file observers and autosync
 * callbacks. The constructor adds a before-compile task, which marks every file observer as
 * compiling. It also adds an after-compile task, which clears that mark and then schedules each
 * registered TriggerBuffer. On macOS it also listens for document saves and forces a "modified"
 * notice for each saved file that is not a .java file. getInstance creates listeners lazily under
 * the class lock, and project disposal removes them under the same lock.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.AppTopics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project component, listens compiler events and notifies callbacks registered by modules.
 *
 */
public class RemotingCompilerListener {

	/**
	 * Keys are compared by reference, so each Project object gets its own listener whatever its
	 * equals says.
	 */
	private static Map<Project, RemotingCompilerListener> mapProjectToListener = new IdentityHashMap<Project, RemotingCompilerListener>();
	private final Log log;
	/**
	 * Copy-on-write: the after-compile loop walks a snapshot, so callbacks may be added or removed
	 * while it runs.
	 */
	private final List<TriggerBuffer<?>> callbacks = new CopyOnWriteArrayList<TriggerBuffer<?>>();
	/**
	 * Set only on macOS; null on other systems.
	 */
	private final MessageBusConnection projectBusConnection;

	private RemotingCompilerListener(Project project) {
		this.log = Log.getInstance("Remoting:" + project.getName() + ":CL");

		if (SystemUtils.IS_OS_MAC) {
			this.log.info("It is MAC OS, thus register BusConnectionListener for saved documents");
			this.projectBusConnection = project.getMessageBus().connect();
			this.projectBusConnection.subscribe(AppTopics.FILE_DOCUMENT_SYNC, new FileDocumentManagerAdapter() {
				@Override
				public void beforeDocumentSaving(@NotNull Document document) {
					VirtualFile vfile = FileDocumentManager.getInstance().getFile(document);
					// A file with no extension also passes, since "java".equals(null) is false.
					if (vfile != null && !"java".equals(vfile.getExtension())) {
						File file = VfsUtil.virtualToIoFile(vfile);
						if (file != null) {
							log.debug("Detected document change through application bus : " + file);
							FileEventProcessorManager.getInstance().enforceFileNotification(file, OpType.fileModified);
						}
					}
				}
			});
		} else {
			this.projectBusConnection = null;
		}

		// Returning true lets compilation go on.
		CompilerManager.getInstance(project).addBeforeTask(new CompileTask() {
			public boolean execute(CompileContext context) {
				FileEventProcessorManager.getInstance().notifyAllFileObserversAboutCompilationStage(context, true);
				return true;
			}
		});
		
		CompilerManager.getInstance(project).addAfterTask(new CompileTask() {
			@Override
			public boolean execute(CompileContext context) {
				// compilation might have stopped and thus we need to mark that
				FileEventProcessorManager.getInstance().notifyAllFileObserversAboutCompilationStage(context, false);
				log.debug("Compilation completed. callbacks: " + callbacks.size());
				// Each buffer is only scheduled, not run here; its own delay decides when its
				// action fires.
				for (TriggerBuffer<?> triggerBuffers : callbacks) {
					triggerBuffers.scheduleTrigger();
				}
				return true;
			}
		});
	}

	/**
	 * Returns the listener instance for the given project.
	 *
	 * @param project IDEA project.
	 * @return an instance of this listener.
	 */
	@Nullable
	public static synchronized RemotingCompilerListener getInstance(@NotNull Project project) {
		// Lookup, creation and insertion all happen under the class lock, so a project gets at
		// most one listener.
		RemotingCompilerListener listener = mapProjectToListener.get(project);
		if (listener == null) {
			listener = new RemotingCompilerListener(project);
			mapProjectToListener.put(project, listener);
			final Project disposedProject = project;
			// When the project is disposed its entry is dropped, and a later getInstance for it
			// would build a new listener.
			Disposer.register(project, new Disposable() {
				public void dispose() {
					synchronized (RemotingCompilerListener.class) {
						mapProjectToListener.remove(disposedProject);
					}
				}
			});
		}
		return listener;
	}

	/**
	 * Registers callback.
	 *
	 * @param callOnCompile a callback to execute after compile.
	 */
	public void registerAutosync(@NotNull TriggerBuffer<?> callOnCompile) {
		// Duplicates are kept: a buffer registered twice is scheduled twice after each compile.
		callbacks.add(callOnCompile);
	}

	/**
	 * Unregisters callback.
	 *
	 * @param callOnCompile a callback.
	 */
	public synchronized void unregisterAutosync(@NotNull TriggerBuffer<?> callOnCompile) {
		// Removes only the first matching registration.
		callbacks.remove(callOnCompile);
	}

}
