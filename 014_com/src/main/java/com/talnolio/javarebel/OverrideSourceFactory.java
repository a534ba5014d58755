/*
 * Builds an override source from the monitored directories that the configuration factory reports.
 * Each directory becomes a DirectoryRebelSource from SourceCache, and the sources are combined in
 * array order into one chain. null is returned when getMonitoredDirs returns null. The info line
 * is logged only when a source was built.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Class that builds configured overriding resource source.
 */
public final class OverrideSourceFactory {

  private static final CoreLogger LOG = CoreLogger.getInstance( "Core" );

  public static ExtendedResourceSource getOverrideSource() {
    ExtendedResourceSource source = null;
    // Directories to monitor from properties
    File[] monitoredDirs = ConfigurationFactory.getInstance().getMonitoredDirs();
    if (monitoredDirs != null) {
      Collection<ExtendedResourceSource> dirSources = new ArrayList<ExtendedResourceSource>();
      for ( int i = 0; i < monitoredDirs.length; i++ ) {
        File f = monitoredDirs[i];
        DirectoryRebelSource src = SourceCache.forDir( f );
        dirSources.add( src );
      }
      source = UrlResourceSourceChain.combine( dirSources );
    }
    if (source != null && LOG.isInfoEnabled()) {
      LOG.info( "Found override source (\"rebel.dirs\"): " + source );
    }
    return source;
  }

}
