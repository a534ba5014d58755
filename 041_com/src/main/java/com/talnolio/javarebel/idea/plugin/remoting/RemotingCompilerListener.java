/*
 * Keeps one listener per IDE project and, on creation, adds an after-compile task to that
 * project's compiler manager. After each compilation the task calls scheduleTrigger on every
 * TriggerBuffer registered through registerAutosync, until unregisterAutosync removes it.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.util.WeakHashMap;
import java.util.LinkedList;
import java.util.Map;

public class RemotingCompilerListener {

	/**
	 * Keys are held weakly, so an entry goes away once its project is no longer reachable
	 * elsewhere.
	 */
	private static Map<Project, RemotingCompilerListener> instances = new WeakHashMap<Project, RemotingCompilerListener>();
	private Log log;
	/**
	 * Registration order is kept and duplicates are allowed: a buffer added twice is triggered
	 * twice per compilation, and each unregister call removes only one occurrence.
	 */
	private LinkedList<TriggerBuffer<?>> callbacks = new LinkedList<TriggerBuffer<?>>();

	private RemotingCompilerListener(Project project) {
		log = LoggerManager.getInstance().getLogger("Remoting").personalize(project.getName() + ":CL");
		CompilerManager.getInstance(project).addAfterTask(new CompileTask() {
			public boolean execute(CompileContext compileContext) {
				log.debug("Compilation completed. callbacks: " + callbacks.size());
				for (TriggerBuffer<?> buffer : callbacks) {
					buffer.scheduleTrigger();
				}
				return true;
			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls for one project create a single listener and add
	 * a single after-compile task.
	 */
	public static synchronized RemotingCompilerListener getInstance(Project project) {
		RemotingCompilerListener listener = instances.get(project);
		if (listener == null) {
			listener = new RemotingCompilerListener(project);
			instances.put(project, listener);
		}
		return listener;
	}

	public synchronized void registerAutosync(TriggerBuffer<?> callOnCompile) {
		callbacks.add(callOnCompile);
	}

	public synchronized void unregisterAutosync(TriggerBuffer<?> callOnCompile) {
		callbacks.remove(callOnCompile);
	}

}
