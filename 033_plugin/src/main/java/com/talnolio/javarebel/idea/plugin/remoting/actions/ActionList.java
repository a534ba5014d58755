package com.talnolio.javarebel.idea.plugin.remoting.actions;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-module list of pending file actions, oldest first; listeners get the deduplicated count, and
 * change notices are batched through notifyBuffer.
 */
public class ActionList {
	
	private final Log log = Log.getInstance("Remoting Events");
	
	/**
	 * One ActionList per module, read and filled only inside the class-locked create method.
	 */
	private static final Map<Module, ActionList> cache = new HashMap<Module, ActionList>();
	
	public final List<ActionListListener> listeners = new CopyOnWriteArrayList<ActionListListener>();

	public final List<ActionWrapper> list = new CopyOnWriteArrayList<ActionWrapper>();
	
	private static final int waitingTimeMilliseconds = 500;

	/**
	 * Trigger to prevent actions from updating too frequently and to save performance.
	 */
	private final TriggerBuffer<?> notifyBuffer = new TriggerBuffer<Object>(new TriggerAction<Object>() {
		public void onTrigger(Collection<Object> changes) {
			List<RebelAction> collection = makeListOfActions();
			log.debug("trigger filechanges to UI: " + collection.size());
			// Listeners get the deduplicated count, which can be smaller than list.size().
			notifyListeners(collection.size());
		}
	}, waitingTimeMilliseconds);
	
	/**
	 * Creates a new ActionList, but only one instance per module!
	 *
	 * @param module a module.
	 * @return the singleton instance.
	 */
	public static synchronized ActionList create(Module module) {
		ActionList list = cache.get(module);
		if (list == null) {
			list = new ActionList();
			cache.put(module, list);
		}
		// A cached instance is emptied too, so every create call starts with no pending actions
		// and tells listeners 0.
		list.clear();
		return list;
	}

	private ActionList() { }

	/**
	 * Adds information about a file change into the list.
	 *
	 * @param a a rebel action.
	 */
	public synchronized void addAction(RebelAction a, boolean isDirectory) {
		// Appended, so makeListOfActions meets the actions for a path in the order they happened.
		list.add(new ActionWrapper(a, isDirectory));
		notifyBuffer.scheduleTrigger();
	}

	/**
	 * Returns a list of actions that have happened to files thus far.
	 *
	 * @return list of rebel actions.
	 */
	public synchronized List<RebelAction> makeListOfActions() {
		List<RebelAction> result = new ArrayList<RebelAction>();
		Set<ActionWrapper> checker = new HashSet<ActionWrapper>();
		log.debug("getting the list of RebelActions. ActionWrapper's size " + list.size());
		for (ActionWrapper a : list) {
			// Wrappers match on source path and directory flag, not on opType, so the first
			// (oldest) action for a path is kept unless a delete is involved (below).
			if (checker.add(a)) {
				log.debug("adding wrapper with type " + a.action.opType + ": " + a.action.rebelFile.getSource().getPath());
				result.add(a.action);
			} else {
				log.debug("ignoring wrapper with type " + a.action.opType + ": " + a.action.rebelFile.getSource().getPath());
				// HashSet cannot return its stored element, so a linear scan finds the instance
				// that equals a.
				ActionWrapper existing = findEqual(a, checker);
				if (existing != null) {
					log.debug("  existing type " + existing.action.opType);
					// A newer action replaces an older delete, and a newer delete replaces an older
					// action; the replacement is appended at the end. For example, the list
					// [deleted A, modified A] yields [modified A], and [modified A, deleted A] yields
					// [deleted A].
					if (existing.action.opType.equals(OpType.fileDeleted) || a.action.opType.equals(OpType.fileDeleted)) {
						// if the existing one was deleted then we need to take the current one:
						// 1. the current filename may be the same
						// 2. the object in a queue may be different
						checker.remove(existing);
						boolean resultRemoved = result.remove(existing.action);
						log.debug("  resultRemoved " + resultRemoved);
						if (checker.add(a)) {
							log.debug("  replacing wrapper " + existing.action.opType + " with " + a.action.opType);
							result.add(a.action);
						} else {
							log.debug("  Error: cannot add previously removed element to checker set.");
						}
					}
				}
			}
		}
		
		log.debug("result size " + result.size());
		for (RebelAction a : result) {
			log.debug("action: " + a.opType + " " + a.rebelFile.getSource().getPath());
		}
		return result;
	}

	private ActionWrapper findEqual(ActionWrapper toFind, Collection<ActionWrapper> collection) {
		for (ActionWrapper s : collection) {
			if (s.equals(toFind)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * This should be called when the actions are handled and it is no longer needed for {@link ActionList} to remember them.
	 */
	public synchronized void clear() {
		list.clear();
		// Listeners are called synchronously while this object's lock is held.
		notifyListeners(0);
	}

	/**
	 * Adds a listener that is notified when this list changes.
	 * 
	 * @param listener ActionListener.
	 */
	public void addListener(ActionListListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes listener.
	 * @param listener ActionListener.
	 * @return true if listener was removed.
	 */
	public boolean removeListener(ActionListListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Notifies all listeners about the new length of the list.
	 * @param files number of pending files.
	 */
	public void notifyListeners(int files) {
		// CopyOnWriteArrayList iterates a snapshot, so a listener may add or remove listeners
		// during notification.
		for (ActionListListener listener : listeners) {
			listener.listChanged(files);
		}
	}
	
	public synchronized int size() {
		return list.size();
	}
	
	/**
	 * Identity key for deduplication; two actions of different types on the same path count as
	 * equal.
	 */
	private static class ActionWrapper {
		
		private RebelAction action;
		
		private boolean isDirectory;
		
		private ActionWrapper(RebelAction action, boolean isDirectory) {
			this.isDirectory = isDirectory;
			this.action = action;
		}
		
		public boolean equals(Object other) {
			if(other instanceof ActionWrapper) {
				ActionWrapper wrapper = (ActionWrapper)other;
				//compare two objects using the variable 'rebelFile' by its path
				return this.action.rebelFile.getSource().getPath().equals(wrapper.action.rebelFile.getSource().getPath())
						&& this.isDirectory == ((ActionWrapper)other).isDirectory;
			} else {
				return false;
			}
		}
		
		public int hashCode() {
			return this.action.rebelFile.toString().hashCode() + (isDirectory ? 1:0);
		}
		
		public String toString() {
			return action.rebelFile.toString();
		}
	}
	
	
}
