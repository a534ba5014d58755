package org.zeroturnaround.javarebel.jpa;

import java.io.File;
import java.util.Collection;

/**
 * Rebuilds {@link javax.persistence.spi.PersistenceUnitInfo} instances.
 */
public interface JrPersistenceUnitInfoRebuilder {

	/**
	 * @return rebuilt PersistenceUnitInfo instance
	 */
	public Object jrRebuildPersistenceUnitInfo();

	/**
	 * @return the packages specified to this scan.
	 */
	public String[] jrGetPackagesToScan();

	/**
	 * @return the roots to be scanned.
	 */
	public Collection<File> jrScannedRoots();
	
	/**
	 * @return classloader used for the persistence unit.
	 */
	public ClassLoader jrGetClassLoader();
}
