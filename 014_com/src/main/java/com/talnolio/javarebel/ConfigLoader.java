/*
 * Locates rebel.xml or rebel-remote.xml resources and turns them into parsed configurations. It
 * picks remote or local mode from RemotingPlugin.isPluginEnabled() on each call. findNamedConfigs
 * asks a ResourceSource for resources by name and checks the caller's ConfigCache, keyed by
 * resource URL. On a miss it uses loadConfigFrom, which asks the remoting plugin in remote mode
 * and otherwise parses the resource bytes through RebelConfig3. The collect helpers then flatten
 * the resulting ResourceConfig pairs into arrays, and each lookup or collect method that returns
 * an array returns null rather than an empty array when nothing is found.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Holds logic responsible for reading and loading {@link RebelConfig3}.
 */
public class ConfigLoader {
    private static final CoreLogger logger = CoreLogger.getInstance("Core");

    /**
     * Remote mode wins outright: when the remoting plugin is enabled only rebel-remote.xml is
     * searched, and any rebel.xml in the source is ignored.
     */
    public static ResourceConfig[] findConfigs(ResourceSource source, ConfigCache cache) {
        if (RemotingPlugin.isPluginEnabled()) {
            return findRemoteConfigs(source, cache);
        }
        return findLocalConfigs(source, cache);
    }

    /**
     * Finds RebelConfigs from source.
     */
    public static ResourceConfig[] findLocalConfigs(ResourceSource source, ConfigCache cache) {
        return findNamedConfigs(source, cache, RebelConfig3.REBEL_XML_NAME);
    }

    /**
     * Finds remote RebelConfigs from source.
     */
    public static ResourceConfig[] findRemoteConfigs(ResourceSource source, ConfigCache cache) {
        return findNamedConfigs(source, cache, "rebel-remote.xml");
    }

    public static ResourceConfig[] findNamedConfigs(ResourceSource source, ConfigCache cache, String configName) {
        // A null or empty lookup result yields null, not an empty array, so callers must
        // null-check; hasConfig and the collect helpers already accept null.
        Resource[] resources = source.getLocalResources(configName);
        if (resources == null || resources.length == 0) {
            return null;
        }
        // The LinkedHashSet keeps the resources in the order the source returned them.
        Set<ResourceConfig> res = new LinkedHashSet<ResourceConfig>();
        for (int i = 0; i < resources.length; i++) {
            Resource resource = resources[i];
            if (logger.isInfoEnabled()) {
                logger.info("Found " + configName + " resource '" + resource + "' from '" + source + "'.");
            }
            // If toURL throws, url stays null, and the cache is still read and written with that
            // null key.
            URL url = null;
            try {
                url = resource.toURL();
            } catch (Exception e) { }
            RebelConfig3 config = cache.getCached(url);
            // On a cache miss the resource is loaded, and the result is stored even when it is
            // null.
            if (config == null) {
                config = loadConfigFrom(resource, source);
                cache.putCached(url, config);
            }
            // Resources whose config could not be loaded are left out, so if every one fails the
            // method returns null below.
            if (config != null) {
                res.add(new ResourceConfig(resource, config));
            }
        }
        if (res.isEmpty()) {
            return null;
        }
        return res.toArray(new ResourceConfig[res.size()]);
    }

    /**
     * In remote mode the configuration comes entirely from the remoting plugin for this context;
     * otherwise /WEB-INF/classes/rebel.xml is read through the servlet context.
     */
    public static RebelConfig3 loadServletConfig(RebelServletContext rsc) {
        if (RemotingPlugin.isPluginEnabled()) {
            Resources resources = RemotingPlugin.getResourceConf(rsc);
            if (resources != null) {
                return RebelConfig3.fromConfigData(resources);
            }
            return null;
        }

        String realPath = "/" + RebelConfig3.WEB_INF_REBEL_XML_PATH;
        InputStream is = rsc.getResourceAsStream(realPath);
        if (is == null) {
            return null;
        }
        if (logger.isInfoEnabled()) {
            // realPath is reused here only for the log message, and nothing is logged when
            // getRealPath returns null.
            realPath = rsc.getRealPath(realPath);
            if (realPath != null) {
                logger.info("Found " + RebelConfig3.REBEL_XML_NAME + " resource '" + realPath + "' for Servlet Context '" + RebelUtils.identityToString(rsc) + "'.");
            }
        }
        byte[] bytes = RebelFileUtil.readBytesAndClose(is);
        // The source label passed to the parser falls back from the resource URL string, to the
        // context's toString(), to "unknown". Exceptions from either lookup are swallowed, so
        // naming never stops parsing.
        String source = null;
        try {
            source = rsc.getResource("/" + RebelConfig3.WEB_INF_REBEL_XML_PATH).toString();
        } catch (Exception e) { }
        if (source == null) {
            try {
                source = rsc.toString();
            } catch (Exception e) { }
        }
        if (source == null) {
            source = "unknown";
        }
        return RebelConfig3.fromBytesWithSource(bytes, source);
    }


    /**
     * Loads a single resource with no ResourceSource, so error messages and the fallback name
     * carry no source.
     */
    public static RebelConfig3 loadConfig(Resource resource) {
        return loadConfigFrom(resource, null);
    }

    private static RebelConfig3 loadRemoteConfig(Resource resource) {
        Resources resources = RemotingPlugin.getResourceConfForResource(resource);
        if (resources != null) {
        return RebelConfig3.fromConfigData(resources);
        }
        return null;
    }

    /**
     * This method derives config search from its provider.
     * If the remoting plugin is enabled it will attempt to fetch remote configs and ignore all local.
     */
    private static RebelConfig3 loadConfigFrom(Resource resource, ResourceSource source) {
        // The URL string decides which loader applies: in remote mode a resource not ending in
        // rebel-remote.xml yields null even if it is a valid rebel.xml.
        String resourcePath = resource.toURL().toString();
        if (resourcePath == null) {
            return null;
        }
        if (RemotingPlugin.isPluginEnabled()) {
            // Only rebel-remote.xml resources are loaded in remote mode
            if (resourcePath.endsWith("rebel-remote.xml")) {
                return loadRemoteConfig(resource);
            }
            return null;
        }
        return parseConfigResource(resource, source);
    }

    /**
     * Names the config after its URL, else after the source, else "unknown". Any exception while
     * reading or parsing is reported through ReloadNotifier and the error log and becomes a null
     * result, so one bad file does not abort the search.
     */
    private static RebelConfig3 parseConfigResource(Resource resource, ResourceSource source) {
        String name = null;
        try {
            name = resource.toURL().toString();
        } catch (Exception e) { }
        if (name == null && source != null) {
            name = source.toString();
        }
        if (name == null) {
            name = "unknown";
        }
        try {
            byte[] rebelXmlResource = resource.getBytes();
            if (rebelXmlResource == null) return null;
            return RebelConfig3.fromBytesWithSource(rebelXmlResource, name);
        } catch (Exception e) {
            ReloadNotifier.errorReload("Could not read " + RebelConfig3.REBEL_XML_NAME + " resource '" + resource +
                    (source == null ? "'." : "' from '" + source + "'."));
            logger.errorEcho(null, e);
            return null;
        }
    }

    /**
     * Elements of cs must be non-null. Entries without config data are skipped, and repeats,
     * judged by Resources equality, are dropped while first-seen order is kept.
     */
    public static Resources[] collectConfigData(RebelConfig3[] cs) {
        if (cs == null) {
            return null;
        }
        Set<Resources> datas = new LinkedHashSet<Resources>();
        for (int i = 0; i < cs.length; i++) {
            Resources data = cs[i].getConfigData();
            if (data != null) {
                datas.add(data);
            }
        }
        if (datas.isEmpty()) {
            return null;
        }
        return datas.toArray(new Resources[datas.size()]);
    }

    /**
     * Returns true as soon as any entry carries a non-null config; a null array or one with only
     * null configs gives false.
     */
    public static boolean hasConfig(ResourceConfig[] cs) {
        if (cs == null) {
            return false;
        }
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].getConfig() != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * RebelConfig3 does not override equals, so only the same instance is merged here. Because
     * fromBytesWithSource returns one shared instance for identical bytes, resources whose
     * rebel.xml contents are identical collapse to a single entry.
     */
    public static RebelConfig3[] collectConfigs(ResourceConfig[] configs) {
        if (configs == null) {
            return null;
        }
        Set<RebelConfig3> configSet = new LinkedHashSet<RebelConfig3>();
        for (int i = 0; i < configs.length; i++) {
            RebelConfig3 config = configs[i].getConfig();
            if (config != null) {
                configSet.add(config);
            }
        }
        if (configSet.isEmpty()) {
            return null;
        }
        return configSet.toArray(new RebelConfig3[configSet.size()]);
    }

    public static Resource[] collectResources(ResourceConfig[] configs) {
        if (configs == null) {
            return null;
        }
        Set<Resource> resources = new LinkedHashSet<Resource>();
        for (int i = 0; i < configs.length; i++) {
            Resource res = configs[i].getResource();
            if (res != null) {
                resources.add(res);
            }
        }
        if (resources.isEmpty()) {
            return null;
        }
        return resources.toArray(new Resource[resources.size()]);
    }

    /**
     * A resource that fails is logged and skipped rather than aborting the loop, so the result can
     * be shorter than the input.
     */
    public static String[] collectNativeRoots(ResourceConfig[] configs) {
        if (configs == null) {
            return null;
        }
        Set<String> res = new LinkedHashSet<String>();
        for (int i = 0; i < configs.length; i++) {
            ResourceConfig config = configs[i];
            try {
                String root = getNativeRoot(config);
                if (logger.isInfoEnabled()) {
                    logger.info("Native root URL found: " + root);
                }
                res.add(root);
            } catch (Exception e) {
                logger.error(null, e);
            }
        }
        if (res.isEmpty()) {
            return null;
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Strips the file name to get the directory URL. For example, "file:/app/classes/rebel.xml"
     * has length 27; minus 9 for "rebel.xml" leaves "file:/app/classes/". A name ending in
     * rebel-remote.xml has 16 characters stripped instead.
     */
    public static String getNativeRoot(ResourceConfig config) {
        String resourcePath = config.getResource().toURL().toString();
        if (!resourcePath.endsWith(RebelConfig3.REBEL_XML_NAME) && !resourcePath.endsWith("rebel-remote.xml")) {
            throw new IllegalStateException("URL of the " + resourcePath + " does not end with '" +
                    RebelConfig3.REBEL_XML_NAME + "' or '" + "rebel-remote.xml" + "'" );
        }
        int subtractLength = resourcePath.endsWith("rebel-remote.xml") ? "rebel-remote.xml".length() : RebelConfig3.REBEL_XML_NAME.length();
        return resourcePath.substring(0, resourcePath.length() - subtractLength);
    }

}
