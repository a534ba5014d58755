package com.talnolio.javarebel.idea.plugin.remoting.engine;

import java.util.Collection;

/**
 * Allows to handle and process obtained file operations
 */
public interface FileHandler {

	/**
	 * Allows to handle file operations provided by file observer
	 * @param actions Collection<ActionPair>
	 */
	void provide(Collection<ActionPair> actions);

}
