/*
 * Keeps one listener per Project in a static identity map, created lazily by getInstance and
 * removed when the project is disposed. Each listener adds an after-compile task that calls
 * scheduleTrigger on every TriggerBuffer registered through registerAutosync. On macOS it also
 * listens for document saves on the project message bus and forces a fileModified notification for
 * the saved file.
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
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemotingCompilerListener {

  /**
   * Keys are compared by identity, not equals; guarded by the class lock of getInstance, and
   * entries are removed when their project is disposed.
   */
  private static Map<Project, RemotingCompilerListener> mapProjectToListener = new IdentityHashMap<Project, RemotingCompilerListener>();
  private static final Log log = Log.getInstance(RemotingCompilerListener.class);

  /**
   * A copy-on-write list lets the compile task iterate while buffers are being registered or
   * removed from other threads. A buffer added twice is triggered twice per compilation.
   */
  private final List<TriggerBuffer<?>> callbacks = new CopyOnWriteArrayList<TriggerBuffer<?>>();

  private RemotingCompilerListener(Project project) {
    if (SystemUtils.IS_OS_MAC) {
      log.info("It is MAC OS, thus register BusConnectionListener for saved documents");
      MessageBusConnection projectBusConnection = project.getMessageBus().connect();
      projectBusConnection.subscribe(AppTopics.FILE_DOCUMENT_SYNC, new FileDocumentManagerAdapter() {
        public void beforeDocumentSaving(@NotNull Document document) {

          VirtualFile vfile = FileDocumentManager.getInstance().getFile(document);

          // Together with the next condition, a notification is sent only for a saved file that
          // has an extension other than "java". Files with no extension and .java files are
          // skipped.
          if(vfile == null || vfile.getExtension() != null)
          if (vfile != null && !"java".equals(vfile.getExtension())) {
            File f = VfsUtil.virtualToIoFile(vfile);
            log.debug("Detected document change through application bus : " + f);

            // The virtual file is converted to a java.io.File, because that is what ActionPair is
            // built from.
            FileEventProcessorManager.getInstance().enforceFileNotification(new ActionPair(f, OpType.fileModified));
          }
        }
      });
    }

    CompilerManager.getInstance(project).addAfterTask(new CompileTask() {

      public boolean execute(CompileContext compileContext) {
        // Runs after each compilation of this project and schedules every registered buffer,
        // whatever the compile produced.
        log.debug("Compilation completed. callbacks: " + callbacks.size());
        for (TriggerBuffer<?> triggerBuffers : callbacks) {
          triggerBuffers.scheduleTrigger();
        }

        // always all seems to be good anyway.
        return true;
      }
    });
  }

  @NotNull
  public static synchronized RemotingCompilerListener getInstance(@NotNull final Project project) {
    RemotingCompilerListener compilerListener = mapProjectToListener.get(project);
    if (compilerListener == null) {
      // Stored before the disposer is registered, and both steps happen under the class lock held
      // by this static synchronized method.
      mapProjectToListener.put(project, compilerListener = new RemotingCompilerListener(project));
      Disposer.register(project, new Disposable() {
        public void dispose() {
          // Locks on the class object, the same monitor used by getInstance, so removal cannot
          // interleave with a lookup.
          synchronized (RemotingCompilerListener.class) {
            mapProjectToListener.remove(project);
          }
        }
      });
    }

    return compilerListener;
  }

  public void registerAutosync(@NotNull TriggerBuffer<?> callOnCompile) {
    callbacks.add(callOnCompile);
  }

  /**
   * Removes by equals; removing a buffer that is not registered leaves the list unchanged.
   */
  synchronized public void unregisterAutosync(@NotNull TriggerBuffer<?> callOnCompile) {
    callbacks.remove(callOnCompile);
  }
}
