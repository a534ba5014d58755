/*
 * Keeps one rebel.xml model per IDE module in a static map that getInstance fills lazily and
 * moduleDisposed empties. Where the file lives depends on the module's generation setting: the
 * RebelXmlUtils XML root when the IDE generates it, otherwise a temporary folder from XMLEntity.
 * When the IDE does not generate the file and it is missing, construction and location changes
 * write back the content saved for the module, but only if JRebel is enabled for it. Generation
 * goes through RebelXmlUtils and then refreshes the entity; generate logs failures and returns an
 * already completed future.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.util.ConcurrentModuleIdentityHashMap;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelXML extends XMLEntity<RebelXML> {
    private static final Log log = Log.getInstance(RebelXML.class);

    /**
     * Shared by all callers; computeIfAbsent builds at most one instance per module until
     * moduleDisposed removes that entry.
     */
    private static final ConcurrentModuleIdentityHashMap<RebelXML> map = new ConcurrentModuleIdentityHashMap<>();

    private final Module module;

    public static @NotNull RebelXML getInstance(@NotNull Module module) {
        return map.computeIfAbsent(module, () -> new RebelXML(module));
    }

    private RebelXML(@NotNull Module module) {
        super(module, createLocation(module));
        this.module = module;
        // Runs after the superclass constructor has received the chosen location, so getPath
        // points at the file to restore; the boolean result is not needed here.
        restoreExternalXml(module, this.getPath());
    }

    @Override
    protected @NotNull String getFilename() {
        return "rebel.xml";
    }

    /**
     * Decided from the module's current setting on every call, which lets updateForLocationChange
     * move the entity when that setting changes.
     */
    private static @NotNull Path createLocation(Module module) {
        if (isIdeGeneration(module)) {
            return createNewRebelXmlUtils(module).getXmlRoot();
        }
        return XMLEntity.createTempFolder(module);
    }

    private static boolean restoreExternalXml(Module module, Path file) {
        // Returns true only when content was actually written; updateForLocationChange relies on
        // this to decide whether to refresh.
        if (Files.exists(file) || isIdeGeneration(module)) return false;

        IntellijIdeModule ideModule = new IntellijIdeModule(module);

        // Only restore when necessary
        if (!ideModule.isJRebelEnabled()) return false;

        String cachedXml = ideModule.getSavedRebelXmlContent();
        // Blank or absent saved content leaves the file missing and returns false.
        if (StringUtils.isNotBlank(cachedXml)) {
            if (Files.exists(file)) return false;
            try {
                log.info("Restoring rebel.xml for module " + module.getName() + " to " + file);
                Files.write(file, cachedXml.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                // A write failure surfaces as an unchecked exception, either out of the
                // constructor (and so out of getInstance) or out of updateForLocationChange.
                throw new IllegalStateException("Unable to save cached rebel.xml", e);
            }
        }
        return false;
    }

    public void updateForLocationChange() {
        // The location is recomputed first so that any restore targets the new path, and a refresh
        // happens only when a file was written there.
        super.updateForLocationChange(createLocation(this.module));
        if (restoreExternalXml(this.module, this.getPath())) {
            refresh();
        }
    }

    /**
     * Returns whether the module is configured to generate rebel.xml within the IDE.
     */
    private static boolean isIdeGeneration(Module module) {
        return new IntellijIdeModule(module).isIdeRebelXmlGenerationType();
    }

    @Override
    public Future<?> generate() {
        return generate(false);
    }

    @Override
    public Future<?> generate(boolean forceNew) {
        try {
            // Any exception is logged and replaced with a future already completed with null, so
            // callers waiting on it see no failure.
            return generateWithError(forceNew);
        } catch (Exception e) {
            log.warn("Unable to generate rebelXml", e);
            return CompletableFuture.completedFuture(null);
        }
    }

    public Future<?> generateWithError(boolean forceNew) {
        // Unlike generate, exceptions from here reach the caller, and the RebelXmlUtils future is
        // returned unchanged.
        Future<?> rebelXmlFuture = createNewRebelXmlUtils(this.module).generate(this, forceNew);
        refresh();
        return rebelXmlFuture;
    }

    public static void moduleDisposed(Module module) {
        map.remove(module);
    }

    @Override
    public ConfigurationSource getConfigurationSource()  {
        // Builds a new source on each call from the file at the current path, so it follows
        // location changes.
        return new RebelXmlSource(this.getPath().toFile());
    }

    @TestOnly
    public static RebelXML getRegisteredInstance(@NotNull Module module) {
        return map.get(module);
    }

    private static RebelXmlUtils createNewRebelXmlUtils(Module module) {
        // Builds a fresh helper on each call, always for the fixed file name rebel.xml.
        return new RebelXmlUtils(module, "rebel.xml");
    }

}
