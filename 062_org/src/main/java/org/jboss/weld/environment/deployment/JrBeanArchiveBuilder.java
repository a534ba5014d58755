/*
 * Records scanned directories on a bean archive builder and returns them.
 */
package org.jboss.weld.environment.deployment;

import java.io.File;
import java.util.Collection;

public interface JrBeanArchiveBuilder
{
	void jrAddScanned( File directory );

	Collection<File> jrGetScanned();
}
