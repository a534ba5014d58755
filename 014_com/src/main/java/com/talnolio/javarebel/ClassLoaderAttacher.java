/*
 * Finds the resource configurations for a class loader's settings and turns them into one
 * class-path source in the loader's state, with a fallback behaviour. attach stops early when
 * ConfigLoader.hasConfig rejects the configs; otherwise attachSources walks each config. For each
 * one it syncs the config when needed, wraps its class-path source under the config's native root
 * and registers the config for remoting. It then combines the collected sources and chooses the
 * fallback from the lowest mode seen.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Attaches class loaders to their configured source.
 */
public class ClassLoaderAttacher {

  private static final CoreLogger LOG = CoreLogger.getInstance( "Core" );

  public static void attach(RebelSettings settings) {
    ResourceConfig[] configs = ConfigLoader.findResourceConfigs( settings.getConfig(), settings );
    // The trace fires only for a null result; an empty array still goes on to the hasConfig check.
    if (configs == null && LOG.isTraceEnabled()) {
      LOG.trace( "No rebel.xml found by Class Loader '"+settings+"'." );
    }
    if (!ConfigLoader.hasConfig( configs )) {
      return;
    }
    attachSources( configs, ConfigLoader.collectNativeRoots( configs ), settings );
  }

  private static void attachSources(ResourceConfig[] configs, String[] excludedRoots, RebelSettings settings) {
    List<ExtendedResourceSource> sources = new ArrayList<ExtendedResourceSource>();
    int lowestMode = Integer.MAX_VALUE;
    // When the config has no local resource under this name, every configuration below is synced.
    Resource local = settings.getConfig().getLocalResource( "rebel.xml".toUpperCase() );
    for (int i = 0;i < configs.length;i++) {
      ResourceConfig rc = configs[i];
      RebelConfig3 confs = rc.getConfig();
      if (confs==null) continue;
      // Sources from the rebel.xml
      Resources conf = confs.getConfigData();
      if (conf==null) continue;
      
      ExtendedResourceSource source = null;
      // Configs read from a URLResource count as remote and are synced whatever the local check
      // found.
      boolean remote = rc.getResource() instanceof URLResource;
      String modulePath = ConfigLoader.getNativeRoot( rc );
      ResourceConfiguration conf2 = ResourceConfiguration.forConfiguration( conf );
      if (remote || local==null) {
        // We need to trigger check for modifications.
        conf2.syncAll();
      }
      source = conf2.getClassPathSource();
      if (source != null) {
        // The lowest fallback mode among configs that produce a class-path source wins; for
        // example modes 1 and 0 give 0.
        lowestMode = Math.min( lowestMode, conf2.getFallbackMode() );
        source = RootedResourceSource.wrap( source, modulePath );
        sources.add( source );
      }
      // Register remoting
      RemotingManagerHolder.get().register( settings.toString(), conf );
    }
    // With no sources the loader's state is left untouched.
    if (sources.isEmpty()) {
      return;
    }

    ExtendedResourceSource source = UrlResourceSourceChain.combine( sources );
    RuntimeResourceSourceBuilder state = settings.getState();
    state.setRebelSource( source );
    // lowestMode cannot still be MAX_VALUE here, because at least one source was added. Mode 0
    // adds no restriction and 2 turns on failure for missing resources. Any other value, such as
    // the default 1, excludes the native roots.
    switch ( lowestMode ) {
      default:
        LOG.trace( "Class Loader '{}' fallback mode is set to 'default'.", settings );
        state.setExcludedRoots( excludedRoots );
        break;
      case 0:
        LOG.trace( "Class Loader '{}' fallback mode is set to 'all'.", settings );
        break;
      case 2:
        LOG.trace( "Class Loader '{}' fallback mode is set to 'none'.", settings );
        state.setFailOnMissing( true );
        break;
    }
    settings.setState( state );
    LOG.info( "Class Loader '{}' attached to the source '{}'.", settings, source );
  }

}
