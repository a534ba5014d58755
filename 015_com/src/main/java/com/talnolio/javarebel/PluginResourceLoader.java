/*
 * Extends a resource source with embedded plugin class directories and with the class path
 * declared in its rebel.xml. The plugin directories are read once, from the rebel.plugin_classes
 * setting, when the class is initialized. withPluginSources then combines that cached source, the
 * rebel.xml source and the original into one composite. A failure or missing input yields null for
 * that part. The original source is returned unchanged when embedded plugins are disabled or
 * neither extra part exists.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class PluginResourceLoader {
    private static final RebelLogger LOG = RebelLogger.getInstance("Core");
    /**
     * Declared after LOG because static fields initialize in order and createPluginSource logs.
     */
    private static final ResourceSource PLUGIN_SOURCE = createPluginSource();

    static ResourceSource withPluginSources(ResourceSource originalSource, String baseDir) {
        if (!PluginConfig.isLoadEmbeddedPlugins()) {
            return originalSource;
        }
        List<ResourceSource> sources = new ArrayList<>();
        ResourceSource pluginSource = getPluginSource();
        if (pluginSource != null) {
            sources.add(pluginSource);
        }
        ResourceSource rebelXmlSource = loadRebelXml(originalSource, baseDir);
        if (rebelXmlSource != null) {
            sources.add(rebelXmlSource);
        }
        // The combined order is plugin source, rebel.xml source, then the original.
        if (!sources.isEmpty()) {
            sources.add(originalSource);
            return CompositeResourceSource.combine(sources.toArray(new ResourceSource[sources.size()]));
        }
        return originalSource;
    }

    private static ResourceSource loadRebelXml(ResourceSource originalSource, String baseDir) {
        try {
            // Only rebel.xml at the source's own location is read. A missing file or an unparsed
            // config adds nothing.
            Resource rebelXml = originalSource.getLocalResource("rebel.xml");
            if (rebelXml == null) {
                return null;
            }
            ParsedConfig config = ParsedConfig.fromResource(rebelXml, baseDir);
            if (config == null) {
                return null;
            }
            return SourceConfiguration.forConfig(config.getRebelConfig()).getClassPathSource();
        } catch (Throwable e) {
            // Any Throwable, including an Error, is logged and treated as if there were no
            // rebel.xml.
            LOG.errorEcho(null, e);
            return null;
        }
    }

    private static ResourceSource getPluginSource() {
        return PLUGIN_SOURCE;
    }

    private static ResourceSource createPluginSource() {
        if (!PluginConfig.isLoadEmbeddedPlugins()) {
            return null;
        }
        File[] dirs = getPluginDirectories();
        if (dirs == null) {
            return null;
        }
        List<ResourceSource> sources = new ArrayList<>();
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            LOG.infoEcho("Plugin classes are loaded from '" + dir + "'.");
            sources.add(SourceCache.getDirectory(dir));
        }
        return CompositeResourceSource.combine(sources);
    }

    private static File[] getPluginDirectories() {
        try {
            String val = PluginConfig.getSetting("rebel.plugin_classes");
            // An absent setting, or "false" in any letter case, turns plugin directories off.
            if ("false".equalsIgnoreCase(val) || val == null) {
                return null;
            }
            String[] parts = StringUtils.split(val, Newlines.LIST_SEPARATOR);
            List<File> files = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                File file = new File(part);
                // Paths that do not exist or are not directories are logged and skipped. If none
                // remain, the result is null rather than an empty array.
                if (!file.exists()) {
                    LOG.infoEcho("File not found: " + file);
                } else if (!file.isDirectory()) {
                    LOG.infoEcho("Not a directory: " + file);
                } else {
                    files.add(file);
                }
            }
            if (files.isEmpty()) {
                return null;
            }
            return files.toArray(new File[files.size()]);
        } catch (Throwable e) {
            LOG.error(null, e);
            return null;
        }
    }
}
