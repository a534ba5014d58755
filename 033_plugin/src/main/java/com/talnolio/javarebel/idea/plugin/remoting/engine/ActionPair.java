package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

/**
 * Helper class to associate an operation and a related file
 */
public class ActionPair {

	/**
	 * {@link java.io.File} which remoting operation is applied to
	 */
	private File file;

	/**
	 * Operation to make with a {@link File file}
	 */
	private OpType opType;

	/**
	 * Construct a new instance of {@link ActionPair}
	 * @param file {@link java.io.File}
	 * @param opType OpType
	 */
	public ActionPair(File file, OpType opType) {
		// Neither value is checked; both are stored exactly as given.
		this.file = file;
		this.opType = opType;
	}

	/**
	 * @return {@link java.io.File}
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return OpType
	 */
	public OpType getOpType() {
		return opType;
	}
}
