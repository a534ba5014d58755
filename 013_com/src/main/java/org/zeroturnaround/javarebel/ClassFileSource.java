package org.zeroturnaround.javarebel;

import java.io.File;

/**
 *  Implementation of this interface provides access to the actual class-file for the
 *  classes loaded by an associated classloader.
 */
public interface ClassFileSource {
	/**
	 *  The location where to find the class for <i>full-qualified</i> class name <code>name</code>
	 *  when loaded by the classloader this {@link ClassFileSource} is associated with. 
	 * 
	 * @param name The full-qualified class name to find the class-file on
	 * @return A {@link File} that actually <i>is</i> the class-file of the matching class, or
	 * <code>null</code> if no such class-file is available
	 */
	File getClassFile(String name);
}
