/*
 * Wraps a JbossJrDirMasterScanner for one resource root and exposes its results: class names found
 * under the scanned directories, beans.xml locations as URLs, and whether every classpath source
 * accepts a container beans.xml path. Instances come only from getInstance, which returns null
 * when the master scanner reports the root is not reloadable. Construction registers the master
 * scanner's directories with the given BdaClasspathManager, so scan can be called on the result
 * right away.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;

/**
 * Given a certain URL, scans for classes in its classpath, optionally accepting a sub path only.
 */
public class JbossJrDirScanner
{
	private static final Logger log = LoggerFactory.getLogger( "Weld2" );

	private final JbossJrDirMasterScanner masterScanner;
	private final List<File> bdaClasspathManagerDirs;
	private final Set<String> scannedClassNames = new HashSet<String>();

	/**
	 * Each directory the master scanner reports is handed to the classpath manager once, here at
	 * construction.
	 */
	private JbossJrDirScanner( JbossJrDirMasterScanner masterScanner, BdaClasspathManager bdaClasspathManager )
	{
		this.masterScanner = masterScanner;
		bdaClasspathManagerDirs = masterScanner.getBdaClasspathManagerDirs();
		for ( File bdaDir : bdaClasspathManagerDirs )
			bdaClasspathManager.addDir( bdaDir );
	}

	public static JbossJrDirScanner getInstance( URL resourceRootUrl, File root, BdaClasspathManager bdaClasspathManager )
	{
		JbossJrDirMasterScanner masterScanner = JbossJrDirMasterScanner.getInstance( resourceRootUrl, root );
		if ( masterScanner.isReloadAble() )
			return new JbossJrDirScanner( masterScanner, bdaClasspathManager );
		else
			return null;
	}

	/**
	 * The master scanner decides for itself whether to rescan. A fresh copy is returned, so
	 * callers may change the result without touching scannedClassNames.
	 */
	public Set<String> scan()
	{
		masterScanner.scanIfAppropriate();

		scannedClassNames.clear();
		scannedClassNames.addAll( masterScanner.getClassNames() );
		return new HashSet<String>( scannedClassNames );
	}

	/**
	 * Returns false as soon as any classpath source refuses the URL's string form; with a null
	 * source list, or when all sources accept, the result is true.
	 */
	public boolean isContainerBeansXmlAccepted( URL containerBeansXmlUrl )
	{
		if ( masterScanner.getRebelClasspathSources() != null )
			for ( RebelSource rebelClasspathSource : masterScanner.getRebelClasspathSources() )
				if ( !rebelClasspathSource.acceptPath( containerBeansXmlUrl.toString() ) )
					return false;
		return true;
	}

	/**
	 * URIs that cannot become URLs are logged and dropped, so the set can be smaller than the URI
	 * list.
	 */
	public Set<URL> getBeansXmlUrls()
	{
		Set<URL> result = new HashSet<URL>();
		for ( URI uri : masterScanner.getBeansXmlUris() )
		{
			try
			{
				result.add( uri.toURL() );
			}
			catch ( MalformedURLException e )
			{
				log.warnEcho("Could not convert beans.xml file URI " + uri.toString() + " to URL. This file will not be monitored for changes." );
				log.error( e );
			}
		}
		return result;
	}
}
